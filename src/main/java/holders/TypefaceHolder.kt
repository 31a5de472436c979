/*
 * Single-method callback given a Typeface; type 99 hands it one.
 */
package holders

import android.graphics.Typeface

fun interface TypefaceHolder {
    fun applyTypeface(typeface: Typeface)
}
