/*
 * Declares one method that emits a named message with arguments.
 */
package hamburg.appbase.lib.sync;

public interface MessageSink {
    public void emit(String name, Object... args);
}
