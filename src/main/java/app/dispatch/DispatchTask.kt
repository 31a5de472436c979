/*
 * Runs one of many small jobs, picked by an integer type, on a target and a payload that each case
 * casts to the classes it needs. The class is a Runnable, so an executor, handler or thread can
 * run it without knowing which job it is. Many cases settle a TaskCompletionSource held in
 * payload, with null or a computed value on success and the caught exception on failure, so
 * whoever waits on its task learns the outcome. Other cases pass values to senders, listeners,
 * receivers, futures and thread limiters, or read and write App Check tokens in SharedPreferences.
 * Several cases call private helpers that read the same two fields, so type, target and payload
 * must be chosen together when the task is built.
 */
package app.dispatch

import appcheck.AppCheckManager
import appcheck.AppCheckToken
import appcheck.TokenStorage
import bridge.IntentReceiver
import bridge.Wrapper
import callbacks.Callback
import cleanup.Cleaner
import cleanup.Helper
import components.ProvidableHolder
import components.ResultCollection
import components.TaskSet
import crash.CrashReporter
import crash.CrashSettingsHolder
import enums.Ordinals
import events.Event
import events.Listener
import fetching.Fetcher
import flushing.Flusher
import futures.BaseFuture
import holders.TypefaceHolder
import holders.ValueHolder
import inject.ProvidedResult
import inject.ResultCallback
import jobs.Task
import metadata.TextLimits
import nodes.TaskNode
import nodes.TaskRunnable
import playservices.Availability
import priorities.Priority
import profiling.Handlers
import profiling.ProfileTask
import registry.RegistryHolder
import results.Result
import safetynet.Response
import safetynet.SafetyNetApi
import scheduling.Scheduler
import sending.Sender
import services.ServiceHandle
import threading.Limiter
import threading.SettableResult
import threading.ThreadConfig
import tracking.Tracker
import transportruntime.TransportContext
import transportruntime.TransportRuntime
import values.ValueSource

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.ViewGroup

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiSettings
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.TaskListenerImpl

import io.flutter.plugins.firebase.crashlytics.FlutterError
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import org.json.JSONException
import org.json.JSONObject

class DispatchTask : Runnable {
    /**
     * Selects the branch in run(); each value from 0 to 28 has its own branch, and any other value
     * falls through to the typeface branch.
     */
    @JvmField
    val type: Int
    /**
     * The object the selected job acts on; its expected class depends on type, and a wrong class
     * shows up only as a ClassCastException inside run().
     */
    @JvmField
    val target: Any?
    @JvmField
    val payload: Any?

    constructor(taskType: Int, target: Any?, payload: Any?) {
        // Nothing checks that taskType is in range or that target and payload fit it; a mismatch
        // appears only when run() casts them.
        this.type = taskType
        this.target = target
        this.payload = payload
    }

    /**
     * Builds the Play services availability check, type 13, with the context as target and the
     * completion source as payload.
     */
    constructor(context: Context, holderResult: TaskCompletionSource<*>) {
        this.type = 13
        // Touches the static field so the holder class is initialized.
        playservices.Holder.lock
        this.target = context
        this.payload = holderResult
    }

    // The job to run is selected by type; target and payload carry its inputs.
    override fun run() {
        when (this.type) {
            0 -> {
                val source = this.payload as TaskCompletionSource<Any?>
                val queue = this.target as TaskQueue
                try {
                    // The queue is flushed first, and the shared cache is cleared only if the
                    // flush did not throw; either way the source is settled exactly once.
                    queue.flush()
                    TaskQueue.cache.clear()
                    source.setResult(null)
                    return
                } catch (e: Exception) {
                    source.setException(e)
                    return
                }
            }

            1 -> {
                val id = this.target as String
                val source2 = this.payload as TaskCompletionSource<Any?>
                // Touches the static field so the registry class is initialized.
                RegistryHolder.instances
                try {
                    val handle = ServiceHandle.forName(id)
                    try {
                        // An IllegalStateException from release is swallowed, so a handle that
                        // cannot be released still completes the source with null; an exception
                        // from forName, or any other exception from release, fails it instead.
                        handle.release()
                    } catch (ignored: IllegalStateException) {
                    }
                    source2.setResult(null)
                    return
                } catch (e2: Exception) {
                    source2.setException(e2)
                    return
                }
            }

            2 -> {
                val source3 = this.payload as TaskCompletionSource<Any?>
                val flusher = this.target as Flusher
                try {
                    // Any exception from the flush becomes the source's exception rather than
                    // escaping run().
                    flusher.flush()
                    source3.setResult(null)
                    return
                } catch (e3: Exception) {
                    source3.setException(e3)
                    return
                }
            }

            3 -> {
                val sender = this.target as Sender
                val list = this.payload as ArrayList<Any?>
                // No completion source is involved, so an exception from send propagates to the
                // thread that runs this task.
                sender.send(list)
                return
            }

            4 -> {
                val source4 = this.payload as TaskCompletionSource<Any?>
                val fetcher = this.target as Fetcher
                try {
                    // The source completes with a Result of 0 without any further work.
                    source4.setResult(Result(0))
                    return
                } catch (e4: Exception) {
                    source4.setException(e4)
                    return
                }
            }

            5 -> {
                val intent = this.target as Intent
                val latch = this.payload as CountDownLatch
                // The latch goes along with the intent; this branch does not count it down itself.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                    .executeDartCallbackInBackgroundIsolate(intent, latch)
                return
            }

            6 -> {
                val cleaner = this.target as Cleaner
                // The reset and the completion both happen before cleanUp, so waiters are released
                // first and an exception from cleanUp cannot reach the source.
                Helper.reset()
                (this.payload as TaskCompletionSource<Any?>).setResult(null)
                cleaner.cleanUp()
                return
            }

            7 -> {
                val service = this.target as JobInfoSchedulerService
                val jobParameters: JobParameters = this.payload as JobParameters
                // Passing false to JobService.jobFinished tells the scheduler the job does not
                // need to be rescheduled.
                service.jobFinished(jobParameters, false)
                return
            }

            8 -> {
                (this.target as IntentReceiver).receive(this.payload as Intent)
                return
            }

            9 -> {
                val source6 = this.payload as TaskCompletionSource<Any?>
                val sourceOwner: ValueSource = this.target as ValueSource
                try {
                    // The value returned by compute becomes the task's result, and its exception
                    // becomes the task's failure.
                    source6.setResult(sourceOwner.compute())
                    return
                } catch (e6: Exception) {
                    source6.setException(e6)
                    return
                }
            }

            10 -> {
                val manager = this.target as AppCheckManager
                val TAG = TokenStorage.logger.tag
                val sharedPreferencesProvider = manager.storage.prefs
                val tokenTypeString = (sharedPreferencesProvider.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val tokenString = (sharedPreferencesProvider.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var retrieved: AppCheckToken? = null
                // A token is restored only when both the type and the token string are stored; if
                // either is missing, nothing is parsed and no key is removed.
                if (tokenTypeString != null && tokenString != null) {
                    try {
                        // 1 stands for a default token, 2 for an unknown one.
                        var tokenKind = 2
                        if (tokenTypeString == "DEFAULT_APP_CHECK_TOKEN") {
                            tokenKind = 1
                        } else if (tokenTypeString != "UNKNOWN_APP_CHECK_TOKEN") {
                            throw IllegalArgumentException(
                                "No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType."
                                        + tokenTypeString
                            )
                        }
                        // Ordinals.ordinal turns the kind into a branch index; index 0 parses the
                        // stored string as JSON and index 1 wraps it as a raw token.
                        when (Ordinals.ordinal(tokenKind)) {
                            0 -> retrieved = AppCheckToken.fromJson(tokenString)
                            1 -> retrieved = AppCheckToken.fromRawToken(tokenString)
                            else -> Log.e(TAG, "Reached unreachable section in #retrieveAppCheckToken()")
                        }
                    } catch (e5: IllegalArgumentException) {
                        // An unknown type string, or an IllegalArgumentException thrown while
                        // parsing, lands here; both keys are removed so the bad entry is not read
                        // again on the next restore.
                        Log.e(
                            TAG,
                            "Failed to parse TokenType of stored token  with type [" + tokenTypeString
                                    + "] with exception: " + e5.message
                        )
                        (sharedPreferencesProvider.get() as SharedPreferences)
                            .edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                        retrieved = null
                    }
                }
                // A missing or unreadable token leaves any token already cached on the manager in
                // place.
                if (retrieved != null) {
                    manager.cachedToken = retrieved
                }
                (this.payload as TaskCompletionSource<Any?>).setResult(null)
                return
            }

            11 -> {
                storeToken(
                    this.target as AppCheckManager,
                    this.payload as AppCheckToken?
                )
                return
            }

            12 -> {
                endViewTransition(
                    this.target as ViewGroup,
                    this.payload as transition.Holder
                )
                return
            }

            13 -> {
                // The minimum Play services version is checked together with the context.
                val minVersion = Availability.minVersion
                val availability = playservices.Holder.instance
                val context = this.target as Context
                val status = availability.availabilityStatus(context, minVersion)
                val source = this.payload as TaskCompletionSource<Any?>
                // Only SUCCESS means Play services is available. Every other status fails the
                // source with an IllegalStateException, and its message is picked from the known
                // codes, with "Unknown error." for any other code.
                if (status == ConnectionResult.SUCCESS) {
                    val mapper = Callback(2)
                    val settings = ApiSettings(mapper, Looper.getMainLooper())
                    val api = SafetyNetApi.api
                    // On success the result is a SafetyNet Response built from the context, the
                    // SafetyNet api and settings bound to the main looper.
                    source.setResult(
                        Response(
                            context,
                            null,
                            api,
                            null,
                            settings
                        )
                    )
                } else {
                    val message = if (status == ConnectionResult.SERVICE_MISSING) {
                        "Google Play services is missing on this device."
                    } else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        "The installed version of Google Play services is out of date."
                    } else if (status == ConnectionResult.SERVICE_DISABLED) {
                        "The installed version of Google Play services has been disabled on this device."
                    } else if (status == ConnectionResult.SERVICE_INVALID) {
                        "The version of the Google Play services installed on this device is not authentic."
                    } else if (status == ConnectionResult.SERVICE_UPDATING) {
                        "Google Play services is currently being updated on this device."
                    } else {
                        "Unknown error."
                    }
                    source.setException(IllegalStateException("SafetyNet unavailable; unable to connect to Google Play Services: $message"))
                }
                return
            }

            14 -> {
                val listeners = this.target as TaskListenerImpl
                val listener = this.payload
                // A null listener throws here, before the lock is taken, so neither collection is
                // touched.
                Preconditions.checkNotNull(listener)
                // The map entry, the queue entry and the tracker release happen under one lock, so
                // other holders of the same lock never see the listener in only some of them.
                synchronized(listeners.task.syncObject) {
                    listeners.handlerMap.remove(listener)
                    listeners.listenerQueue.remove(listener)
                    Tracker.collector.release(listener)
                }
                return
            }

            15 -> {
                completeProvide()
                return
            }

            16 -> {
                addToCollection()
                return
            }

            17 -> {
                // Only the entry's key is used, as the listener; its value is ignored.
                val entry = this.target as Map.Entry<*, *>
                (entry.key as Listener).onEvent(this.payload as Event)
                return
            }

            18 -> {
                val config = this.target as ThreadConfig
                // The priority and StrictMode policy are applied to the current thread before the
                // payload runs, and they stay on that thread after this task returns.
                android.os.Process.setThreadPriority(config.priority)
                val policy2 = config.policy
                // A null policy leaves the thread's current StrictMode policy unchanged.
                if (policy2 != null) {
                    StrictMode.setThreadPolicy(policy2)
                }
                (this.payload as Runnable).run()
                return
            }

            19 -> {
                val callable = this.target as Callable<*>
                val deferred: BaseFuture = (this.payload as Wrapper).future as SettableResult
                try {
                    // The callable's result or its exception settles the future, and the exception
                    // is not rethrown from run().
                    deferred.set(callable.call())
                } catch (e8: Exception) {
                    deferred.setException(e8)
                }
                return
            }

            20 -> {
                val runnable = this.payload as Runnable
                val limiter = this.target as Limiter
                val semaphore = limiter.permits
                try {
                    // The finally block returns the permit and starts the next queued job even
                    // when the runnable throws, so a failing job does not take one of the
                    // limiter's permits for good.
                    runnable.run()
                } finally {
                    semaphore.release()
                    limiter.scheduleNext()
                }
                return
            }

            21 -> {
                val taskNode = this.target as TaskNode
                val task2 = this.payload as TaskRunnable
                val action = task2.action
                // The action runs before current is updated and onChange fires; if it throws,
                // neither of those steps happens.
                action.run()
                taskNode.current = task2
                taskNode.onChange.run()
                return
            }

            22 -> {
                markDone(
                    this.target as TaskSet,
                    this.payload as TaskNode
                )
                return
            }

            23 -> {
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Handlers.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) returns 0 to 999, so the install task runs between 5000 and 5999
                // milliseconds after posting.
                val jitter = Random().nextInt(Math.max(1000, 1))
                val installTask = ProfileTask(this.payload as Context, 0)
                handler.postDelayed(installTask, (jitter + 5000).toLong())
                return
            }

            24 -> {
                val newSettings = this.payload as String
                (this.target as CrashSettingsHolder).setFlag(newSettings, false)
                return
            }

            25 -> {
                val reporter = this.target as CrashReporter
                val controller = reporter.controller
                val counters = reporter.counters
                // Both exception counters are written as internal keys before the error is
                // handled.
                controller.putInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions",
                    counters.recordedExceptions.get().toString()
                )
                controller.putInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions",
                    counters.droppedExceptions.get().toString()
                )
                val thread = Thread.currentThread()
                val settingsProvider = controller.settingsProvider
                // Without a settings provider, only a warning is logged and the FlutterError is
                // not passed on.
                if (settingsProvider == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set")
                } else {
                    controller.handleError(settingsProvider, thread, this.payload as FlutterError, true)
                }
                return
            }

            26 -> {
                updateUserId()
                return
            }

            27 -> {
                val rollingAverageStore =
                    this.target as ValueHolder
                val record = this.payload as MutableList<Long>
                // The list is written under the holder's name, so a later write with the same name
                // replaces this one.
                rollingAverageStore.store.writeList(rollingAverageStore.name, record)
                return
            }

            28 -> {
                val scheduler = this.target as Scheduler
                try {
                    val transport = scheduler.transport
                    val priority = Priority.HIGHEST
                    val transportContext = (transport.context as TransportContext).withPriority(priority)
                    // The upload uses the scheduler's transport context raised to HIGHEST
                    // priority.
                    TransportRuntime.getInstance().uploader.upload(transportContext, 1)
                } catch (e12: Exception) {
                }
                (this.payload as CountDownLatch).countDown()
                return
            }

            else -> {
                (this.target as TypefaceHolder).applyTypeface(this.payload as Typeface)
                return
            }
        }
    }

    /**
     * Moves a node from pending to done and reprocesses nodes, all under the set's lock, so other
     * code that locks the set never sees the node half moved.
     */
    private fun markDone(taskSet: TaskSet, taskNode: TaskNode) {
        synchronized(taskSet) {
            // The snapshot is taken before this node is added; for example, with A already done,
            // finishing B processes B first and then A, and B is not processed twice.
            val copy = HashSet(taskSet.doneNodes)
            taskSet.pendingNodes.remove(taskNode)
            taskSet.doneNodes.add(taskNode)
            val current = taskNode.current
            val stateRef = current?.stateRef
            // The keyed entry is dropped unless the node's state is still active.
            if (stateRef == null || !stateRef.state.isActive()) {
                if (current?.key() != null) {
                    taskSet.nodesByKey.remove(current.key())
                }
            }
            taskSet.process(taskNode)
            for (node in copy) {
                taskSet.process(node)
            }
        }
    }

    private fun endViewTransition(viewGroup: ViewGroup, holder: transition.Holder) {
        // Passing null to endViewTransition, then running the holder's info, which happens only
        // after that call returns.
        viewGroup.endViewTransition(null)
        val info = holder.info
        info.run()
    }

    /**
     * Writes the token to the same two preference keys that case 10 reads back.
     */
    private fun storeToken(
        manager: AppCheckManager,
        token: AppCheckToken?
    ) {
        val storage = manager.storage
        if (token is AppCheckToken) {
            val sharedPreferencesProvider = storage.prefs
            val editor = (sharedPreferencesProvider.get() as SharedPreferences).edit()
            var json: String? = null
            try {
                // The token string, receive time and expiry are stored as one JSON object, paired
                // with the DEFAULT type below.
                val jsonObject = JSONObject()
                jsonObject.put("token", token.token)
                jsonObject.put("receivedAt", token.receivedAt)
                jsonObject.put("expiresIn", token.expiresIn)
                json = jsonObject.toString()
            } catch (e: JSONException) {
                Log.e("W1.b", "Could not serialize token: " + e.message)
            }
            editor
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", json)
                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                .apply()
        } else {
            (storage.prefs.get() as SharedPreferences).edit()
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token!!.token)
                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                .apply()
        }
    }

    /**
     * Stores a provided result once and hands it to the waiting callback.
     */
    private fun completeProvide() {
        val holder = this.target as ProvidableHolder
        val result = this.payload as ProvidedResult
        // A second call finds state already set and throws before the lock is taken.
        if (holder.state !== ProvidableHolder.UNSET) {
            throw IllegalStateException("provide() can be called only once.")
        }
        var callbackRef: ResultCallback? = null
        // The callback is taken and cleared, and the state is set, in one locked step, so the
        // callback is detached from the holder exactly when the result is published.
        synchronized(holder) {
            callbackRef = holder.callback
            holder.callback = null
            holder.state = result
        }
        // The callback runs outside the lock; a callback must have been registered by now, or the
        // !! throws after the state is already set.
        callbackRef!!.accept(result)
    }

    /**
     * Under the collection's lock, a result is either held back or converted and appended.
     */
    private fun addToCollection() {
        val collection = this.target as ResultCollection
        val result = this.payload as ProvidedResult
        synchronized(collection) {
            val list = collection.values
            // While values is null the raw result waits in pending; once a list exists, the
            // result's value is appended to it right away.
            if (list == null) {
                collection.pending.add(result)
            } else {
                val v = result.get()
                list.add(v)
            }
        }
    }

    private fun updateUserId() {
        val reporter = this.target as CrashReporter
        val newId = this.payload as String
        val metadata = reporter.controller.metadata
        // The id is capped by TextLimits.truncate with a limit of 1024 before it is compared or
        // stored.
        val newUserId: String? = TextLimits.truncate(1024, newId)
        synchronized(metadata.markedValue) {
            val current = metadata.markedValue.reference
            // An id equal to the stored one returns inside the lock, so no disk task is submitted.
            if (newUserId == current) {
                return
            }
            // The new id is stored with its mark set to true while the lock is held.
            metadata.markedValue.set(newUserId, true)
        }
        // The disk write is submitted after the lock is released, so a slow disk worker never
        // holds up other threads waiting on that lock.
        metadata.executors.diskWorker.submit(Task(metadata, 15))
    }

}
