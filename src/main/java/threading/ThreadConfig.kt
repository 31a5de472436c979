/*
 * Thread priority and optional StrictMode policy that type 18 applies before running.
 */
package threading

import android.os.StrictMode

class ThreadConfig(@JvmField val priority: Int, @JvmField val policy: StrictMode.ThreadPolicy?)
