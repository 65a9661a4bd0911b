/*
 * Pairs a numbered id with a deferred, its promise and a sentTime field; ids come from a static
 * counter, so the first Job gets 1 and each later one the next number.
 */
package hamburg.appbase.lib.sync;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Job {

    static int count = 0;

    private int id = -1;
    public double sentTime = 0.0d;
    private Deferred deferred = new DeferredObject<>();
    private Promise promise = deferred.promise();

    Job() {
        count++;
        this.id = count;
    }

    public int getId() {
        return id;
    }

    public Deferred getDeferred() {
        return deferred;
    }

    public Promise getPromise() {
        return promise;
    }
}
