/*
 * Checks which thread each dispatcher uses: the task records its thread's name in a queue, and
 * each poll waits up to five seconds for a shared-blocking- name from MainDispatcher and a
 * shared-worker- name from SharedDispatcher.
 */
package app.dispatch

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertTrue
import org.junit.Test

class DispatchersTest {
    @Test fun tasksRunOnSharedSchedulerThreadsOfTheirKind() {
        val q = LinkedBlockingQueue<String>()
        val task = Runnable { q.add(Thread.currentThread().name) }
        MainDispatcher.INSTANCE.dispatch(EmptyCoroutineContext, task)
        assertTrue(q.poll(5, SECONDS)!!.startsWith("shared-blocking-"))
        SharedDispatcher.INSTANCE.dispatch(EmptyCoroutineContext, task)
        assertTrue(q.poll(5, SECONDS)!!.startsWith("shared-worker-"))
    }
}
