package components

import inject.ProvidedResult
import inject.ResultCallback

class ProvidableHolder(@JvmField var callback: ResultCallback?) {
    /**
     * Type 15 sets this once, and a second call throws. Volatile for readers on other threads.
     */
    @Volatile
    @JvmField
    var state: ProvidedResult = UNSET

    companion object {
        // Marks a holder that nothing has been provided to yet.
        @JvmField
        val UNSET = ProvidedResult { null }
    }
}
