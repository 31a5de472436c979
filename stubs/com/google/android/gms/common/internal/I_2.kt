// Stand-in for a Play services not-null check; no served package holds it.
package com.google.android.gms.common.internal

object I_2 {
    @JvmStatic
    fun g(obj: Any?): Any = obj ?: throw NullPointerException("null reference")
}
