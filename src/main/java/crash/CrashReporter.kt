/*
 * Pairs a controller with counters that type 25 writes into report keys.
 */
package crash

class CrashReporter(@JvmField val controller: CrashController, @JvmField val counters: ExceptionCounters)
