// Stand-in for the settings a Play services client is built with: play-services-base's
// GoogleApi.Settings has no public constructor for a mapper and a looper.
package com.google.android.gms.common.api

import android.os.Looper
import callbacks.Callback

class ApiSettings(@JvmField val mapper: Callback, @JvmField val looper: Looper)
