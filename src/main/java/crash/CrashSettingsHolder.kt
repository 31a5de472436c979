/*
 * Settings provider holding named boolean flags in a concurrent map; setting a name again replaces
 * its value.
 */
package crash

import settings.SettingsProvider
import java.util.concurrent.ConcurrentHashMap

class CrashSettingsHolder : SettingsProvider {
    @JvmField
    val flags = ConcurrentHashMap<String, Boolean>()

    fun setFlag(name: String, value: Boolean) {
        flags[name] = value
    }
}
