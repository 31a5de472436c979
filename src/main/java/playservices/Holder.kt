/*
 * Shared Availability checker, plus a lock object for callers to synchronize on.
 */
package playservices

object Holder {
    @JvmField
    val lock = Any()

    @JvmField
    val instance = Availability()
}
