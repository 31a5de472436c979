/*
 * Stores an app check token with one manager, then loads it through a second manager on the same
 * key, showing the token outlives the manager that wrote it. It then computes five squares on a
 * four-thread pool through a limiter with two permits, each type 19 job completing its own
 * SettableResult.
 */
package app.dispatch

import appcheck.AppCheckManager
import appcheck.AppCheckToken
import appcheck.TokenStorage
import bridge.Wrapper
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import threading.Limiter
import threading.SettableResult
import java.util.concurrent.Callable
import java.util.concurrent.Executors

// A caller's part: runs a few jobs through DispatchTask and prints what came back.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val token = AppCheckToken("example-token", System.currentTimeMillis(), 3_600_000)
        DispatchTask(11, AppCheckManager(TokenStorage(context, "example")), token).run()
        val manager = AppCheckManager(TokenStorage(context, "example"))
        // Type 10 fills cachedToken from what the first manager stored.
        DispatchTask(10, manager, TaskCompletionSource<Any?>()).run()
        println("Token loaded by a new manager: ${manager.cachedToken?.token}")

        val pool = Executors.newFixedThreadPool(4)
        val limiter = Limiter(pool, 2)
        val squares = (1..5).map { n ->
            SettableResult().also { limiter.execute(DispatchTask(19, Callable { n * n }, Wrapper(it))) }
        }
        // get blocks until each job is done, and the results keep input order: 1, 4, 9, 16, 25.
        println("Squares, at most two at a time: ${squares.map { it.get() }}")
        pool.shutdown()
    }
}
