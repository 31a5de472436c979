/*
 * Node states; type 22 keeps a keyed entry only while ACTIVE.
 */
package nodes

enum class NodeState {
    ACTIVE, DONE;

    fun isActive() = this == ACTIVE
}
