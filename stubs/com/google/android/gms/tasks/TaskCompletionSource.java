/* Stand-in for Google Play services Tasks: TaskCompletionSource, the producer side of a task result. */
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private T result;
    private Exception exception;
    private boolean complete;

    public synchronized void setResult(T result) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result;
        complete = true;
    }

    public synchronized void setException(Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.exception = e;
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
