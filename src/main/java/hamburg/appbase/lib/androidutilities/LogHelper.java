/*
 * Declares a static log entry point taking a format string and varargs arguments.
 */
package hamburg.appbase.lib.androidutilities;

public class LogHelper {

    public static void log(String format, Object... params) {
    }
}
