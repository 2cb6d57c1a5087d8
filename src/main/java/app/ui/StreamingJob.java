/*
 * Base unit of work for StreamingJobManager. execute arms a ten-second timer and then runs doWork
 * on the caller's thread. cancel stops the timer and reports completion to the manager. If the
 * timer fires first, it reports a timeout instead, so either way the manager can start the next
 * job.
 */
package app.ui;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class StreamingJob {

    private static final AtomicInteger jobCounter = new AtomicInteger();

    /**
     * Unique, increasing ids starting from 1, taken from the shared atomic counter.
     */
    private int jobId = jobCounter.incrementAndGet();
    private Timer timer = null;

    protected StreamingJob() {
        super();
        StreamingLog.log("StreamingJob", "Job #" + jobId + " created");
    }

    public int getJobId() {
        return jobId;
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        StreamingJobManager.getInstance().onJobCompleted(jobId);
    }

    public abstract void doWork();

    public void execute() {
        final Timer jobTimer = new Timer("Timer - " + getClass().getName() + " ~ execute");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                StreamingLog.log("StreamingJob", "TimerTask #" + jobId + " run");
                jobTimer.cancel();
                StreamingJobManager.getInstance().onJobTimeout(jobId);
            }
        };
        timer = jobTimer;
        timer.schedule(timerTask, 10000l);
        doWork();
    }

}
