/*
 * Plays a lyrics timeline in real time on a background thread, calling the listener's
 * onLineChanged as each line's time arrives. start, seekTo, pause and stop talk to the worker
 * through fields guarded by lock, and wake it with notify. The worker sleeps in timed waits on
 * that same lock, so any notify cuts a wait short. setLines must come before start, because the
 * worker reads timeline without a null check.
 */
package app.ui;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

public class LyricsThread
{
    private LyricsTimeline timeline;

    private Object lock = new Object();
    private boolean finished = false;
    private boolean paused, running;
    /**
     * A value above 0 is a pending seek, and -1 or 0 means none. For that reason start and seekTo
     * turn 0 into 1 ms.
     */
    private long seekMillis = -1;

    private LyricsController.LineListener listener;

    private Runnable worker = new LyricsRunnable();
    /**
     * Position of the next line to emit. After a seek it is taken from the found line's startTime.
     */
    private int currentLineIndex;

    /**
     * A Thread can be started only once. After run() returns, start() creates a new Thread
     * before starting it.
     */
    private Thread thread = new Thread(worker, "Thread - "+this.getClass().getName());

    /**
     * Counts constructions across all instances, and is only printed.
     */
    private static int instanceCount = 0; 
    public LyricsThread()
    {
        instanceCount++;
        System.out.println("NEW LYRICSTHREAD CREATED: "+instanceCount);
    }

    public void setLines(ArrayList<LyricsLine> showTimestamps)
    {
        this.timeline = new LyricsTimeline();
        this.timeline.setLines(showTimestamps);
    }

    public void start(long millis)
    {
        if (millis == 0)
            millis = 1;
        Thread.State state = thread.getState();
        // If a worker is alive or paused, the call acts as an unpaused seek. Otherwise a new run
        // begins.
        if (paused || thread.isAlive() || state.equals(Thread.State.RUNNABLE) || state.equals(Thread.State.BLOCKED))
        {
            // if there's something running, seek to the given position instead of starting
            synchronized(lock)
            {
                paused = false;
                this.seekMillis = millis;
                lock.notify();
            }
        }
        else
        {
            // if nothing is running, start
            running = true;
            // running and seekMillis are set before the thread starts, so the first loop turn
            // takes the seek branch.
            this.seekMillis = millis;
            if (state.equals(Thread.State.TERMINATED))
            {
                thread = new Thread(worker, "Thread - "+this.getClass().getName());
                // A replaced thread starts a new run, so the finished flag from the previous run
                // is reset.
                finished = false;
            }
            try
            {
                thread.start();
            }catch(Exception e)
            {
                if(thread.isAlive() || state.equals(Thread.State.RUNNABLE) || state.equals(Thread.State.BLOCKED))
                {
                    System.out.println("[LYRICS_THREAD] Thread already started");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * No notify is sent, so a timed wait in progress runs out before the worker sees the flag and
     * blocks until notified.
     */
    public void pause()
    {
        synchronized(lock)
        {
            this.paused = true;
        }
    }

    /**
     * A worker that is not alive is left untouched. Otherwise clearing running makes the worker
     * leave its loop once woken.
     */
    public void stop()
    {
        synchronized(lock)
        {
            if(thread!=null && thread.isAlive())
            {
                running = false;
                paused = false;
                lock.notify();
            }
        }
    }

    /**
     * A nonpositive time becomes 1 ms. Called while paused, this only repositions: paused stays
     * set, so the worker blocks again on its next turn without emitting a line.
     */
    public void seekTo(long millis)
    {
        synchronized(lock)
        {
            this.seekMillis = millis > 0 ? millis : 1;
            lock.notify();
        }
    }

    public boolean isActive()
    {
        return running || thread.isAlive();
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setListener(LyricsController.LineListener listener)
    {
        this.listener = listener;
    }

    class LyricsRunnable implements Runnable
    {
        public void run()
        {
        	LyricsLine currentLine;
            // Every step runs while holding lock, and releases it only inside wait, so the control
            // methods can act only while the worker is waiting.
            while(running)
            {
                synchronized(lock)
                {
                    if(paused)
                    {	try
                    	{
                            lock.wait();
                        }catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (!running)
                        break;
                    long timeToNextMoov = 0;
                    // The seek branch chooses a line without emitting it. It waits out the rest of
                    // that line, and the following turn emits the next one.
                    if (seekMillis > 0)
                    {
                        // A line whose span contains the time is preferred, and failing that the
                        // last line starting at or before the time.
                        currentLine = timeline.findLineAt(Long.toString(seekMillis), LyricsTimeline.LyricsTimeUnit.MILLIS);
                        if (currentLine == null)
                            currentLine = timeline.findLineAtOrBefore(Long.toString(seekMillis), LyricsTimeline.LyricsTimeUnit.MILLIS);
                        currentLineIndex = currentLine.startTime;
                        // If the found line is the last one, the worker waits with no timeout
                        // until another call notifies it.
                        if (timeline.getNextLine(currentLine.startTime) == null) {
                            //lines are over
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Time left in the current line. Example: timestamp 10000, wordTimestamp
                        // 3000 and a seek to 11500 give a 1500 ms wait.
                        timeToNextMoov = currentLine.timestamp + currentLine.wordTimestamp - seekMillis;
                        seekMillis = 0;
                    } else {
                        // Emits the line at currentLineIndex. When it has no successor, running is
                        // cleared and finished is set, so the loop ends after this turn without
                        // waiting.
                        currentLine = timeline.getLineAt(currentLineIndex);
                        LyricsLine nextLine = timeline.getNextLine(currentLineIndex);
                        if(nextLine == null){
                            LyricsThread.this.running = false;
                            LyricsThread.this.finished = true;
                        }
                        if (listener != null) {
                            listener.onLineChanged(currentLine, nextLine, false);
                        }
                    }
                    currentLineIndex++;
                    if(running){
                        try
                        {
                            // After a seek the worker waits out the remainder. Otherwise it waits
                            // the current line's wordTimestamp, and a value of 0 waits until
                            // notified, as wait(0) does in Java.
                            if (timeToNextMoov > 0)
                                lock.wait(timeToNextMoov);
                            else 
                                lock.wait(currentLine.wordTimestamp);
                        }catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
