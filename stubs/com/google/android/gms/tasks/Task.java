// Stand-in for the Google Play services Task: a small holder of a result or an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private boolean complete;
    private boolean successful;
    private TResult result;
    private Exception exception;

    public Task() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        Task<TResult> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public synchronized void setResult(TResult result) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        successful = true;
        complete = true;
    }

    public synchronized void setException(Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.exception = exception;
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return successful;
    }

    /**
     * Null when failed or not yet complete; the real Task throws IllegalStateException before
     * completion and RuntimeExecutionException after a failure.
     */
    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
