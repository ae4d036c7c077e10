/*
 * Builds and combines Play services tasks: already-completed tasks, a joined task over many inputs
 * that the list-building helpers chain onto, a blocking wait for worker threads, and a Callable
 * run on an executor. The join sends every input's callbacks to one shared CountingListener on the
 * main thread. The blocking wait uses a one-shot latch released on whichever thread completes the
 * task.
 */
package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult tResult) {
        final TaskCompletionSource<TResult> tcs = new TaskCompletionSource<>();

        tcs.setResult(tResult);

        return tcs.getTask();
    }

    /**
     * After the joined task ends, returns a new list of the input tasks in the collection's
     * iteration order.
     */
    public static Task<List<Task<?>>> whenAllTasks(Collection<? extends Task<?>> collection) {
        return whenAll(collection).continueWith(new Continuation() {
            @Override
            public final Object then(Task task) throws Exception {
                ArrayList<Task<?>> list = new ArrayList<>(collection.size());
                list.addAll(collection);
                return list;
            }
        });
    }

    /**
     * Waits, off the main thread, until the task has ended. Any outcome other than success is
     * thrown as an ExecutionException wrapping task.getException().
     */
    public static <TResult> TResult await(Task<TResult> task)
            throws ExecutionException, InterruptedException {
        checkNotMainThread("Must not be called on the main application thread");
        // A finished task skips the latch. Otherwise success, failure or cancellation releases it,
        // and Runnable::run runs that callback on the completing thread.
        if (!task.isComplete()) {
            CountDownListener<TResult> listener = new CountDownListener<>();
            task.addOnSuccessListener(Runnable::run, listener);
            task.addOnFailureListener(Runnable::run, listener);
            task.addOnCanceledListener(Runnable::run, listener);
            listener.latch.await();
        }

        if (task.isSuccessful()) {
            return task.getResult();
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    /**
     * Looper.myLooper() is null on threads without a looper, so such threads pass.
     */
    public static void checkNotMainThread(String str) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(str);
        }
    }

    public static <TResult> Task<List<TResult>> whenAllResults(Collection<? extends Task<?>> collection) {
        return whenAll(collection).continueWith(new Continuation() {
            @Override
            public final Object then(Task task) throws Exception {
                // getResult throws for an input that did not succeed, and an exception thrown from
                // then fails the returned task, so one failed input fails the whole list.
                List list = new ArrayList();
                for (Task each : collection) {
                    list.add(each.getResult());
                }
                return list;
            }
        });
    }

    public static Task<Void> whenAll(Collection<? extends Task<?>> collection) {
        // An empty collection yields a task that has already succeeded with null.
        if (collection.isEmpty()) {
            return Tasks.forResult(null);
        }

        // Every task is checked before any listener is added, so a null element throws without
        // leaving listeners on earlier tasks.
        for (Task<?> task : collection) {
            Objects.requireNonNull(task, "task can not is null");
        }

        CombinedTask<Void> combinedTask = new CombinedTask<>();
        CountingListener countingListener = new CountingListener(collection.size(), combinedTask);

        for (Task<?> task : collection) {
            task.addOnCanceledListener(TaskExecutors.MAIN_THREAD, countingListener);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, countingListener);
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, countingListener);
        }

        return combinedTask;
    }

    /**
     * One-shot waiter for await. The latch starts at 1, so the first callback of any kind releases
     * the waiting thread.
     */
    public static final class CountDownListener<TResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TResult> {
        public final CountDownLatch latch;

        @Override
        public final void onCanceled() {
            this.latch.countDown();
        }

        @Override
        public final void onFailure(Exception exception) {
            this.latch.countDown();
        }

        @Override
        public final void onSuccess(TResult tResult) {
            this.latch.countDown();
        }

        public CountDownListener() {
            latch = new CountDownLatch(1);
        }
    }

    /**
     * If execute itself throws, e.g. when the executor rejects the work, the task fails with that
     * exception. Otherwise it takes the Callable's return value or the Exception it throws.
     */
    public final <TResult> Task<TResult> callAsync(Executor executor,
                                                   final Callable<TResult> callable) {
        final TaskCompletionSource<TResult> tcs = new TaskCompletionSource<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        tcs.setResult(callable.call());
                    } catch (Exception e) {
                        tcs.setException(e);
                    }
                }
            });
        } catch (Exception e) {
            tcs.setException(e);
        }
        return tcs.getTask();
    }
}
