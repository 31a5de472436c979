/*
 * Synchronized set of tracked resources; release removes one, and collector is the shared tracker.
 */
package tracking

import java.util.Collections

class Tracker {
    @JvmField
    val tracked: MutableSet<Any?> = Collections.synchronizedSet(HashSet())

    fun release(resource: Any?) {
        tracked.remove(resource)
    }

    companion object {
        @JvmField
        val collector = Tracker()
    }
}
