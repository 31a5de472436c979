package metadata

import workers.WorkerPool
import java.util.concurrent.atomic.AtomicMarkableReference

/**
 * Type 26 writes the user id through executors.diskWorker.
 */
class UserMetadata(@JvmField val store: MetadataStore, @JvmField val executors: WorkerPool) {
    // The user id, marked while it is not yet written.
    @JvmField
    val markedValue = AtomicMarkableReference<String?>(null, false)
}
