package enums

/**
 * Example: kind 2 gives ordinal 1, and kind 0 gives -1.
 */
object Ordinals {
    // Token kinds count from 1 (default, unknown); their ordinals count from 0.
    @JvmStatic
    fun ordinal(kind: Int): Int = kind - 1
}
