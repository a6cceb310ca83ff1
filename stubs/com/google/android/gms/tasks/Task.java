// Stand-in for Google Play services' Task: the outcome of a call that completes later, handed to its listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete = false;
    private T result;
    private Exception exception;

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenComplete(() -> {
            if (exception == null)
                listener.onSuccess(result);
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null)
                listener.onFailure(exception);
        });
    }

    private Task<T> whenComplete(Runnable runnable) {
        // Listeners run inline on the calling or completing thread, unlike Play services, which
        // runs them on the main thread.
        if (complete)
            runnable.run();
        else
            waiting.add(runnable);
        return this;
    }

    public void setResult(T result) {
        this.result = result;
        complete();
    }

    public void setException(Exception exception) {
        this.exception = exception;
        complete();
    }

    private void complete() {
        complete = true;
        for (Runnable runnable : waiting)
            runnable.run();
        waiting.clear();
    }
}
