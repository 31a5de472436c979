/*
 * Pairs a token storage with a volatile cache of the last token.
 */
package appcheck

class AppCheckManager(@JvmField val storage: TokenStorage) {
    @Volatile
    @JvmField
    var cachedToken: AppCheckToken? = null
}
