/*
 * Collects wall-clock timings for a benchmark run of repeated gets and logs them through
 * SyncStore.log. A run keeps a list of Iteration objects, each with five start/stop Timers and two
 * millisecond totals that callers assign. Callers call addIteration before timing and reach the
 * current iteration through lastIteration. printSums logs every iteration's report, then the
 * per-timer sums in seconds, then printTotal's line. A timer that was never started or stopped
 * counts as zero in the sums and is skipped in the total; in reports it is left out, or shown as
 * "~" if only one end was recorded.
 */
package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BenchRun {

    public List<Iteration> iterations = new ArrayList<>();
    public int id = -1;
    /**
     * Only used in the closing log line of printTotal.
     */
    private int pathCount = 0;

    public BenchRun(int pathCount, int id) {
        this.pathCount = pathCount;
        this.id = id;
    }

    public void addIteration() {
        iterations.add(new Iteration());
    }



    /**
     * Callers must have added an iteration first; on an empty list this asks for index -1 and
     * ArrayList throws IndexOutOfBoundsException.
     */
    public Iteration lastIteration() {
        return iterations.get(iterations.size() -1);
    }

    /**
     * Sums come from elapsedMillis, so a timer without both ends adds 0. They are logged in
     * seconds: for example, iterations of 250 ms and 750 ms give a cache sum of 1.0.
     */
    public void printSums() {
        double cacheSum = 0;
        double serverSum = 0;
        double serverRealSum = 0;
        double cacheUpdate1Sum = 0;
        double cacheUpdate2Sum = 0;
        int iteration = 0;
        for(Iteration i : iterations) {
            // The iteration counter is zero-based and only labels the report that follows.
            SyncStore.log("GetDebug ID:", "" + id, "iteration: ", "" + iteration);
            i.printReport();
            iteration++;
            cacheSum += i.cacheTimer.elapsedMillis();
            serverSum += i.serverTimer.elapsedMillis();
            serverRealSum += i.serverRealTotal;
            cacheUpdate1Sum += i.updateCache1Timer.elapsedMillis();
            cacheUpdate2Sum += i.updateCache2Timer.elapsedMillis();

        }
        SyncStore.log("GetDebug ID:", id, "------------");
        SyncStore.log("GetDebug ID:", id, "cache sum: ", cacheSum / 1000.0);
        SyncStore.log("GetDebug ID:", id, "server sum: ", serverSum / 1000.0);
        SyncStore.log("GetDebug ID:", id, "updateCache1 sum: ", cacheUpdate1Sum / 1000.0);
        SyncStore.log("GetDebug ID:", id, "updateCache2 sum: ", cacheUpdate2Sum / 1000.0);
        SyncStore.log("GetDebug ID:", id, "server real sum: ", serverRealSum / 1000.0);
        printTotal();
    }

    public void printTotal() {
        double total = 0;
        for(Iteration i : iterations) {
            // Iterations whose overall timer lacks a start or a stop return null here and add
            // nothing to the total.
            if (i.iterationTimer.elapsedSeconds() != null)
                total += i.iterationTimer.elapsedSeconds();
        }
        // The iteration count includes the skipped unfinished iterations, so it can be larger than
        // the number of iterations that were timed.
        SyncStore.log("GetDebug ID:", id, "get", pathCount,  "Path with", iterations.size(), "iterations in", total, " seconds");
    }


    /**
     * This is a non-static inner class, so its reports read the enclosing run's id and it can only
     * be created through a BenchRun instance.
     */
    public class Iteration {
        public Iteration.Timer cacheTimer = new Iteration.Timer();

        public Iteration.Timer iterationTimer = new Iteration.Timer();
        public Iteration.Timer serverTimer = new Iteration.Timer();
        public Iteration.Timer updateCache1Timer = new Iteration.Timer();
        public Iteration.Timer updateCache2Timer = new Iteration.Timer();
        /**
         * Neither field is set in this class; reports divide both by 1000.0, the same as they do
         * for the timer millisecond sums.
         */
        public double serverRealTotal = 0;
        public double wsServerTime = 0;


        /**
         * Timer lines are left out only when format returns null, meaning neither end was
         * recorded. The two raw totals are always logged, even when they are 0.
         */
        public void printReport() {
            if (cacheTimer.format() != null)
                SyncStore.log("GetDebug ID:", id, "get from cache: ", cacheTimer.format());

            if (serverTimer.format() != null)
                SyncStore.log("GetDebug ID:", id, "get from server: ", serverTimer.format());

            if (updateCache1Timer.format() != null)
                SyncStore.log("GetDebug ID:", id, "update cache 1 ", updateCache1Timer.format());

            if (updateCache2Timer.format() != null)
                SyncStore.log("GetDebug ID:", id, "update cache 2 ", updateCache2Timer.format());

            SyncStore.log("GetDebug ID:", id, "get from server real: ", serverRealTotal / 1000.0);
            SyncStore.log("GetDebug ID:", id, "get ws server time time: ", wsServerTime / 1000.0);

            if (iterationTimer.format() != null)
                SyncStore.log("GetDebug ID:", id, "iteration total: ", iterationTimer.format());
        }

        public class Timer {
            /**
             * The boxed Double lets null mean "not recorded yet", which every accessor below
             * checks.
             */
            private Double startTime = null;
            private Double endTime = null;

            public void start() {
                // Stores milliseconds since the epoch; a second call to start overwrites the
                // earlier value.
                startTime = (double) new Date().getTime();
            }

            public void stop() {
               endTime = (double) new Date().getTime();
            }

            /**
             * Example: a start of 1000 and a stop of 1250 give 0.25 seconds.
             */
            public Double elapsedSeconds() {
                if(startTime != null && endTime != null) {
                    return (endTime - startTime) / 1000.0;
                }
                return null;
            }

            /**
             * Returns 0.0 instead of null so that printSums can add unfinished timers without
             * checking them.
             */
            public double elapsedMillis() {
                if(startTime != null && endTime != null) {
                    return endTime - startTime;
                }
                return 0.0;
            }

            /**
             * Returns the seconds as text (for example "0.25"), "~" when only one of start and
             * stop was recorded, and null when neither was.
             */
            public String format() {
                Double seconds = elapsedSeconds();
                if(seconds != null) {
                    return seconds + "";
                } else if (startTime != null || endTime != null) {
                    return "~";
                }
                return null;
            }
        }
    }
}
