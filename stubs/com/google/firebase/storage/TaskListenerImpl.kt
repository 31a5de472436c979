// Stand-in for a Firebase Storage task's listener registry; no served package holds it.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class TaskListenerImpl(@JvmField val task: StorageTask) {
    @JvmField
    val listenerQueue = ConcurrentLinkedQueue<Any?>()

    // Listener to its handler.
    @JvmField
    val handlerMap = HashMap<Any?, Any?>()
}
