/*
 * Reads the installed Google Play services package and maps it to a ConnectionResult code:
 * missing, disabled, too old or success, tested in that order.
 */
package playservices

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult

class Availability {
    fun availabilityStatus(context: Context, minVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        return when {
            // Only an explicit false counts as disabled; a null applicationInfo goes on to the
            // version check.
            info.applicationInfo?.enabled == false -> ConnectionResult.SERVICE_DISABLED
            info.longVersionCode < minVersion -> ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            else -> ConnectionResult.SUCCESS
        }
    }

    companion object {
        // The Play services version this code needs.
        const val minVersion = 12451000
    }
}
