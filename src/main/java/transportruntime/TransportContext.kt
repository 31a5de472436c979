/*
 * Backend name and priority; withPriority returns a new context and leaves this one unchanged.
 */
package transportruntime

import priorities.Priority

class TransportContext(@JvmField val backendName: String, @JvmField val priority: Priority) {
    fun withPriority(p: Priority) = TransportContext(backendName, p)
}
