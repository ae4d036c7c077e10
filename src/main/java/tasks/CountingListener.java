package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.ExecutionException;

/**
 * Counts the ends of count tasks. Once every task has ended it ends task: with a failure when any
 * failed, else with a cancel when any was cancelled, else with success.
 */
final class CountingListener implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {
    private final int count;
    private final CombinedTask<Void> task;
    private int ended;
    private int failed;
    private int canceled;
    private Exception exception;

    CountingListener(int count, CombinedTask<Void> task) {
        this.count = count;
        this.task = task;
    }

    @Override
    public synchronized void onSuccess(Object result) {
        ended++;
        finishWhenAllEnded();
    }

    @Override
    public synchronized void onFailure(Exception exception) {
        ended++;
        failed++;
        this.exception = exception;
        finishWhenAllEnded();
    }

    @Override
    public synchronized void onCanceled() {
        ended++;
        canceled++;
        finishWhenAllEnded();
    }

    private void finishWhenAllEnded() {
        if (ended < count) {
            return;
        }
        if (failed > 0) {
            task.setException(new ExecutionException(failed + " out of " + count + " underlying tasks failed", exception));
        } else if (canceled > 0) {
            task.cancel();
        } else {
            task.setResult(null);
        }
    }
}
