package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Publish subject of the in-house event bus: each value given to onNext goes to the observers
 * subscribed at that moment, on the executor set with setScheduler (on the caller's thread when
 * none is set). An observer that throws is logged and stays subscribed.
 */
public class Subject<T> {
    private static final String TAG = "Subject";
    private static Executor mainThread;

    private final CopyOnWriteArrayList<Observer<? super T>> observers = new CopyOnWriteArrayList<>();
    private Executor scheduler;

    public static <T> Subject<T> create() {
        return new Subject<>();
    }

    /** Delivers on the main thread: at once when already on it, else posted to its looper. */
    public static synchronized Executor defaultScheduler() {
        if (mainThread == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            mainThread = new Executor() {
                @Override
                public void execute(Runnable command) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        command.run();
                    } else {
                        handler.post(command);
                    }
                }
            };
        }
        return mainThread;
    }

    public void setScheduler(Executor scheduler) {
        this.scheduler = scheduler;
    }

    public Subscription subscribe(final Observer<? super T> observer) {
        observers.add(observer);
        return new Subscription() {
            private volatile boolean unsubscribed;

            @Override
            public void unsubscribe() {
                unsubscribed = true;
                observers.remove(observer);
            }

            @Override
            public boolean isUnsubscribed() {
                return unsubscribed;
            }
        };
    }

    public void onNext(final T value) {
        for (final Observer<? super T> observer : observers) {
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    if (!observers.contains(observer)) {
                        return;
                    }
                    try {
                        observer.accept(value);
                    } catch (Exception e) {
                        AppLogger.errorWithThrowable(TAG, "observer failed", e);
                    }
                }
            };
            if (scheduler != null) {
                scheduler.execute(delivery);
            } else {
                delivery.run();
            }
        }
    }
}
