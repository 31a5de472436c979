package app.dispatch

import flushing.Flusher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Tasks added while a flush runs are run by that same flush, since it polls until the queue is
 * empty.
 */
class TaskQueue : Flusher {
    @JvmField
    val tasks = ConcurrentLinkedQueue<Runnable>()

    // Each task leaves the queue before it runs; a task that throws stops the flush and the rest
    // stay queued.
    override fun flush() {
        while (true) {
            (tasks.poll() ?: return).run()
        }
    }

    companion object {
        // Shared by every queue; type 0 clears it after a good flush.
        @JvmField
        val cache = ConcurrentHashMap<Any, Any>()
    }
}
