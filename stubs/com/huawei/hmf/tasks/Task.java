// Stand-in for the Huawei HMS Task: a small result holder whose listeners fire on completion.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * A self-completing task: setResult or setException completes it once and throws on a second call,
 * unlike the abstract HMS Task, which a TaskCompletionSource completes. Listeners run on the
 * calling thread, and one added after completion fires at once if it matches the outcome.
 */
public class Task<TResult> {

    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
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

    public void setResult(TResult result) {
        List<OnSuccessListener<TResult>> listeners;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.result = result;
            complete = true;
            successful = true;
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (OnSuccessListener<TResult> listener : listeners) {
            listener.onSuccess(result);
        }
    }

    public void setException(Exception exception) {
        List<OnFailureListener> listeners;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.exception = exception;
            complete = true;
            listeners = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (OnFailureListener listener : listeners) {
            listener.onFailure(exception);
        }
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (isSuccessful()) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (!isSuccessful()) {
            listener.onFailure(exception);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return successful;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
