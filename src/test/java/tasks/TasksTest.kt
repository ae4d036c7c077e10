/*
 * Checks the Tasks helper built on the gms Task API, along with the coroutine await from tasks2.
 * It covers combining tasks with whenAll, whenAllResults and whenAllTasks, blocking with await,
 * and running a callable through callAsync. Completions and cancels are delivered through
 * Robolectric's main looper, so the tests idle it before reading a combined or canceled task.
 */
package tasks

import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks2.await
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Runs everything queued on the main looper. Without this, callbacks posted there never fire
     * and the tasks stay incomplete.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The token's cancel reaches the task on the main thread. */
    private fun canceled(): Task<Any> {
        val cancellation = CancellationTokenSource()
        // The token is canceled after the source is built on it, and idle delivers that cancel, so
        // the returned task is already canceled.
        return TaskCompletionSource<Any>(cancellation.token).also { cancellation.cancel(); idle() }.task
    }

    @Test
    fun whenAllResultsCollectsEveryResultInOrder() {
        val later = TaskCompletionSource<String>()
        val all = Tasks.whenAllResults<String>(listOf(Tasks.forResult("a"), later.task))
        idle()
        // One input is still pending, so even after idling the combined task stays incomplete.
        assertTrue(!all.isComplete)
        later.setResult("b")
        idle()
        // Results come back as a list in the order of the input tasks: "a" then "b".
        assertEquals(listOf("a", "b"), all.result)
        val tasks = listOf(Tasks.forResult(1), Tasks.forResult(2))
        val whole = Tasks.whenAllTasks(tasks)
        idle()
        // whenAllTasks yields the input tasks themselves, so the result equals the list that went
        // in.
        assertEquals(tasks, whole.result)
    }

    @Test
    fun whenAllFailsWhenOneFailsAndIsCanceledWhenOneIsCanceled() {
        val failure = IllegalStateException("broken")
        // One task failed and one was canceled, and the combined task ends failed, with the
        // original exception as the cause of the one it reports.
        val failed = Tasks.whenAll(listOf(Tasks.forResult(1), TaskCompletionSource<Int>().apply { setException(failure) }.task, canceled()))
        val cancelled = Tasks.whenAll(listOf(Tasks.forResult(1), canceled()))
        idle()
        assertSame(failure, failed.exception!!.cause)
        assertTrue(cancelled.isCanceled)
        // An empty list has nothing to wait for and succeeds without idling.
        assertTrue(Tasks.whenAll(emptyList()).isSuccessful)
    }

    @Test
    fun awaitWaitsOffTheMainThreadAndRefusesTheMainThread() {
        val later = TaskCompletionSource<String>()
        // await blocks on a worker thread, and the sleep gives it time to start waiting before the
        // result is set.
        val waiting = Executors.newSingleThreadExecutor().submit<String> { Tasks.await(later.task) }
        Thread.sleep(100)
        later.setResult("done")
        assertEquals("done", waiting.get())
        val failing = Executors.newSingleThreadExecutor().submit<Any> {
            Tasks.await(TaskCompletionSource<Any>().apply { setException(IllegalStateException("x")) }.task)
        }
        try {
            failing.get()
            fail()
        } catch (e: ExecutionException) {
            // await wraps the task's failure in an ExecutionException, and Future.get wraps that
            // again, so the cause is itself an ExecutionException.
            assertTrue(e.cause is ExecutionException)
        }
        try {
            // The test thread is Robolectric's main thread, so await refuses even a task that has
            // already finished.
            Tasks.await(Tasks.forResult(1))
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("Must not be called on the main application thread", e.message)
        }
    }

    @Test
    fun callAsyncFailsTheTaskWhenTheCallableThrowsOrTheExecutorRefuses() {
        // direct runs the callable on the calling thread, so each task is complete when callAsync
        // returns and can be read without idling.
        val direct = Executor { it.run() }
        assertEquals(3, Tasks().callAsync(direct) { 3 }.result)
        val thrown = IllegalArgumentException("bad")
        assertSame(thrown, Tasks().callAsync<Int>(direct) { throw thrown }.exception)
        // An executor that throws on execute still yields a task, failed with that exception,
        // instead of the throw escaping callAsync.
        assertTrue(Tasks().callAsync(Executor { throw RejectedExecutionException() }) { 1 }.exception is RejectedExecutionException)
    }

    @Test
    fun taskAwaitResumesWithTheResultTheFailureOrACancel() = runBlocking {
        assertEquals("now", Tasks.forResult("now").await())
        val later = TaskCompletionSource<String>()
        Thread { Thread.sleep(100); later.setResult("later") }.start()
        // The result is set from another thread while the coroutine is suspended in await.
        assertEquals("later", later.task.await())
        val failure = IllegalStateException("failed")
        try {
            TaskCompletionSource<String>().apply { setException(failure) }.task.await()
            fail()
        } catch (e: IllegalStateException) {
            // Unlike Tasks.await, this await rethrows the task's exception itself, unwrapped.
            assertSame(failure, e)
        }
        try {
            // A canceled task makes await throw CancellationException, so the empty catch is the
            // passing path.
            canceled().await()
            fail()
        } catch (e: CancellationException) {
        }
    }
}
