/*
 * Keeps the first max characters, null stays null: abcd with 3 gives abc.
 */
package metadata

object TextLimits {
    @JvmStatic
    fun truncate(max: Int, value: String?): String? = value?.take(max)
}
