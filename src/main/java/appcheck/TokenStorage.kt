package appcheck

import android.content.Context
import inject.ProvidedResult

/**
 * Each persistence key gets its own preferences file, so different keys keep separate tokens.
 */
class TokenStorage(context: Context, persistenceKey: String) {
    // Gives the SharedPreferences that hold the token for this key.
    @JvmField
    val prefs = ProvidedResult { context.getSharedPreferences("appcheck.$persistenceKey", Context.MODE_PRIVATE) }

    class Logger(@JvmField val tag: String)

    companion object {
        @JvmField
        val logger = Logger("AppCheck")
    }
}
