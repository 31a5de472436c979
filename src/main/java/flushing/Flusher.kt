/*
 * Anything that can be flushed; TaskQueue implements it, type 2 calls it.
 */
package flushing

fun interface Flusher {
    fun flush()
}
