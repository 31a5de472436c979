// Stand-in for a Firebase Storage task's listener registry; no served package holds it.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class A_2(@JvmField val d: t_2) {
    @JvmField
    val b = ConcurrentLinkedQueue<Any?>()

    // Listener to its handler.
    @JvmField
    val c_2 = HashMap<Any?, Any?>()
}
