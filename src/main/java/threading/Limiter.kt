package threading

import app.dispatch.DispatchTask
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

// Runs at most limit runnables at once on the executor.
class Limiter(private val executor: Executor, limit: Int) : Executor {
    @JvmField
    val permits = Semaphore(limit)

    private val queue = ArrayDeque<Runnable>()

    override fun execute(command: Runnable) {
        // Commands reach executor in the order execute received them.
        synchronized(this) { queue.add(command) }
        scheduleNext()
    }

    // Each started runnable holds a permit; type 20 gives it back and calls this again.
    fun scheduleNext() {
        synchronized(this) {
            // tryAcquire never blocks; without a permit, commands wait in queue.
            while (queue.isNotEmpty() && permits.tryAcquire()) {
                executor.execute(DispatchTask(20, this, queue.poll()))
            }
        }
    }
}
