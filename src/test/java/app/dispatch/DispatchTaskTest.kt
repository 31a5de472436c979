/*
 * Drives DispatchTask by its integer type against each kind of target and payload under
 * Robolectric, and checks the effects: queue flushes, service handle release, app check token
 * storage, Play services checks, providers and collections, thread setup, futures, the limiter,
 * task nodes, crash keys, profile installation and uploads. Most jobs get a TaskCompletionSource
 * whose task shows success, result or failure; others take a latch, intent, list or plain value.
 * Callbacks append to one shared log, so a single equality check proves both which callbacks ran
 * and in what order.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.widget.FrameLayout
import appcheck.AppCheckManager
import appcheck.AppCheckToken
import appcheck.TokenStorage
import bridge.Wrapper
import cleanup.Helper
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.TaskListenerImpl
import components.ProvidableHolder
import components.ResultCollection
import components.TaskSet
import crash.CrashController
import crash.CrashReporter
import crash.CrashSettingsHolder
import crash.ExceptionCounters
import events.Event
import holders.ValueHolder
import inject.ProvidedResult
import io.flutter.plugins.firebase.crashlytics.FlutterError
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import metadata.MetadataStore
import metadata.UserMetadata
import nodes.NodeState
import nodes.TaskNode
import nodes.TaskRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import priorities.Priority
import registry.RegistryHolder
import safetynet.Response
import scheduling.Scheduler
import services.ServiceHandle
import threading.Limiter
import threading.SettableResult
import threading.ThreadConfig
import tracking.Tracker
import transportruntime.Transport
import transportruntime.TransportContext
import transportruntime.TransportRuntime
import workers.WorkerPool
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * The Robolectric application; token preferences, the package manager and the files directory
     * below all come from it.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test appends what its callbacks did here, and the equality checks compare both content
     * and order.
     */
    private val log = mutableListOf<Any?>()

    /**
     * Builds a job of the given type over target and payload and runs it at once on the calling
     * thread, so its effects can be checked on the next line.
     */
    private fun run(type: Int, target: Any?, payload: Any?) = DispatchTask(type, target, payload).run()

    // Runs a job with a new source and gives back its task.
    private fun runWithSource(type: Int, target: Any?) =
        TaskCompletionSource<Any?>().also { run(type, target, it) }.task

    /**
     * Returns what the block throws, or null if it returns normally, so a test can check a failure
     * and then carry on.
     */
    private fun fails(block: () -> Unit): Throwable? = try { block(); null } catch (e: Throwable) { e }

    @Test
    fun queueAndHandles() {
        val queue = TaskQueue()
        // A shared cache entry that has to survive a failed flush and be cleared by a good one.
        TaskQueue.cache["k"] = "v"
        // The second task throws, so the first flush runs task 1, stops there and leaves task 3 in
        // the queue.
        queue.tasks.addAll(listOf(Runnable { log += 1 }, Runnable { throw IllegalStateException("bad") }, Runnable { log += 3 }))
        // The thrown exception fails the source, carrying its message through.
        assertEquals("bad", runWithSource(0, queue).exception!!.message)
        // After the failed flush, one task has run, the cache still holds v, and one task is still
        // queued.
        assertEquals(listOf(1, "v", 1), log + TaskQueue.cache["k"] + queue.tasks.size)
        // The second flush runs only the task left over, succeeds, and then the shared cache is
        // found empty.
        assertTrue(runWithSource(0, queue).isSuccessful)
        assertEquals(listOf(1, 3), log)
        assertTrue(TaskQueue.cache.isEmpty())

        // Registers itself by name in RegistryHolder, which is how type 1 finds it.
        val handle = ServiceHandle("queueAndHandles")
        // Type 1 looks the handle up by name and releases it.
        assertTrue(runWithSource(1, "queueAndHandles").isSuccessful)
        // Running type 1 again on a handle that is already released still succeeds.
        assertTrue(handle.released && runWithSource(1, "queueAndHandles").isSuccessful)
        // A name with no registered handle fails the source with IllegalStateException.
        assertTrue(runWithSource(1, "missing").exception is IllegalStateException)
        // Release leaves the handle registered under its name.
        assertSame(handle, RegistryHolder.instances["queueAndHandles"])
    }

    @Test
    fun callersCallbacks() {
        // Type 2 calls flush on any Flusher and then completes successfully.
        assertTrue(runWithSource(2, flushing.Flusher { log += "flushed" }).isSuccessful && log == listOf("flushed"))
        // Type 3 hands the payload list to the Sender, whose callback adds e to the log.
        run(3, sending.Sender { log.addAll(it) }, arrayListOf<Any?>("e"))
        // Type 4 completes with a Result whose code is 0.
        assertEquals(0, (runWithSource(4, object : fetching.Fetcher {}).result as results.Result).code)
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Type 5 passes the intent and latch to the shared background executor, which records the
        // intent and counts the latch down.
        run(5, intent, latch)
        assertTrue(latch.count == 0L
                && FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handled.contains(intent))
        // A shared cleaner set beforehand, so the null check below proves type 6 cleared it.
        Helper.instance = cleanup.Cleaner { }
        // Type 6 runs the given cleaner and leaves Helper.instance null.
        assertTrue(runWithSource(6, cleanup.Cleaner { log += "cleaned" }).isSuccessful)
        assertNull(Helper.instance)
        // Type 8 hands the intent to the receiver, which logs it.
        run(8, bridge.IntentReceiver { log += it }, intent)
        // Type 9 completes with the computed value, and fails the source with whatever compute
        // throws.
        assertEquals(42, runWithSource(9, values.ValueSource { 42 }).result)
        assertTrue(runWithSource(9, values.ValueSource { throw IllegalStateException() }).exception is IllegalStateException)
        // Only callbacks that append to the log show here, in the order their jobs ran.
        assertEquals(listOf("flushed", "e", "cleaned", intent), log)
    }

    @Test
    fun finishesJobWithoutReschedule() {
        // A service created by Robolectric, so its shadow can record whether the job finished.
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        val params = JobParameters(null, "ns", 1, null, null, null, 0, false, false, false, null, null, null)
        // Type 7 finishes the job on the service.
        run(7, service, params)
        // The job counts as finished, and no reschedule was asked for.
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    /**
     * Each key has its own preferences file, so a new manager on the same key sees what an earlier
     * one stored.
     */
    private fun manager(key: String) = AppCheckManager(TokenStorage(context, key))

    /**
     * Type 10 loads whatever is stored into cachedToken; in every case below the source completes
     * with null.
     */
    private fun load(manager: AppCheckManager) = assertNull(runWithSource(10, manager).result)

    @Test
    fun storesAndLoadsToken() {
        // Type 11 stores the token in the preferences for key store.
        run(11, manager("store"), AppCheckToken("abc", 1000, 60000))
        // A fresh manager on the same key loads it back, so the token was persisted, not just held
        // in memory.
        val loaded = manager("store").also { load(it) }.cachedToken!!
        assertEquals(listOf<Any>("abc", 1000L, 60000L), listOf(loaded.token, loaded.receivedAt, loaded.expiresIn))

        val raw = manager("raw")
        // JWT claims with iat 100 and exp 160 in seconds, base64url encoded without padding,
        // placed between a dummy header and signature.
        val claims = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"iat":100,"exp":160}""".toByteArray())
        val prefs = raw.storage.prefs.get() as android.content.SharedPreferences
        // A token stored in raw form and marked with the unknown token type.
        prefs.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
            .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", "h.$claims.s").commit()
        load(raw)
        // Seconds become milliseconds: receivedAt is 100 times 1000 = 100000, and expiresIn is
        // (160 - 100) times 1000 = 60000.
        assertEquals(listOf(100000L, 60000L), listOf(raw.cachedToken!!.receivedAt, raw.cachedToken!!.expiresIn))

        // An unrecognised token type is stored next, to see how type 10 treats it.
        prefs.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "OTHER").commit()
        val cached = raw.cachedToken
        load(raw)
        // Loading with that type leaves no preferences at all.
        assertTrue(prefs.all.isEmpty())
        // The token cached earlier is kept, not replaced.
        assertSame(cached, raw.cachedToken)

        val empty = manager("empty")
        // With nothing stored, loading still succeeds and cachedToken stays null.
        load(empty)
        assertNull(empty.cachedToken)
    }

    /**
     * Installs a Play services package in Robolectric's package manager with the given version and
     * enabled flag, so the next check sees it.
     */
    private fun installPlayServices(version: Long, enabled: Boolean) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; this.enabled = enabled }
        })

    /**
     * Uses the job's context constructor and runs it with a new source.
     */
    private fun playServicesCheck() = TaskCompletionSource<Any?>().also { DispatchTask(context, it).run() }.task

    @Test
    fun checksPlayServices() {
        // Each failed check fails the source with an IllegalStateException whose message ends with
        // the cause.
        fun failure() = (playServicesCheck().exception as IllegalStateException).message!!
        // No package is installed yet, so the service counts as missing.
        assertTrue(failure().endsWith("Google Play services is missing on this device."))
        installPlayServices(1, true)
        // Version 1 is below the required minimum.
        assertTrue(failure().endsWith("is out of date."))
        installPlayServices(99999999, false)
        // The version is high enough, but the package is disabled.
        assertTrue(failure().endsWith("has been disabled on this device."))
        installPlayServices(99999999, true)
        // A passing check completes with a SafetyNet Response built on this context.
        assertSame(context, (playServicesCheck().result as Response).context)
    }

    @Test
    fun providesCollectsAndDelivers() {
        // The callback logs the provided value, so the final log check shows when it was called.
        val holder = ProvidableHolder { log += it.get() }
        val result = ProvidedResult { "value" }
        // Type 15 stores the result as the holder's state and calls its callback.
        run(15, holder, result)
        assertSame(result, holder.state)
        // Providing to the same holder a second time throws with this message.
        assertEquals("provide() can be called only once.", fails { run(15, holder, result) }!!.message)

        val collection = ResultCollection()
        // While values is still null, type 16 puts the result in pending.
        run(16, collection, result)
        assertEquals(setOf(result), collection.pending)
        collection.values = mutableSetOf()
        // Once values exists, type 16 adds the result's value, not the result itself.
        run(16, collection, result)
        assertEquals(setOf("value"), collection.values)

        val event = Event("payload")
        // Type 17 delivers the event to the listener that is the map entry's key; the entry's
        // value plays no part.
        run(17, mapOf(events.Listener { log += it } to 1).entries.first(), event)
        // value came from the holder's callback and the event from the listener.
        assertEquals(listOf("value", event), log)
    }

    @Test
    fun threadsFuturesAndLimiter() {
        // A policy that differs from the default, so the check proves it was applied.
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        // Type 18 sets thread priority 10 and the policy on the running thread before the runnable
        // reads them back.
        run(18, ThreadConfig(10, policy), Runnable {
            log += Process.getThreadPriority(Process.myTid())
            log += StrictMode.getThreadPolicy().toString()
        })
        assertEquals(listOf(10, policy.toString()), log)

        val future = SettableResult()
        // Type 19 completes the wrapped future with the callable's result.
        run(19, java.util.concurrent.Callable { "called" }, Wrapper(future))
        assertEquals("called", future.get())
        val failed = SettableResult()
        // A callable that throws completes the future exceptionally, so get throws
        // ExecutionException.
        run(19, java.util.concurrent.Callable { throw IllegalStateException() }, Wrapper(failed))
        assertTrue(fails { failed.get() } is ExecutionException)

        val started = ArrayDeque<Runnable>()
        // The executor only records each runnable, so the test starts them by hand; one permit
        // lets one run at a time.
        val limiter = Limiter({ started.add(it) }, 1)
        limiter.execute { throw IllegalStateException() }
        limiter.execute { log += "b" }
        limiter.execute { log += "c" }
        // Only the first runnable is started; the other two wait in the limiter's queue.
        assertEquals(1, started.size)
        // The first runnable throws, yet the loop below shows its permit came back and the next
        // one was started.
        assertTrue(fails { started.removeFirst().run() } is IllegalStateException)
        // Each run hands off to the next queued runnable until none are left.
        while (started.isNotEmpty()) started.removeFirst().run()
        assertEquals(listOf("b", "c"), log.drop(2))
        // Once the queue drains, the single permit is free again.
        assertEquals(1, limiter.permits.availablePermits())
    }

    @Test
    fun runsNodeTasks() {
        val node = TaskNode { log += "changed" }
        val task = TaskRunnable({ log += "ran" }, null, null)
        // Type 21 makes the task the node's current one, runs it, and then calls the node's
        // onChange.
        run(21, node, task)
        assertSame(task, node.current)
        // A task that throws escapes the job, leaves current as it was and skips onChange, as the
        // next two checks show.
        assertTrue(fails { run(21, node, TaskRunnable({ throw IllegalStateException() }, null, null)) } != null)
        assertSame(task, node.current)
        assertEquals(listOf("ran", "changed"), log)
    }

    @Test
    fun marksNodesDone() {
        // One pass for each state, so the keyed entry check covers both outcomes.
        for (state in NodeState.values()) {
            val set = TaskSet()
            val old = TaskNode { log += "old" }
            val node = TaskNode { log += "node" }.apply { this.state = state }
            // The current task points back to the node and carries the key that type 22 looks up.
            node.current = TaskRunnable({}, node, "key")
            set.doneNodes += old
            set.pendingNodes += node
            set.nodesByKey["key"] = node
            // Type 22 moves the node from pending to done, and keeps its keyed entry only while
            // its state is ACTIVE.
            run(22, set, node)
            assertEquals(setOf(old, node), set.doneNodes)
            assertTrue(set.pendingNodes.isEmpty())
            assertEquals(state.isActive(), set.nodesByKey.containsKey("key"))
        }
        // Each pass notifies the node before the node that was already done.
        assertEquals(listOf("node", "old", "node", "old"), log)
    }

    @Test
    fun crashReporting() {
        val settings = CrashSettingsHolder()
        // Type 24 sets the named flag to false.
        run(24, settings, "collect")
        assertEquals(false, settings.flags["collect"])

        val dir = File(context.filesDir, "crash").apply { mkdirs() }
        val pool = WorkerPool()
        val controller = CrashController(UserMetadata(MetadataStore(dir), pool))
        val counters = ExceptionCounters().apply { recordedExceptions.set(3); droppedExceptions.set(1) }
        val reporter = CrashReporter(controller, counters)
        val error = FlutterError("boom")
        // With no settings provider on the controller yet, type 25 records nothing.
        run(25, reporter, error)
        assertTrue(controller.reports.isEmpty())
        controller.settingsProvider = settings
        // With a provider set, the same run records exactly one report for the error.
        run(25, reporter, error)
        val report = controller.reports.single()
        assertSame(error, report.error)
        // The counters' values reach the report's key snapshot as strings: 3 recorded and 1
        // dropped.
        assertEquals(listOf("3", "1"), listOf("recorded", "dropped").map { report.keys["com.crashlytics.on-demand.$it-exceptions"] })

        val user = File(dir, "user")
        // Type 26 sets the user id; the 1100 characters are cut to 1024 and the file is written on
        // the disk worker.
        run(26, reporter, "u".repeat(1100))
        // Queuing an empty task and waiting on it lets the earlier write finish first.
        pool.diskWorker.submit {}.get()
        assertEquals(1024, user.readText().length)
        user.delete()
        // Cut to 1024 characters, this id equals the one already set, and no file is written for
        // it.
        run(26, reporter, "u".repeat(1050))
        pool.diskWorker.submit {}.get()
        assertFalse(user.exists())

        // Type 27 writes the list through the holder's store under its name, one value a line.
        run(27, ValueHolder(MetadataStore(dir), "averages"), mutableListOf(5L, 7L))
        assertEquals("5\n7\n", File(dir, "averages").readText())
    }

    @Test
    fun viewsListenersProfileUploadTypeface() {
        // Type 12 runs the holder's info for this view; the final log check shows that it ran.
        run(12, FrameLayout(context), transition.Holder { log += "info" })

        // A listener registered in the queue, the handler map and the tracker, so the check below
        // can see type 14 remove it from all three.
        val registry = TaskListenerImpl(StorageTask())
        val listener = Any()
        registry.listenerQueue += listener
        registry.handlerMap[listener] = "handler"
        Tracker.collector.tracked += listener
        run(14, registry, listener)
        assertFalse(listener in registry.listenerQueue || listener in registry.handlerMap
                || listener in Tracker.collector.tracked)

        // Gives the application an existing source file before profile installation runs.
        context.applicationInfo.sourceDir = File.createTempFile("app", ".apk").path
        // Type 23 has no target; the context comes as its payload.
        run(23, null, context)
        val main = shadowOf(Looper.getMainLooper())
        // After 4999 ms of main looper time nothing has been written; one more second, 5999 ms in
        // all, makes the marker file appear.
        main.idleFor(Duration.ofMillis(4999))
        assertFalse(File(context.filesDir, "profileInstalled").exists())
        main.idleFor(Duration.ofMillis(1000))
        assertTrue(File(context.filesDir, "profileInstalled").exists())

        // The shared uploader's record, cleared so that only this test's uploads count.
        val uploads = TransportRuntime.getInstance().uploader.uploads.apply { clear() }
        val latch = CountDownLatch(2)
        // A context with DEFAULT priority is uploaded as HIGHEST with attempt 1; a null context
        // uploads nothing, yet both runs count the latch down.
        run(28, Scheduler(Transport(TransportContext("cct", Priority.DEFAULT))), latch)
        run(28, Scheduler(Transport(null)), latch)
        assertEquals(0L, latch.count)
        assertEquals(listOf(Priority.HIGHEST to 1), uploads.map { it.first.priority to it.second })

        // Type 99 applies the typeface to the holder, which logs it.
        run(99, holders.TypefaceHolder { log += it }, Typeface.DEFAULT)
        // info from type 12 and the typeface are the only entries this test logs.
        assertEquals(listOf("info", Typeface.DEFAULT), log)
    }
}
