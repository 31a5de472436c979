/*
 * Computes a value; type 9 completes with it or with what it throws.
 */
package values

fun interface ValueSource {
    fun compute(): Any?
}
