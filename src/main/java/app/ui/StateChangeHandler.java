/*
 * StateObserver that applies a new switch state to MoatController's shared static fields and
 * delivers it to each queued listener. Under the queue's lock it stores the state, then calls onOn
 * or onOff on each listener and removes it, so each listener is notified at most once. A state
 * equal to the current one skips notification, but pruning still runs.
 */
package app.ui;

import android.util.Log;

import java.util.Iterator;

class StateChangeHandler implements StateObserver {

    final MoatController owner;

    StateChangeHandler(MoatController controller) {
        this.owner = controller;
    }

    @Override
    public void onStateChanged(SwitchState switchState) {
        // Prevent duplicate state handling
        if (MoatController.state != switchState) {
            synchronized (MoatController.listeners) {
                // Version logging for debugging
                if (switchState == SwitchState.ON && MoatController.enabled) {
                    Log.d("MoatOnOff", "Moat enabled - Version 1.7.11");
                }

                // Update global state
                MoatController.state = switchState;

                // Notify all pending listeners
                Iterator<StateListener> iterator = MoatController.listeners.iterator();
                while (iterator.hasNext()) {
                    StateListener listener = iterator.next();
                    if (switchState == SwitchState.ON) {
                        listener.onOn();
                    } else {
                        listener.onOff();
                    }
                    iterator.remove(); // Remove after notification
                }
            }
        }

        // Clean up expired listeners
        owner.pruneListeners();
    }
}
