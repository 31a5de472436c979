package workers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Submitting an empty task and waiting on it shows that all earlier writes are done.
 */
class WorkerPool {
    // One thread, so disk writes run in the order they are submitted.
    @JvmField
    val diskWorker: ExecutorService = Executors.newSingleThreadExecutor()
}
