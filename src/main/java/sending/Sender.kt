/*
 * Single-method callback given a list of events; type 3 passes one.
 */
package sending

fun interface Sender {
    fun send(events: List<Any?>)
}
