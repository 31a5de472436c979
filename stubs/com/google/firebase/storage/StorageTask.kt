// Stand-in for a Firebase Storage task; no served package holds it.
package com.google.firebase.storage

class StorageTask {
    // The lock that the task's listener registry syncs on.
    @JvmField
    val syncObject = Any()
}
