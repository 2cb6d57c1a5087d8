/*
 * Runnable that passes one captured switch state to the InitTask's observer and logs any exception
 * so the thread carries on.
 */
package app.ui;

class StateNotifyTask implements Runnable {
    final InitTask task;
    final SwitchState state;

    StateNotifyTask(InitTask initTask, SwitchState switchState) {
        this.task = initTask;
        this.state = switchState;
    }

    @Override
    public void run() {
        try {
            task.observer.onStateChanged(state);
        } catch (Exception e) {
            AppLogger.debug(e);
        }
    }
}
