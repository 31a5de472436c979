// Stand-in for the data transport runtime, whose uploads go to a backend server these machines
// lack. The uploader records each call instead.
package transportruntime

import java.util.concurrent.CopyOnWriteArrayList

class TransportRuntime private constructor() {
    @JvmField
    val uploader = Uploader()

    class Uploader {
        @JvmField
        val uploads = CopyOnWriteArrayList<Pair<TransportContext, Int>>()

        fun upload(context: TransportContext, attemptNumber: Int) {
            uploads.add(context to attemptNumber)
        }
    }

    companion object {
        private val instance = TransportRuntime()

        /**
         * No initialize needed, unlike the library.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
