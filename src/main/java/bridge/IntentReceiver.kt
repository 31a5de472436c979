/*
 * Single-method callback given an Intent; type 8 hands it one.
 */
package bridge

import android.content.Intent

fun interface IntentReceiver {
    fun receive(intent: Intent)
}
