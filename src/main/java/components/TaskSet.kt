package components

import nodes.TaskNode

class TaskSet {
    @JvmField
    val pendingNodes = HashSet<TaskNode>()

    @JvmField
    val doneNodes = HashSet<TaskNode>()

    /**
     * A keyed entry stays only while its node is active; type 22 removes the rest.
     */
    @JvmField
    val nodesByKey = HashMap<Any?, TaskNode>()

    // Tells the node that the set changed.
    fun process(node: TaskNode) {
        node.onChange.run()
    }
}
