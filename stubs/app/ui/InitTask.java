/*
 * Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: InitTask, which asks whether the verification service is switched on for a partner. There
 * is no such service here: the answer is OFF, posted to the observer on the main thread.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

class InitTask implements Runnable {
    final StateObserver observer;

    InitTask(String partnerCode, FetchSource fetchSource, StateObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new StateNotifyTask(this, SwitchState.OFF));
    }
}
