/*
 * Supplies a value on demand; the value may be null.
 */
package inject

fun interface ProvidedResult {
    fun get(): Any?
}
