/*
 * Handler that holds its Context through a weak reference and plays a scripted screen cycle.
 * Message 0 enables the lockscreen, calls onScreenOff on the manager, and queues message 1 two
 * seconds later, which calls onScreenOn. If the Context has been collected, nothing runs and false
 * is returned; otherwise handling goes on to the WeakHandler superclass.
 */
package com.landalor.android.ui.lockscreen;

import android.content.Context;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.ui.WeakHandler;

final class LockscreenManager$5
        extends WeakHandler
{
    WeakReference contextRef;

    @Override
    public boolean handleMessage(Message msg) {
        Context context = (Context)this.contextRef.get();
        if (context == null)
            return false;
        else {
            switch (msg.what) {
                case 0: {
                    LockscreenManager.setLockscreenEnabled(context, true);
                    LockscreenManager.getInstance(context).onScreenOff();
                    sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(2));
                    break;
                }
                case 1: {
                    LockscreenManager.getInstance(context).onScreenOn();
                    break;
                }
            }
            return super.handleMessage(msg);
        }
    }
}
