/* Stand-in for Google Play services Tasks: TaskCompletionSource, the producer side of a task result (its failure side: nothing here reads the task). */
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private boolean complete;

    public synchronized void setException(Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
    }
}
