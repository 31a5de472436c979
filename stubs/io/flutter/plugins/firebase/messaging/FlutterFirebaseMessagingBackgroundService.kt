// Stand-in for the Flutter messaging plugin's service, whose executor runs the app's Dart handler
// in a Flutter engine that these machines lack. It keeps each intent it is handed instead.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        @JvmField
        val handled = CopyOnWriteArrayList<Intent>()

        // Releases the waiting thread once the intent is handled.
        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch?) {
            handled.add(intent)
            latch?.countDown()
        }
    }

    companion object {
        @JvmField
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}
