/*
 * Single-method callback that receives an Event; type 17 delivers one.
 */
package events

fun interface Listener {
    fun onEvent(event: Event)
}
