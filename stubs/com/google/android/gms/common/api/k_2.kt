// Stand-in for the settings a Play services client is built with; no served package holds it.
package com.google.android.gms.common.api

import android.os.Looper
import callbacks.Callback

class k_2(@JvmField val mapper: Callback, @JvmField val looper: Looper)
