package safetynet

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.api.ApiSettings

// The SafetyNet client that type 13 hands back.
class Response(
    @JvmField val context: Context,
    activity: Activity?,
    @JvmField val api: SafetyNetApi,
    options: Any?,
    @JvmField val settings: ApiSettings
)
