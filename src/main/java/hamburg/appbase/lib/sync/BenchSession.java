/*
 * Pairs a JSON object with a BenchRun for the given path count; the run's id is -1.
 */
package hamburg.appbase.lib.sync;

import org.json.JSONObject;

public class BenchSession {
    public JSONObject json = new JSONObject();
    public BenchRun run;

    public BenchSession(int pathCount) {
        this.run = new BenchRun(pathCount, -1);
    }
}
