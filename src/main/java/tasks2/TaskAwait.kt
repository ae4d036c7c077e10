/*
 * Suspends a coroutine until a Play services Task finishes, then returns its result or throws its
 * failure. A task that has already finished is resolved at once. Otherwise a completion listener
 * resumes the coroutine, and cancellation reaches an optional token source.
 */
package tasks2

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Passes no token source, so cancelling the coroutine leaves the task running.
 */
suspend fun <T> Task<T>.await(): T = awaitTask(this, null)

// Helper for `await`; a passed `CancellationTokenSource` is cancelled
// when the coroutine is cancelled.
private suspend fun <T> awaitTask(task: Task<T>, source: CancellationTokenSource?): T {
    // A finished task is answered without registering a listener. The exception is checked before
    // the cancelled flag.
    if (task.isComplete) {
        val e = task.exception
        return if (e == null) {
            if (task.isCanceled) {
                throw CancellationException("Task $task was cancelled normally.")
            } else {
                task.result
            }
        } else {
            throw e
        }
    }
    // The listener's executor runs the callback on whichever thread completes the task.
    return suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener(Executor { it.run() }, OnCompleteListener<T>{ task ->
            val e = task.exception
            if (e == null) {
                if (task.isCanceled) {
                    // Cancelling the continuation makes await throw CancellationException, which
                    // matches the fast path.
                    cont.cancel()
                } else {
                    cont.resume(task.result)
                }
            } else {
                cont.resumeWithException(e)
            }
        })

        // Cancel the token source when the coroutine is cancelled
        source?.let { cts ->
            cont.invokeOnCancellation { cts.cancel() }
        }
    }
}
