package components

import inject.ProvidedResult

class ResultCollection {
    // Null until the owner makes it; results wait in pending until then.
    @JvmField
    var values: MutableSet<Any?>? = null

    /**
     * Holds ProvidedResult objects, while values holds what they return.
     */
    @JvmField
    val pending = HashSet<ProvidedResult>()
}
