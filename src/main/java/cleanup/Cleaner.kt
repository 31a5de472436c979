/*
 * Cleanup hook; Helper keeps the shared one, and type 6 runs one.
 */
package cleanup

fun interface Cleaner {
    fun cleanUp()
}
