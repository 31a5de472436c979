package cleanup

object Helper {
    // The shared Cleaner in use, null when none.
    @JvmField
    var instance: Cleaner? = null

    /**
     * Drops the shared Cleaner without calling its cleanUp.
     */
    @JvmStatic
    fun reset() {
        instance = null
    }
}
