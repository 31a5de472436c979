package profiling

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

// Type 0, the only one used, installs the app's baseline profile.
class ProfileTask(@JvmField val context: Context, @JvmField val type: Int) : Runnable {
    /**
     * Runs writeProfile on whatever thread calls run.
     */
    override fun run() {
        ProfileInstaller.writeProfile(context)
    }
}
