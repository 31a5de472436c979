package jobs

import metadata.UserMetadata

// Type 15, the only one used, writes a UserMetadata's user id while it is marked as not written.
class Task(@JvmField val target: Any?, @JvmField val type: Int) : Runnable {
    override fun run() {
        val metadata = target as UserMetadata
        val ref = metadata.markedValue
        val id: String?
        synchronized(ref) {
            if (!ref.isMarked) {
                return
            }
            id = ref.reference
            // Because the mark is cleared under the lock, only one run writes this id.
            ref.set(id, false)
        }
        metadata.store.writeUserId(id)
    }
}
