/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: Task, a runnable whose work is execute(). */
package app.ui;

public abstract class Task implements Runnable {
    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            android.util.Log.d("Task", "task failed", e);
        }
    }
}
