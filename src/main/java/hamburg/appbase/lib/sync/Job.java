package hamburg.appbase.lib.sync;

/**
 * Job ids come from a shared counter, so they start at 1 and rise with each construction.
 */
public class Job {

    static int count = 0;

    private int id = -1;
    public double progress = 0.0d;
    private org.jdeferred.Deferred deferred = new org.jdeferred.impl.DeferredObject<>();
    /**
     * Fetched once here, so getPromise returns the same object on every call.
     */
    private org.jdeferred.Promise promise = deferred.promise();

    Job() {
        count++;
        this.id = count;
    }

    public int getId() {
        return id;
    }

    public org.jdeferred.Deferred getDeferred() {
        return deferred;
    }

    public org.jdeferred.Promise getPromise() {
        return promise;
    }
}
