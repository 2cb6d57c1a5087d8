/*
 * Runs StreamingJob instances one at a time, in FIFO order, through a lazily created singleton.
 * Jobs added before start, or while another job is current, wait in the queue. start marks the
 * manager as running and launches the first queued job. A job ends through onJobCompleted or
 * onJobTimeout, and both clear the current job and launch the next queued one. Queue and
 * current-job changes happen while holding the manager's monitor.
 */
package app.ui;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamingJobManager {

    private boolean running = false;
    private StreamingJob currentJob = null;

    private LinkedBlockingQueue<StreamingJob> jobQueue = null;

    private static StreamingJobManager instance = null;

    private StreamingJobManager() {
        StreamingLog.log("StreamingJobManager", "created");
        jobQueue = new LinkedBlockingQueue<StreamingJob>();
    }

    public static StreamingJobManager getInstance() {
        if (instance == null) {
            instance = new StreamingJobManager();
        }
        return instance;
    }

    public void addJob(StreamingJob streamingJob) {
        synchronized (StreamingJobManager.this) {
            StreamingLog.log("StreamingJobManager", String.format(Locale.getDefault(), "Add job #%1$d | Running = %2$b | JobQueue size = %3$d", streamingJob.getJobId(), running, jobQueue.size()));
            // A job runs at once only when the manager is running, idle and has nothing queued;
            // otherwise it is enqueued, so it never overtakes jobs already waiting.
            if (running && currentJob == null && jobQueue.size() == 0) {
                executeJob(streamingJob);
            } else {
                jobQueue.add(streamingJob);
            }
        }
    }

    public void onJobCompleted(int jobId) {
        synchronized (StreamingJobManager.this) {
            StreamingLog.log("StreamingJobManager", String.format(Locale.getDefault(), "onJobCompleted job #%1$d | Running = %2$b | JobQueue size = %3$d", jobId, running, jobQueue.size()));
            // A job cancelled while still queued leaves the queue, so it never runs.
            for (StreamingJob job : jobQueue) {
                if (job.getJobId() == jobId) {
                    jobQueue.remove(job);
                }
            }
            finishJob(jobId);
        }
    }

    public void onJobTimeout(int jobId) {
        synchronized (StreamingJobManager.this) {
            StreamingLog.log("StreamingJobManager", String.format(Locale.getDefault(), "onJobTimeout job #%1$d | Running = %2$b | JobQueue size = %3$d", jobId, running, jobQueue.size()));
            finishJob(jobId);
        }
    }

    public void start() {
        synchronized (StreamingJobManager.this) {
            StreamingLog.log("StreamingJobManager", "start");
            running = true;
            if (currentJob == null && jobQueue.size() > 0) {
                executeJob(jobQueue.remove());
            }
        }
    }

    private void executeJob(StreamingJob streamingJob) {
        synchronized (StreamingJobManager.this) {
            StreamingLog.log("StreamingJobManager", String.format(Locale.getDefault(), "executeJob job #%1$d | Running = %2$b | JobQueue size = %3$d", streamingJob.getJobId(), running, jobQueue.size()));
            currentJob = streamingJob;
            // execute calls doWork synchronously while the monitor is held, so a job that cancels
            // itself inside doWork re-enters onJobCompleted on the same thread; the reentrant
            // monitor allows this.
            currentJob.execute();
        }
    }

    private synchronized void finishJob(int jobId) {
        // A null current job or a matching id clears the slot. A stale id, such as a late timeout
        // for job 3 while job 4 runs, is ignored.
        if (currentJob == null || currentJob.getJobId() == jobId) {
            currentJob = null;
            if (running && jobQueue.size() > 0) {
                executeJob(jobQueue.remove());
            }
        }
    }

}
