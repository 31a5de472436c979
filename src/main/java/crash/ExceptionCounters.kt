package crash

import java.util.concurrent.atomic.AtomicInteger

class ExceptionCounters {
    // Recorded on-demand exceptions.
    @JvmField
    val b = AtomicInteger()

    // Dropped on-demand exceptions.
    @JvmField
    val c_2 = AtomicInteger()
}
