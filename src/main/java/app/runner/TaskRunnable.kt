/*
 * Packs many small deferred actions into one Runnable. The kind value picks a branch in run, and
 * target is cast to the object that branch needs, so the two must match. Most branches forward a
 * single call to the target. A few carry their own logic: chaining a sorted index lookup to
 * dispatchers, counting down under a lock, loading emoji font metadata for a callback, and
 * draining a queue one runnable per executor pass.
 */
package app.runner

import android.graphics.Typeface
import android.os.Trace
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import androidx.media3.ui.PlayerView
import app.audio.VodSession
import app.dispatch2.ActionDispatcher
import app.emoji.FontRequestMetadataLoader
import app.emoji.MetadataListReader
import app.emoji.MetadataRepo
import app.smb.SessionHandle
import appcheck.RefreshScheduler
import callbacks.CompletionListener
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.firestore.remote.Datastore
import com.google.firebase.firestore.remote.RemoteStore
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.firestore.util.Function
import datatransport.WorkInitializer
import datatransport.WorkInitializerSection
import grpc.ScheduledHandleOwner
import grpc.g3_2
import grpc.l4_2
import grpc.n4_2
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import javazoom.jl.decoder.SampleBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import mediacodec.AsynchronousMediaCodecCallback
import typeface.TypefaceCompat
import z8.h0_2

/**
 * Each branch casts target to the type its kind needs, so a mismatched pair fails with
 * ClassCastException only when run executes; tag is accepted and ignored.
 */
class TaskRunnable(val kind: Int, val target: Any?, @Suppress("UNUSED_PARAMETER") tag: Any?) : Runnable {

    /**
     * Takes target before kind and passes no tag; kind 19 uses this form to resubmit itself.
     */
    constructor(target: Any?, kind: Int) : this(kind, target, null)

    /**
     * Under the lock, and only while shutDown is false, decrements pendingFlushCount. Above zero it
     * returns, below zero it stores a new IllegalStateException in internalException, and at exactly
     * zero it calls flushInternal(); for example, a count of 2 needs two runs before it fires.
     */
    private fun countDown() {
        val callback = target as AsynchronousMediaCodecCallback
        synchronized(callback.lock) {
            if (!callback.shutDown) {
                val pending = --callback.pendingFlushCount
                if (pending > 0L) {
                    return
                }
                if (pending < 0L) {
                    val illegalStateException = IllegalStateException()
                    synchronized(callback.lock) {
                        callback.internalException = illegalStateException
                    }
                    return
                }
                callback.flushInternal()
                return
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val scheduler = target as RefreshScheduler
                val source = scheduler.source
                // The continuation with dispatcher 10 runs on source.executor only after allSorted
                // succeeds; the task onSuccessTask returns fails if either step fails, so both
                // failures reach dispatcher 11 on mainExecutor.
                source.index
                    .allSorted()
                    .onSuccessTask(
                        source.executor,
                        ActionDispatcher(source, 10),
                    )
                    .addOnFailureListener(
                        scheduler.mainExecutor,
                        ActionDispatcher(scheduler, 11),
                    )
            }
            1 -> {
                for (handle in target as List<*>) {
                    (handle as SessionHandle).close()
                }
            }
            2 -> {
                (target as o1.e_2).e()
            }
            3 -> {
                val listeners = target as h1.r_2
                // Acts only on the thread held in listeners.a; from any other thread this branch
                // does nothing.
                if (Thread.currentThread() == listeners.a) {
                    listeners.f(-1, n1.k_2(16))
                }
            }
            4 -> {
                val tracker = target as app.audiosink.SilenceTracker
                // onSilenceSkipped() runs only once the skipped duration reaches 300000 us, so 299999
                // does nothing; resetting it to 0 restarts the count.
                if (tracker.accumulatedSkippedSilenceDurationUs >= 300000L) {
                    tracker.listener.onSilenceSkipped()
                    tracker.accumulatedSkippedSilenceDurationUs = 0L
                }
            }
            5 -> {
                VodSession.autoResumeIfPaused(
                    target as VodSession,
                    "isPlayingChanged",
                )
            }
            6 -> {
                (target as MethodChannel.Result).notImplemented()
            }
            7 -> {
                // CopyOnWriteArraySet iterates a snapshot, so listeners added or removed during
                // invoke don't affect this pass.
                for (listener in (target as app.jobs.RecordingSupport).listeners) {
                    listener.invoke()
                }
            }
            8 -> {
                (target as q3.f_2).d(false)
            }
            9 -> {
                (target as q3.u_2).s()
            }
            10 -> {
                (target as PlayerView).invalidate()
            }
            11 -> {
                (target as EventChannel.EventSink).success(null)
            }
            12 -> {
                // Loads the emoji font and hands the resulting metadata to the loader callback.
                val metadataLoader = target as FontRequestMetadataLoader
                // Skips the whole load when mCallback is null, checked under the same lock mLock used when
                // results are delivered.
                synchronized(metadataLoader.mLock) {
                    if (metadataLoader.mCallback == null) {
                        return
                    }
                }
                try {
                    val fontsResult = metadataLoader.retrieveFontInfo()
                    val resultCode = fontsResult.resultCode
                    if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(metadataLoader.mLock) {}
                    }
                    // Any nonzero code becomes a RuntimeException that the catch below routes to
                    // onFailed.
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    // Every beginSection is paired with endSection in a finally, so trace sections
                    // stay balanced when typeface creation or file opening throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val metadataRepo = try {
                        Trace.beginSection(h0_2.e("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            TypefaceCompat.sTypefaceCompatImpl.createFromFontInfo(metadataLoader.mContext, arrayOf(fontsResult), 0)
                        } finally {
                            Trace.endSection()
                        }

                        val buffer = TypefaceCompatUtil.mmap(metadataLoader.mContext, null, fontsResult.uri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            MetadataRepo(typeface, MetadataListReader.read(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // mCallback is reread under lock mLock, since it may change during the load; cleanUp() runs
                    // after success and after failure alike.
                    synchronized(metadataLoader.mLock) {
                        val loaderCallback = metadataLoader.mCallback
                        loaderCallback?.onLoaded(metadataRepo)
                    }
                    metadataLoader.cleanUp()
                } catch (throwable: Throwable) {
                    synchronized(metadataLoader.mLock) {
                        val loaderCallback = metadataLoader.mCallback
                        loaderCallback?.onFailed(throwable)
                    }
                    metadataLoader.cleanUp()
                }
            }
            13 -> {
                (target as a2.TaskTarget).h()
            }
            14 -> {
                target as SampleBuffer
            }
            15 -> {
                countDown()
            }
            16 -> {
                val owner = target as w0.l_2
                owner.a(null)
            }
            17 -> {
                val initializer = target as WorkInitializer
                val guard = initializer.guard as SynchronizationGuard
                val task = WorkInitializerSection(initializer, 0)
                (guard as SQLiteEventStore).runCriticalSection(task)
            }
            18 -> {
                (target as Map.Entry<*, *>).key
                throw ClassCastException()
            }
            19 -> {
                val queue = target as DartMessenger.SerialTaskQueue
                val executor: Executor = queue.executor
                val pending: ConcurrentLinkedQueue<*> = queue.queue
                val running: AtomicBoolean = queue.isRunning
                // compareAndSet lets only one pass run at a time; a losing pass does nothing, and
                // the winner's finally reschedules while work remains.
                if (running.compareAndSet(false, true)) {
                    try {
                        val runnable = pending.poll() as Runnable?
                        runnable?.run()
                    } finally {
                        // Clearing the flag in finally keeps the queue usable after a runnable
                        // throws; with one item per pass, three queued items take three executor
                        // passes.
                        running.set(false)
                        if (!pending.isEmpty()) {
                            executor.execute(TaskRunnable(queue, 19))
                        }
                    }
                }
            }
            20 -> {
                val owner = target as ScheduledHandleOwner
                val handle = owner.handle
                // handle.cancel() runs only when a handle exists and its runnable has neither isCancelled
                // nor hasStarted set; owner.c is cleared either way.
                if (handle != null) {
                    val runnable = handle.runnable
                    if (!runnable.isCancelled && !runnable.hasStarted) {
                        handle.cancel()
                    }
                }
                owner.c = null
            }
            21 -> {
                (target as g3_2).e()
            }
            22 -> {
                val inner = (target as n4_2).b
                inner.e.a(l4_2(inner, 0))
            }
            else -> {
                val runner = target as TransactionRunner
                val remoteStore = runner.remoteStore as RemoteStore
                val transaction = Transaction(remoteStore.datastore as Datastore)
                (runner.updateFunction as Function).apply(transaction)
                    .addOnCompleteListener(
                        (runner.asyncQueue as AsyncQueue).executor,
                        CompletionListener(27, runner, transaction),
                    )
            }
        }
    }
}
