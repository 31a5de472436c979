/*
 * Makes a Handler on the looper whose messages bypass sync barriers.
 */
package profiling

import android.os.Handler
import android.os.Looper

object Handlers {
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
