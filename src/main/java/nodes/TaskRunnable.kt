package nodes

// stateRef is the node whose state decides whether the keyed entry stays.
class TaskRunnable(@JvmField val action: Runnable, @JvmField val stateRef: TaskNode?, private val key: Any?) {
    /**
     * Type 22 uses this to find the entry in nodesByKey.
     */
    fun key() = key
}
