/*
 * Collects crash reports: internal keys gather in a concurrent map, and each handled error becomes
 * a report with its thread name, on-demand flag and a copy of those keys. The reports list is
 * copy-on-write, so it can be read while errors are added.
 */
package crash

import metadata.UserMetadata
import settings.SettingsProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CrashController(@JvmField val metadata: UserMetadata) {
    @JvmField
    val internalKeys = ConcurrentHashMap<String, String>()

    /**
     * Type 25 records no report while this is null.
     */
    @JvmField
    var settingsProvider: SettingsProvider? = null

    @JvmField
    val reports = CopyOnWriteArrayList<Report>()

    // The keys are copied, so a report keeps them as they were when it was made.
    class Report(
        @JvmField val error: Throwable,
        @JvmField val threadName: String,
        @JvmField val onDemand: Boolean,
        @JvmField val keys: Map<String, String>
    )

    fun putInternalKey(key: String, value: String) {
        internalKeys[key] = value
    }

    fun handleError(settings: SettingsProvider, thread: Thread, error: Throwable, onDemand: Boolean) {
        reports.add(Report(error, thread.name, onDemand, HashMap(internalKeys)))
    }
}
