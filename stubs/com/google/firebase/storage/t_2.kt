// Stand-in for a Firebase Storage task; no served package holds it.
package com.google.firebase.storage

class t_2 {
    // The lock that the task's listener registry syncs on.
    @JvmField
    val a = Any()
}
