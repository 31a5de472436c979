/*
 * Node with its current task and a state starting ACTIVE; onChange reports changes.
 */
package nodes

class TaskNode(@JvmField val onChange: Runnable) {
    @JvmField
    var current: TaskRunnable? = null

    @JvmField
    var state = NodeState.ACTIVE
}
