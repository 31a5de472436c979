/*
 * Thread-safe counts of recorded and dropped exceptions, updated and read atomically.
 */
package crash

import java.util.concurrent.atomic.AtomicInteger

class ExceptionCounters {
    @JvmField
    val recordedExceptions = AtomicInteger()

    @JvmField
    val droppedExceptions = AtomicInteger()
}
