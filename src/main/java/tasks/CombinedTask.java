/*
 * A Task whose outcome comes from an inner TaskCompletionSource: callers in this package end it
 * through setResult, setException or cancel, and every listener, continuation and status query is
 * passed to the inner task. Each add method returns this wrapper, not the inner task, so chained
 * calls keep registering on the same object. Because the source is bound to a cancellation token,
 * cancel ends the task as cancelled rather than with a result.
 */
package tasks;

import android.app.Activity;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * The task that Tasks.whenAll returns and its CountingListener ends: with a result, an exception
 * or a cancel, once.
 */
final class CombinedTask<TResult> extends Task<TResult> {
    /**
     * Must be declared before source, since field initializers run in order and source reads this
     * token when it is built; swapped, the token source would still be null.
     */
    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    /**
     * Bound to the token, so cancelling the token moves the task to cancelled when no result or
     * exception was set first.
     */
    private final TaskCompletionSource<TResult> source = new TaskCompletionSource<>(cancellation.getToken());
    /**
     * Read once; every delegated call below goes to this one task.
     */
    private final Task<TResult> task = source.getTask();

    void setResult(TResult result) {
        // Setting an outcome on a source whose task has already ended throws
        // IllegalStateException, so the task can end only once.
        source.setResult(result);
    }

    void setException(Exception exception) {
        source.setException(exception);
    }

    void cancel() {
        // Goes through the token, not the source, leaving the task cancelled with no exception.
        cancellation.cancel();
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        // The activity-scoped form: the listener is removed when the activity stops.
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        task.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        // Returns the inner task's continuation task, not this wrapper, since its result has
        // another type.
        return task.continueWith(continuation);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TResult getResult() {
        // Reads the inner task's result: it throws IllegalStateException while incomplete, and on
        // failure wraps the exception in RuntimeExecutionException.
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        // Rethrows the stored exception itself when it is an instance of exceptionType, else
        // behaves like getResult().
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        // True once the task ended in any of the three ways; after cancel, isComplete and
        // isCanceled hold but isSuccessful does not.
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
