/*
 * Describes one request, a GET or CALL on a Path, and turns it into the JSON entry that
 * Client.sendAll puts in its "operations" array.
 */
package hamburg.appbase.lib.sync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operation {

    public static enum OperationType { GET, CALL, NO }

    private Path path;
    private Object argument = null;
    private OperationType type = OperationType.GET;
    private RequestOptions options = null;

    public Operation(OperationType type, Path path, Object arg, RequestOptions options) {
        this.type = type;
        this.path = path;
        this.argument = arg;
        this.options = options;
    }

    public static Operation get(Path path, RequestOptions options) {
        return new Operation(OperationType.GET, path, null, options);
    }

    public static Operation call(Path path, Object arg) {
        return new Operation(OperationType.CALL, path, arg, null);
    }

    /**
     * Produces {"path": ..., "type": the enum name, "options": [argument]}. The argument is always
     * wrapped in a one-element array, and "flags" is added only when options are set, which the
     * call factory never does.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("path", this.path.toJson());
        result.put("type", this.type.name());
        JSONArray args = new JSONArray();
        args.put(this.argument);
        result.put("options", args);
        if (this.options !=null)
            result.put("flags", this.options.toJson());
        return result;
    }

}
