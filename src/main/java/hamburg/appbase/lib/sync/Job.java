package hamburg.appbase.lib.sync;

/**
 * Job ids come from a shared counter, so they start at 1 and rise with each construction.
 */
public class Job {

    static int count = 0;

    private int id = -1;
    public double progress = 0.0d;
    private org.a.d_2 deferred = new org.a.a.h<>();
    /**
     * Fetched once here, so getPromise returns the same object on every call.
     */
    private org.a.o promise = deferred.a();

    Job() {
        count++;
        this.id = count;
    }

    public int getId() {
        return id;
    }

    public org.a.d_2 getDeferred() {
        return deferred;
    }

    public org.a.o getPromise() {
        return promise;
    }
}
