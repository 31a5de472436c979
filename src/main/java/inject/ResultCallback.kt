/*
 * Receives a ProvidedResult; a ProvidableHolder calls it when type 15 provides.
 */
package inject

fun interface ResultCallback {
    fun accept(result: ProvidedResult)
}
