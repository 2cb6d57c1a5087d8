/*
 * Turns handler messages into media service commands: what 1 asks for the next track, what 2 for
 * the previous one, and what 3 drops every pending 1, 2 and 3 message. Commands become runnables
 * run on one single-thread executor shared by all instances. Service calls therefore leave the
 * handler's thread and run one at a time in arrival order. The service can be swapped with
 * setService, and with none set every message is ignored.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CoverHandler extends Handler
{
    private IMediaPlaybackService service;
    private ScheduledExecutorService executor;
    /**
     * Static, so every CoverHandler queues onto the same worker thread and commands from all of
     * them stay serialized.
     */
    private static final ScheduledExecutorService SHARED_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    
    public CoverHandler(final IMediaPlaybackService service) {
        this.service = service;
        this.executor = SHARED_EXECUTOR;
    }
    
    @Override
    public void handleMessage(final Message message) {
        // Messages that arrive before setService supplies a service are dropped, not kept for
        // later.
        if (this.service == null) {
            return;
        }
        final Message obtain = Message.obtain(message);
        Runnable runnable = null;
        AppLogger.debug("CoverHandler", "Message received: " + obtain.what);
        if (obtain == null) {
            runnable = null;
        }
        else {
            switch (obtain.what) {
                // Falls through into default, so clearing the queue schedules no command of its
                // own.
                case 3: {
                    this.removeMessages(1);
                    this.removeMessages(2);
                    this.removeMessages(3);
                }
                default: {
                    runnable = null;
                    break;
                }
                case 1: {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The service field is read when the runnable runs, not when it
                                // was built, so a setService in between changes which service
                                // receives queued commands.
                                CoverHandler.this.service.next();
                            }
                            catch (RemoteException ex) {
                                AppLogger.errorWithThrowable("CoverHandler", "Error going next", ex);
                            }
                        }
                    };
                    break;
                }
                case 2: {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CoverHandler.this.service.prev();
                            }
                            catch (RemoteException ex) {
                                AppLogger.errorWithThrowable("CoverHandler", "Error going prev", ex);
                            }
                        }
                    };
                    break;
                }
            }
        }
        if (runnable != null) {
            this.executor.execute(runnable);
        }
    }
    
    public void setService(final IMediaPlaybackService service) {
        this.service = service;
    }
}
