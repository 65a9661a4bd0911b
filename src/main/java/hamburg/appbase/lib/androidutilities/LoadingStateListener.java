/*
 * Receives a loading flag together with a numeric state on each change.
 */
package hamburg.appbase.lib.androidutilities;

public interface LoadingStateListener {

    void onStateChanged(boolean isLoading, int state);
}
