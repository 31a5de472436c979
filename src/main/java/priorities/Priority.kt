/*
 * Two priority levels; type 28 raises an upload's priority to HIGHEST.
 */
package priorities

enum class Priority {
    DEFAULT, HIGHEST
}
