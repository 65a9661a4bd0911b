/*
 * Callback pair that receives either a wrapped JSON result or the exception raised instead.
 */
package hamburg.appbase.lib.sync;

public interface ResultHandler {
    public void onSuccess(JsonWrapper value);
    public void onError(Exception e);
}
