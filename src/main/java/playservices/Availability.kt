package playservices

import android.content.Context
import android.content.pm.PackageManager

class Availability {
    // 0 available, 1 missing, 2 out of date, 3 disabled.
    fun availabilityStatus(context: Context, minVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return when {
            info.applicationInfo?.enabled == false -> 3
            info.longVersionCode < minVersion -> 2
            else -> 0
        }
    }

    companion object {
        // The Play services version this code needs.
        const val minVersion = 12451000
    }
}
