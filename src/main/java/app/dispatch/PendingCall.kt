/*
 * Runs one of many deferred jobs on whichever thread executes this Runnable, choosing the job by
 * kind and casting the three captured values to the types that job expects. The jobs cover
 * Firestore target allocation, local mutation writes, document reads and writes, batch commits and
 * pipeline streaming, as well as command channels for live and on-demand players and a session
 * handler. The rest are analytics format events, audio track release, Crashlytics and
 * callable-function bridges, a broadcast handler, emoji font loading and surface synchronization.
 * Many branches block on Tasks.await and report through a sink, callback or TaskCompletionSource
 * rather than returning a value. Each kind reads first, second and third in its own order, so a
 * caller must fill them in that order or run fails with ClassCastException.
 */
package app.dispatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.View
import android.window.SurfaceSyncGroup
import androidx.emoji2.text.EmojiCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.PlayerView
import app.audio.LiveMediaManager
import app.audio.LiveSession
import app.audio.PlaybackAction
import app.audio.PlaybackProfile
import app.audio.SessionAction
import app.audio.SurfaceRole
import app.audio.VodPlayerManager
import app.audio.VodSession
import app.audiosink.AudioSinkCore
import app.authlookup.AuthLookup
import app.authtoken.IdTokenResult
import app.cachecore.ClientProvider
import app.cacheindex.CacheIndexManager
import app.callable.FunctionsCallOptions
import app.callable.FunctionsResult
import app.callopts.CallableOptions
import app.common.TimelineData
import app.convert.Conversions
import app.crash.CrashlyticsCore
import app.crashlytics.CrashlyticsHost
import app.dispatch2.AuthAppRef
import app.dispatch2.DocumentResultSink
import app.dispatch2.ResultSink
import app.dispatch2.VoidResultSink
import app.dispatch2.VoidTaskSink
import app.emoji.DefaultEmojiConfig
import app.emoji.EmojiInitTask
import app.emoji.FontMetadataLoader
import app.emoji.LoadCallbackBridge
import app.errors.ErrorReporter
import app.events.ListenerHolder
import app.firestore.DocumentSnapshotHandle
import app.firestore.FieldPathKey
import app.firestore.FirestoreErrorCode
import app.firestore.FirestoreException
import app.firestore.PersistentCacheSettings
import app.firestore.SetOptionsValue
import app.firestorecore.ClientTask
import app.firestorecore.FirestoreClient
import app.firestorecore.ListenerRegistration
import app.firestorecore.WatchTarget
import app.firestoreutil.ArgumentUtils
import app.firestoreutil.AsyncQueueRef
import app.firestoreutil.CompletionForwarder
import app.functions.FunctionsRegistry
import app.headers.HeaderMaps
import app.https.FunctionsCallable
import app.jobs.RecordingJobs
import app.jobs.RecordingSupport
import app.marshal.ProtoMarshaller
import app.mutation.DeleteMutation
import app.mutation.Mutation
import app.mutation.PatchMutation
import app.mutation.WritePrecondition
import app.pipeline.PipelineRequest
import app.player.PlayerComponentListener
import app.player.PlayerQueueUpdate
import app.player.QueueTracker
import app.post.PostedCall
import app.proto.ExecutePipelineRequest
import app.proto.ExecutePipelineResponse
import app.proto.Support
import app.remote.Datastore
import app.remote.PipelineStreamObserver
import app.runner.TaskRunnable
import app.smb.SessionResultPoster
import app.smb.SmbMediaHandler
import app.source.SourceListener
import app.source.SourceRef
import app.source.TimelineUpdate
import app.storage.FirestoreHost
import app.storage.FirestoreRegistry
import app.storage.FirestoreUpdateRequest
import app.storage.PersistenceCacheIndexRequest
import app.storage.WriteOperation
import app.surface.SurfaceHolderHost
import app.tracks.QueuedCallback
import app.tracks.QueuedSupplier
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.emulators.EmulatedServiceSettings
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.WriteBatch
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.grpc.MethodDescriptor
import java.net.URL
import java.util.AbstractMap
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A deferred call whose work is chosen by [kind]; [first], [second] and [third] are the values it captured.
 */
class PendingCall(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Dispatches on kind. Values 11 and 16 to 27 delegate to private methods that read the same
     * three fields, and any kind outside 0 to 27 falls through to the local mutation write at the
     * end. Nothing is returned; every branch reports through the objects it captured.
     */
    override fun run() {
        when (kind) {
            0 -> (first as TargetStore).also { localStore ->
                val allocation = second as TargetAllocation
                val watchTarget = third as WatchTarget
                // The generator hands out its current id and advances by two. With nextId 4, this
                // target gets 4 and the next caller gets 6, so every id issued here keeps the
                // parity of the starting value.
                val generator = localStore.targetIdGenerator
                val targetId = generator.nextId
                generator.nextId = targetId + 2
                allocation.targetId = targetId
                // The allocation receives the id first and then the TargetData carrying that same
                // id, the persistence layer's current sequence number and the LISTEN purpose.
                val targetData = TargetData(
                    watchTarget,
                    targetId,
                    localStore.persistence.referenceDelegate().currentSequenceNumber(),
                    QueryPurpose.LISTEN
                )
                allocation.targetData = targetData
                // Writing to the target cache comes last, after the allocation already references
                // the new data.
                localStore.targetCache.addTargetData(targetData)
            }
            1 -> (first as SourceRef).also { sourceRef ->
                val listener = second as SourceListener
                val timeline = third as TimelineData
                // source!! throws NullPointerException if the SourceRef has no source yet;
                // otherwise the listener gets the timeline paired with that source.
                listener.onUpdate(TimelineUpdate(timeline, sourceRef.source!!))
            }
            2 -> (first as ListenerHolder).also { dispatcher ->
                val format = second as Format
                val evaluation = third as DecoderReuseEvaluation
                val listener = dispatcher.listener as VideoRendererEventListener
                val player = (listener as PlayerComponentListener).player
                // The listener must be a PlayerComponentListener, and its player records the new
                // video format before the analytics event is sent.
                player.videoFormat = format
                val analytics = player.analytics
                val eventTime = analytics.readingEventTime()
                // The event time is read once and shared by sendEvent and the callback, so both
                // carry the same timestamp.
                analytics.sendEvent(eventTime, AnalyticsListener.EVENT_VIDEO_INPUT_FORMAT_CHANGED, DispatchCallback(eventTime, format, evaluation))
            }
            3 -> (first as Callable<*>).also { callable ->
                val executor = second as Executor
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                try {
                    // call() must return a Task. Its outcome is handed to CompletionForwarder,
                    // which holds the completion source, and the continuation runs on the captured
                    // executor.
                    val task = callable.call() as Task<Any?>
                    task.continueWith(executor, CompletionForwarder(taskCompletionSource))
                } catch (e: Exception) {
                    // A synchronous failure of call() completes the source directly, because no
                    // Task exists to continue from.
                    taskCompletionSource.setException(e)
                } catch (t: Throwable) {
                    // Errors and other non-Exception throwables are wrapped in
                    // IllegalStateException, because TaskCompletionSource.setException accepts
                    // only an Exception.
                    taskCompletionSource.setException(IllegalStateException("Unhandled throwable in callTask.", t))
                }
            }
            4 -> (first as PlayerQueueUpdate).also { queueUpdate ->
                val builder = second as ImmutableList.Builder<Any?>
                val periodId = third as MediaSource.MediaPeriodId?
                val analytics = queueUpdate.analytics
                // The builder is built once, and that same list feeds both the copy stored in
                // mediaPeriodQueue and the emptiness check.
                val periods = builder.build()
                val tracker = analytics.queueTracker
                val player = analytics.player
                tracker.mediaPeriodQueue = ImmutableList.copyOf(periods)
                // With a non-empty list, the first element goes into playingMediaPeriod and
                // periodId is required to be non-null. An empty list leaves playingMediaPeriod and
                // readingMediaPeriod as they were.
                if (!periods.isEmpty()) {
                    tracker.playingMediaPeriod = periods.get(0) as MediaSource.MediaPeriodId
                    tracker.readingMediaPeriod = periodId!!
                }
                // currentPlayerMediaPeriod is computed only while it is still unset, so a value
                // set by an earlier queue update survives later ones.
                if (tracker.currentPlayerMediaPeriod == null) {
                    tracker.currentPlayerMediaPeriod = QueueTracker.findCurrentPlayerMediaPeriodInQueue(
                        player,
                        tracker.mediaPeriodQueue,
                        tracker.playingMediaPeriod,
                        tracker.period
                    )
                }
                // This runs last, after the queue and the media periods have been updated above.
                tracker.updateMediaPeriodTimelines(player.currentTimeline)
            }
            5 -> (first as AuthAppRef).also { app ->
                val result = second as ResultSink
                val forceRefresh = third as Boolean
                // Without a current user, the sink gets the no-current-user error and no token is
                // requested.
                val user = AuthLookup.currentUser(app)
                if (user == null) {
                    result.error(Conversions.noCurrentUserError())
                } else {
                    try {
                        // The captured Boolean is passed straight to getIdToken. Tasks.await
                        // blocks this thread until the task finishes and throws if the task fails,
                        // so this branch must not run on the main thread.
                        val tokenResult = Tasks.await(user.getIdToken(forceRefresh)) as IdTokenResult
                        result.success(Support.toTokenResult(tokenResult))
                    } catch (e: Exception) {
                        // Failures from awaiting and from converting the token both map through
                        // toAuthError.
                        result.error(Conversions.toAuthError(e))
                    }
                }
            }
            6 -> (first as MethodCall).also { call ->
                val smb = second as SmbMediaHandler
                // Replies are always posted to mainHandler, so the callback runs on that handler's
                // thread whichever thread ran this branch.
                val handler = smb.mainHandler
                val result = third as MethodChannel.Result
                try {
                    // The method name picks the command. Unrecognized strings and disconnect
                    // both produce a null response, not an error. Disconnect removes the session
                    // and closes it in one step; if no entry matches, remove returns null and
                    // nothing is closed.
                    val response: Any? = when (call.method) {
                        "connect" -> smb.connect(call)
                        "disconnect" -> {
                            smb.sessionStore.sessions.remove(SmbMediaHandler.requireArgument(call, "sessionId"))?.close()
                            null
                        }
                        "list" -> smb.listDirectory(call)
                        "playbackUrl" -> SmbMediaHandler.playbackUrl(call)
                        else -> null
                    }
                    // Success posts SessionResultPoster with the response and 0. Any throwable
                    // from the commands posts the converted error payload instead, still through
                    // the main handler.
                    handler.post(SessionResultPoster(result, response, 0))
                } catch (t: Throwable) {
                    // Because the catch takes Throwable, even errors thrown by the commands become
                    // a posted reply rather than escaping run.
                    handler.post(PostedCall(12, result, Conversions.toErrorPayload(t)))
                }
            }
            7 -> (first as ListenerHolder).also { dispatcher ->
                val format = second as Format
                val evaluation = third as DecoderReuseEvaluation
                val listener = dispatcher.listener as AudioRendererEventListener
                val player = (listener as PlayerComponentListener).player
                // This follows the same order as the video branch: audioFormat is set on the
                // player before the event is sent.
                player.audioFormat = format
                val analytics = player.analytics
                val eventTime = analytics.readingEventTime()
                // The event time is shared between sendEvent and the QueuedCallback built here.
                analytics.sendEvent(eventTime, AnalyticsListener.EVENT_AUDIO_INPUT_FORMAT_CHANGED, QueuedCallback(eventTime, format, evaluation, 11))
            }
            8 -> (first as AudioTrack).also { audioTrack ->
                val handler = second as Handler
                val listener = third as AudioSink.Listener
                try {
                    // flush comes before release. If either throws, the finally block still runs
                    // and the exception then leaves run.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The listener is notified only while the handler's looper thread is alive;
                    // otherwise the notification is skipped.
                    if (handler.looper.thread.isAlive) {
                        handler.post(TaskRunnable(listener, 3))
                    }
                    // pendingReleaseCount counts releases in flight and is guarded by releaseLock.
                    // The release that brings it to zero shuts down the shared releaseExecutor and
                    // clears it, so the executor lives only while releases are pending.
                    synchronized(AudioSinkCore.releaseLock) {
                        AudioSinkCore.pendingReleaseCount -= 1
                        if (AudioSinkCore.pendingReleaseCount == 0) {
                            AudioSinkCore.releaseExecutor!!.shutdown()
                            AudioSinkCore.releaseExecutor = null
                        }
                    }
                }
            }
            9 -> (first as MethodCall).also { call ->
                val manager = second as LiveMediaManager
                // sessions maps player ids, produced by createPlayer, to LiveSession objects.
                val sessions = manager.players
                val result = third as MethodChannel.Result
                try {
                    // Commands that start playback are refused while a recording is running.
                    if (setOf("open", "switchChannel", "play", "prepareFullscreenHandoff").contains(call.method)) {
                        // The gate covers only open, switchChannel, play and
                        // prepareFullscreenHandoff; stop, pause, seekBy and the others pass even
                        // while the check holds.
                        if (RecordingSupport.isRecordingInProgress(manager.activity)) {
                            result.error("recording_in_progress", null, null)
                            // return leaves run without reaching the when below, so the error is
                            // the only reply.
                            return
                        }
                    }
                    when (call.method) {
                        "open" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            // A missing url becomes an empty string, and missing play and
                            // preservePermanentHttpEpisode become false. bufferTargetSeconds stays
                            // null when absent, and reading it as Number accepts both integer and
                            // floating values.
                            val url = call.argument("url") as String? ?: ""
                            val headers = HeaderMaps.toHeaderMap(call.argument("httpHeaders"))
                            val play = call.argument("play") as Boolean? ?: false
                            val preservePermanentHttpEpisode = call.argument("preservePermanentHttpEpisode") as Boolean? ?: false
                            val bufferTargetSeconds = (call.argument("bufferTargetSeconds") as Number?)?.toInt()
                            val profile = PlaybackProfile.parse(call.argument("playbackProfile") as String?)
                            val session = manager.getPlayer(liveId)
                            session.open(url, headers, play, bufferTargetSeconds, profile, false, preservePermanentHttpEpisode)
                            // Each command replies success only after the session call returns, so
                            // a throw inside it reaches the catch and produces the error reply
                            // instead.
                            result.success(null)
                        }
                        "switchChannel" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            val url = call.argument("url") as String? ?: ""
                            val headers = HeaderMaps.toHeaderMap(call.argument("httpHeaders"))
                            val profile = PlaybackProfile.parse(call.argument("playbackProfile") as String?)
                            // forceFullReset defaults to false when absent.
                            val forceFullReset = call.argument("forceFullReset") as Boolean? ?: false
                            val session = manager.getPlayer(liveId)
                            session.switchChannel(url, headers, profile, forceFullReset)
                            result.success(null)
                        }
                        "play" -> {
                            manager.getPlayer(LiveMediaManager.requirePlayerId(call)).play()
                            result.success(null)
                        }
                        "stop" -> {
                            manager.getPlayer(LiveMediaManager.requirePlayerId(call)).stop()
                            result.success(null)
                        }
                        "pause" -> {
                            val session = manager.getPlayer(LiveMediaManager.requirePlayerId(call))
                            session.logInfo("pause")
                            // The user-pause flag is set, the pending play and resume flags are
                            // cleared and the watchdog is cancelled, all before the player pauses.
                            // State is published last, so it already reflects the user pause.
                            session.userPaused = true
                            session.playRequested = false
                            session.resumePending = false
                            session.watchdog.cancel()
                            session.player.pause()
                            session.publishState()
                            result.success(null)
                        }
                        "seekBy" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            // A missing offsetMs seeks by zero. A floating value is truncated by
                            // toLong, so 1500.9 becomes 1500.
                            val number = call.argument("offsetMs") as Number? ?: 0
                            val offsetMs = number.toLong()
                            val session = manager.getPlayer(liveId)
                            session.seekBy(offsetMs)
                            result.success(null)
                        }
                        "prepareFullscreenHandoff" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            // Here volume defaults to 100 and play to true, unlike open, where
                            // play defaults to false.
                            val number = call.argument("volume") as Number? ?: 100
                            val volume = number.toFloat()
                            val play = call.argument("play") as Boolean? ?: true
                            val bufferTargetSeconds = (call.argument("bufferTargetSeconds") as Number?)?.toInt()
                            val session = manager.getPlayer(liveId)
                            session.prepareFullscreenHandoff(volume, play, bufferTargetSeconds)
                            result.success(null)
                        }
                        "selectAudioTrack" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            val trackId = call.argument("trackId") as String? ?: ""
                            val session = manager.getPlayer(liveId)
                            session.selectAudioTrack(trackId)
                            result.success(null)
                        }
                        "setVolume" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            val number = call.argument("volume") as Number? ?: 100
                            val volume = number.toFloat()
                            val session = manager.getPlayer(liveId)
                            // Volume is clamped to 0 to 100 before any use. For example, 150
                            // becomes 100 and the player then gets 1.0, while 40 gives 0.4.
                            session.volume = volume.coerceIn(0.0f, 100.0f)
                            val trackSelector = session.trackSelector
                            // The parameters are rebuilt from the current ones so other selections
                            // stay intact. A volume of 0.005 disables audio, while 0.02 keeps it
                            // enabled.
                            val builder = trackSelector.getParameters().buildUpon()
                            // Audio tracks are disabled when the volume is effectively zero.
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, session.volume <= 0.01f)
                            trackSelector.setParameters(builder.build())
                            // The player's setVolume takes a 0 to 1 scale, hence the division by
                            // 100.
                            session.player.setVolume(session.volume / 100.0f)
                            session.publishState()
                            result.success(null)
                        }
                        "setPlaybackSpeed" -> {
                            val liveId = LiveMediaManager.requirePlayerId(call)
                            // A missing speed means 1.0.
                            val number = call.argument("speed") as Number? ?: 1.0
                            val speed = number.toFloat()
                            val session = manager.getPlayer(liveId)
                            session.setPlaybackSpeed(speed)
                            result.success(null)
                        }
                        "getDiagnostics" -> {
                            result.success(manager.getPlayer(LiveMediaManager.requirePlayerId(call)).buildDiagnostics())
                        }
                        "configureLiveSourceFallback" -> {
                            val session = manager.getPlayer(LiveMediaManager.requirePlayerId(call))
                            session.liveSourceFallbackAvailable = call.argument("available") as Boolean? ?: false
                            // The flag is stored first, and the session is then looked up again so
                            // the reply reads liveSourceFallbackState after the new value is set.
                            result.success(manager.getPlayer(LiveMediaManager.requirePlayerId(call)).liveSourceFallbackState)
                        }
                        "createPlayer" -> {
                            // Each player gets a random UUID as its id, which the caller must pass
                            // back in later commands.
                            val liveId = UUID.randomUUID().toString()
                            val profile = PlaybackProfile.parse(call.argument("playbackProfile") as String?)
                            val surface = SurfaceRole.parse(call.argument("surfaceRole") as String?)
                            // The new session is stored under its id before the id is returned, so
                            // a command sent right after the reply finds it.
                            sessions[liveId] = LiveSession(
                                manager.activity, liveId, profile, surface,
                                manager::emitEvent,
                                SessionAction(manager, 1),
                                SessionAction(manager, 2)
                            )
                            result.success(liveId)
                        }
                        "disposePlayer" -> {
                            // Disposing an unknown id still replies success; release runs only
                            // when a session was actually removed.
                            val session = sessions.remove(LiveMediaManager.requirePlayerId(call))
                            session?.release()
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    // Any throwable, including a ClassCastException from a wrongly typed argument,
                    // becomes media3_live_error. When the message is null, the exception's simple
                    // class name is sent instead.
                    result.error("media3_live_error", t.message ?: t.javaClass.simpleName, null)
                }
            }
            10 -> (first as LiveSession).also { live ->
                val view = second as PlayerView
                val surfaceView = third as SurfaceView
                // The surface is made visible only if the session is still bound to the same
                // PlayerView, so a call queued before the view changed does nothing.
                if (live.playerView === view) {
                    surfaceView.visibility = View.VISIBLE
                }
            }
            11 -> handleVodCommand()
            12 -> (first as CrashlyticsHost).also { crashlyticsHost ->
                val source = second as TaskCompletionSource<Any?>
                val app = third as FirebaseApp
                try {
                    val result: AbstractMap<String, Any?> = HashMap(0)
                    // checkNotDeleted runs first, so a deleted app completes the source with its
                    // exception.
                    app.name
                    // Only the default app gets the collection flag; any other app gets an empty
                    // map rather than an error.
                    if (app.name == "[DEFAULT]") {
                        result["isCrashlyticsCollectionEnabled"] =
                            CrashlyticsHost.collectionEnabled(crashlyticsHost, FirebaseApp.getInstance())
                    }
                    source.setResult(result)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            13 -> (first as CrashlyticsHost).also { crashlyticsHost ->
                val arguments = second as Map<String, Any?>
                val source = third as TaskCompletionSource<Any?>
                try {
                    // enabled is required. A missing key throws NullPointerException and a
                    // non-Boolean throws ClassCastException; both are caught and set on the
                    // source.
                    val enabled = arguments["enabled"]!! as Boolean
                    CrashlyticsCore.getInstance().setCollectionEnabled(enabled)
                    val result: AbstractMap<String, Any?> = HashMap(0)
                    // After setting the flag, the reply reads it back through collectionEnabled
                    // for the default app.
                    result["isCrashlyticsCollectionEnabled"] =
                        CrashlyticsHost.collectionEnabled(crashlyticsHost, FirebaseApp.getInstance())
                    source.setResult(result)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            14 -> (first as Context).also { context ->
                val intent = second as Intent
                val pendingResult = third as BroadcastReceiver.PendingResult
                // finish in the finally block releases the broadcast whatever happens, including
                // when jobs are disabled or startRecording throws. A PendingResult must be
                // finished, or the broadcast stays open.
                try {
                    val jobs = RecordingJobs.getInstance(context)
                    // When jobs are disabled, every broadcast is a no-op apart from finish.
                    if (jobs.isSupported()) {
                        val action = intent.action
                        // The record action starts the job named by the id extra; without that
                        // extra, nothing happens.
                        if (action == "com.lorlatra.RECORD") {
                            val jobId = intent.getStringExtra("id")
                            if (jobId != null) {
                                jobs.startRecordingService(jobId)
                            }
                        } else {
                            // Any other action reschedules. The flag is true only after boot or
                            // after the app package is replaced, and false for any other action.
                            val recovering = intent.action == "android.intent.action.BOOT_COMPLETED" || intent.action == "android.intent.action.MY_PACKAGE_REPLACED"
                            jobs.reconcileJobs(recovering)
                        }
                    }
                } finally {
                    pendingResult.finish()
                }
            }
            15 -> (first as FirestoreHost).also { firestoreHost ->
                val indexConfiguration = second as String
                val result = third as VoidTaskSink
                try {
                    val firestore = FirestoreRegistry.getFirestore(firestoreHost)
                    // The returned task is awaited on this thread. The only replies are completion
                    // or the reported failure.
                    val async = firestore.setIndexConfiguration(indexConfiguration)
                    Tasks.await(async)
                    result.complete()
                } catch (e: Exception) {
                    ErrorReporter.reportFailure(result, e)
                }
            }
            16 -> fetchDocument()
            17 -> updateDocument()
            18 -> (first as FirestoreHost).also { firestoreHost ->
                val request = second as FirestoreUpdateRequest
                val result = third as VoidTaskSink
                try {
                    // Only the request's path is read. The delete is awaited before the sink
                    // completes, and any failure goes to reportFailure.
                    val documentReference = FirestoreRegistry.getFirestore(firestoreHost).document(request.path)
                    Tasks.await(documentReference.delete())
                    result.complete()
                } catch (e: Exception) {
                    ErrorReporter.reportFailure(result, e)
                }
            }
            19 -> configureCacheIndex()
            20 -> commitWriteBatch()
            21 -> setDocument()
            22 -> attachSurfaceSync()
            23 -> reportFirestoreError()
            24 -> initEmojiCompat()
            25 -> invokeCallable()
            26 -> deliverEvent()
            27 -> executePipelineStream()
            else -> (first as FirestoreClient).also { firestoreClient ->
                val mutations = second as List<*>
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                val syncEngine = firestoreClient.syncEngine
                // This check runs before anything is written locally.
                syncEngine.assertCallback("writeMutations")
                val localStore = syncEngine.localStore
                val timestamp = Timestamp(Date())
                // Keys go into a set, so several mutations on one document contribute one key. For
                // example, a patch and a delete of the same document give a set of size one.
                val keys = HashSet<Any?>()
                for (write in mutations as List<Mutation>) {
                    keys.add(write.key)
                }
                val message = "Locally write mutations"
                // The local write runs in one persistence transaction labelled by message. It uses
                // the key set, the full mutation list and a single timestamp taken when this
                // branch started, so every mutation in the batch shares that time.
                val writeLocally = QueuedSupplier(localStore, keys, mutations, timestamp, 1)
                val localWrite = localStore.persistence.runTransaction(message, writeLocally) as LocalWriteResult
                val batchId = localWrite.batchId
                val userCallbacks = syncEngine.pendingWriteCallbacks
                // The completion source is filed under the batch id for the current user, and the
                // per-user map is created on that user's first write.
                var callbacks = userCallbacks[syncEngine.currentUser] as MutableMap<Any?, Any?>?
                if (callbacks == null) {
                    callbacks = HashMap()
                    userCallbacks[syncEngine.currentUser] = callbacks
                }
                // The source is not completed here; it stays pending in the map.
                callbacks[batchId] = taskCompletionSource
                // Local views receive the batch's changes before the remote store is asked to fill
                // its write pipeline.
                syncEngine.emitNewSnapsAndNotifyLocalStore(localWrite.changes, null)
                syncEngine.remoteStore.fillWritePipeline()
            }
        }
    }

    /**
     * Answers one command for on-demand players, using the manager's map of VodSession objects
     * keyed by ids from createPlayer. Every path replies exactly once through the MethodChannel.Result
     * with success, error or notImplemented, and any throwable becomes media3_vod_error.
     */
    private fun handleVodCommand() {
        (first as VodPlayerManager).also { manager ->
            val call = second as MethodCall
            val result = third as MethodChannel.Result
            val sessions = manager.players
            try {
                // While a recording runs, network streams may not be opened and a recording player may not resume.
                if (RecordingSupport.isRecordingInProgress(manager.activity)) {
                    val url = call.argument("url") as String? ?: ""
                    val method = call.method
                    val isOpen = method == "open"
                    // open is refused only when the url's scheme is http or https. A file scheme
                    // passes, and so does a url without a scheme, because Uri.parse then gives a
                    // null scheme.
                    val refusedOpen = isOpen && setOf("http", "https").contains(Uri.parse(url).scheme)
                    // play and seekTo are refused only when that particular player reports an
                    // active recording; other players keep working.
                    val refusedResume = setOf("play", "seekTo").contains(method) &&
                        manager.player(VodPlayerManager.requirePlayerId(call)).hasHttpSource()
                    if (refusedOpen || refusedResume) {
                        result.error("recording_in_progress", null, null)
                        return
                    }
                }
                when (call.method) {
                    "createPlayer" -> {
                        // A fresh UUID names the player and is returned as the reply. The session
                        // gets manager::emitEvent, a PlaybackAction bound to the manager and the
                        // manager's foreground listener.
                        val playerId = UUID.randomUUID().toString()
                        sessions[playerId] = VodSession(
                            manager.activity, playerId, manager::emitEvent,
                            { PlaybackAction(manager, 1).invoke() == true },
                            manager.foregroundListener
                        )
                        result.success(playerId)
                    }
                    "disposePlayer" -> {
                        // An unknown id still replies success; dispose runs only on a removed
                        // session.
                        val session = sessions.remove(VodPlayerManager.requirePlayerId(call))
                        session?.dispose()
                        result.success(null)
                    }
                    "open" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val url = call.argument("url") as String? ?: ""
                        val headers = HeaderMaps.toHeaderMap(call.argument("httpHeaders"))
                        val play = call.argument("play") as Boolean? ?: false
                        val bufferTargetSeconds = (call.argument("bufferTargetSeconds") as Number?)?.toInt()
                        val session = manager.player(playerId)
                        // initialPositionMs defaults to 0 and play to false, and the buffer target
                        // stays null when absent.
                        val position = (call.argument("initialPositionMs") as Number?)?.toLong() ?: 0L
                        session.open(url, headers, play, bufferTargetSeconds, position)
                        result.success(null)
                    }
                    "play" -> {
                        val session = manager.player(VodPlayerManager.requirePlayerId(call))
                        session.logInfo("play")
                        // The tracker is resolved at the current elapsed time, but unlike pause
                        // and stop the result is discarded.
                        session.positionTracker.estimateAt(SystemClock.elapsedRealtime())
                        session.userPaused = false
                        session.lastAutoResumeRealtimeMs = 0L
                        session.player.play()
                        session.pushState()
                        result.success(null)
                    }
                    "pause" -> {
                        val session = manager.player(VodPlayerManager.requirePlayerId(call))
                        session.logInfo("pause")
                        // The position is captured before the player pauses. elapsedRealtime keeps
                        // counting during deep sleep and ignores wall-clock changes.
                        session.lastResolvedPositionMs = session.positionTracker.estimateAt(SystemClock.elapsedRealtime())
                        session.userPaused = true
                        session.player.pause()
                        session.pushState()
                        result.success(null)
                    }
                    "stop" -> {
                        val session = manager.player(VodPlayerManager.requirePlayerId(call))
                        session.logInfo("stop")
                        // As with pause, the position is saved and the user-pause flag is set
                        // before stopForReplacement runs.
                        session.lastResolvedPositionMs = session.positionTracker.estimateAt(SystemClock.elapsedRealtime())
                        session.userPaused = true
                        session.stopForReplacement("stop")
                        session.pushState()
                        result.success(null)
                    }
                    "seekTo" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val number = call.argument("positionMs") as Number? ?: 0
                        val positionMs = number.toLong()
                        val session = manager.player(playerId)
                        // Negative positions clamp to 0, so -500 becomes 0 while 30000 stays
                        // 30000. The tracker is reset to the same value before the player seeks.
                        val clamped = positionMs.coerceAtLeast(0L)
                        session.logInfo("seekTo positionMs=$clamped")
                        session.resetPositionTracker(clamped, true)
                        session.player.seekTo(clamped)
                        session.pushState()
                        result.success(null)
                    }
                    "selectAudioTrack" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val trackId = call.argument("trackId") as String? ?: ""
                        val session = manager.player(playerId)
                        session.selectAudioTrack(trackId)
                        result.success(null)
                    }
                    "selectSubtitleTrack" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val trackId = call.argument("trackId") as String? ?: ""
                        val session = manager.player(playerId)
                        session.selectSubtitleTrack(trackId)
                        result.success(null)
                    }
                    "clearSubtitleTrack" -> {
                        val session = manager.player(VodPlayerManager.requirePlayerId(call))
                        val parameters = session.trackSelector.getParameters()
                        val builder = parameters.buildUpon()
                        // Text-track overrides are cleared and the text type is disabled in a
                        // single parameter update, so no earlier selection survives.
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        session.trackSelector.setParameters(builder.build())
                        session.pushState()
                        result.success(null)
                    }
                    "applyPresentation" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val fit = call.argument("fit") as String? ?: ""
                        // A missing subtitle map becomes empty, and a missing fit becomes an empty
                        // string.
                        @Suppress("UNCHECKED_CAST") val subtitle = call.argument("subtitle") as Map<String, Any?>? ?: emptyMap()
                        val session = manager.player(playerId)
                        session.applyDisplayStyle(subtitle, fit)
                        result.success(null)
                    }
                    "setRate" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val number = call.argument("rate") as Number? ?: 1
                        val rate = number.toFloat()
                        val session = manager.player(playerId)
                        session.playbackRate = rate
                        val exoPlayer = session.player
                        // Only the speed changes; pitch is copied from the current settings. A
                        // missing rate means 1.
                        val params = exoPlayer.playbackParameters
                        exoPlayer.playbackParameters = PlaybackParameters(rate, params.pitch)
                        session.pushState()
                        result.success(null)
                    }
                    "setVolume" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val number = call.argument("volume") as Number? ?: 100
                        val volume = number.toFloat()
                        val session = manager.player(playerId)
                        // The same 0 to 100 clamp applies as for live players, but no track type
                        // is disabled at zero volume here.
                        session.volume = volume.coerceIn(0.0f, 100.0f)
                        session.player.setVolume(session.volume / 100.0f)
                        session.pushState()
                        result.success(null)
                    }
                    "updatePreferredBufferTarget" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val number = call.argument("seconds") as Number? ?: 0
                        val sec = number.toInt()
                        val session = manager.player(playerId)
                        // Seconds are clamped to 5 to 120, so 2 becomes 5 and 200 becomes 120; a
                        // missing value gives 0, which becomes 5. The field changes and is logged
                        // only when the value differs, and the reply is success either way.
                        val target = sec.coerceIn(5, 120)
                        if (target != session.bufferTargetSeconds) {
                            session.logInfo("updatePreferredBufferTarget current=${session.bufferTargetSeconds}s new=${target}s")
                            session.bufferTargetSeconds = target
                        }
                        result.success(null)
                    }
                    "getDiagnostics" -> {
                        val playerId = VodPlayerManager.requirePlayerId(call)
                        val session = manager.player(playerId)
                        result.success(session.collectDiagnostics())
                    }
                    else -> result.notImplemented()
                }
            } catch (t: Throwable) {
                // The message falls back to the exception's simple class name when it is null.
                result.error("media3_vod_error", t.message ?: t.javaClass.simpleName, null)
            }
        }
    }

    /**
     * Reads one document from the source chosen by request.source and awaits it on this thread. It
     * replies with the converted snapshot, applying the request's server timestamp behaviour, and
     * any failure goes to reportResultFailure.
     */
    private fun fetchDocument() {
        (first as FirestoreUpdateRequest).also { request ->
            val firestoreHost = second as FirestoreHost
            val result = third as ResultSink
            try {
                val source = Conversions.toSourceIndex(request.source)
                val task = FirestoreRegistry.getFirestore(firestoreHost).document(request.path).get(source)
                val snapshot = Tasks.await(task) as DocumentSnapshotHandle
                result.success(
                    Conversions.toPigeonSnapshot(snapshot, Conversions.toTimestampBehavior(request.serverTimestampBehavior))
                )
            } catch (e: Exception) {
                ErrorReporter.reportResultFailure(result, e)
            }
        }
    }

    /**
     * Builds a field-path map from the request data, then awaits a document update. String keys go
     * through fromDotSeparated, FieldPathKey keys are used as given, and any other key type throws
     * IllegalArgumentException. Empty data makes next() throw NoSuchElementException, which is
     * reported through the sink like any other failure.
     */
    private fun updateDocument() {
        (first as FirestoreHost).also { firestoreHost ->
            val request = second as FirestoreUpdateRequest
            val result = third as VoidResultSink
            try {
                val documentReference = FirestoreRegistry.getFirestore(firestoreHost).document(request.path)
                // data is required; a null map throws NullPointerException, which is caught and
                // reported.
                val updateData = request.data!!
                val fields = HashMap<FieldPathKey, Any?>()
                for (key in updateData.keys) {
                    if (key is String) {
                        fields[FieldPathKey.fromDotSeparated(key)] = updateData[key]
                        continue
                    }
                    if (key !is FieldPathKey) {
                        throw IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
                    }
                    fields[key] = updateData[key]
                }
                // The first field and value are passed separately, the rest as alternating field/value pairs.
                val firstField = fields.keys.iterator().next()
                val firstValue = fields[firstField]
                val list = ArrayList<Any?>()
                // HashMap iteration order decides which field goes first, and skipping the equal
                // key keeps that field from appearing twice. For example, fields x, y and z may
                // give x first with the rest as y, its value, z, its value.
                for (field in fields.keys) {
                    if (field == firstField) continue
                    list.add(field)
                    list.add(fields[field])
                }
                Tasks.await(documentReference.update(firstField, firstValue, list.toArray()))
                result.complete()
            } catch (e: Exception) {
                ErrorReporter.reportFailure(result, e)
            }
        }
    }

    /**
     * Applies a cache-index request. The manager is created lazily and only for persistent
     * caching; the request runs under the client provider's lock, and the sink completes
     * afterwards. There is no try/catch, so a throw leaves run and the sink is never completed.
     */
    private fun configureCacheIndex() {
        (first as FirestoreHost).also { firestoreHost ->
            val request = second as PersistenceCacheIndexRequest
            val result = third as VoidTaskSink
            val firestore = FirestoreRegistry.getFirestore(firestoreHost)
            val provider = firestore.clientProvider
            provider.ensureConfigured()

            // The manager is created once and kept in persistentCacheIndexManager, so later
            // requests reuse it.
            if (firestore.persistentCacheIndexManager == null) {
                val settings = firestore.settings
                val cache = settings.cacheSettings
                // A manager is created when the cache settings are persistent, or when there are
                // no cache settings and persistenceEnabled is true. Non-persistent cache settings
                // give no manager even if persistenceEnabled is true.
                if ((if (cache != null) cache is PersistentCacheSettings else settings.persistenceEnabled) || cache is PersistentCacheSettings) {
                    val manager = CacheIndexManager()
                    manager.clientProvider = provider
                    firestore.persistentCacheIndexManager = manager
                }
            }

            val indexManager = firestore.persistentCacheIndexManager
            if (indexManager != null) {
                // Ordinal 0 turns index auto-creation on and 1 turns it off. Ordinal 2 checks that
                // the client is not terminated and then enqueues ClientTask with 3 on its async
                // queue. Each runs while holding the provider's lock after ensureConfigured.
                when (request.ordinal) {
                    0 -> {
                        val clientProvider = indexManager.clientProvider as ClientProvider
                        synchronized(clientProvider) {
                            clientProvider.ensureConfigured()
                            (clientProvider.client as FirestoreClient).setIndexAutoCreationEnabled(true)
                        }
                    }
                    1 -> {
                        val clientProvider = indexManager.clientProvider as ClientProvider
                        synchronized(clientProvider) {
                            clientProvider.ensureConfigured()
                            (clientProvider.client as FirestoreClient).setIndexAutoCreationEnabled(false)
                        }
                    }
                    2 -> {
                        val clientProvider = indexManager.clientProvider as ClientProvider
                        synchronized(clientProvider) {
                            clientProvider.ensureConfigured()
                            val client = clientProvider.client as FirestoreClient
                            client.verifyNotTerminated()
                            client.asyncQueue.enqueue(ClientTask(client, 3))
                        }
                    }
                }
            } else {
                // Without a manager the request is only logged, and the sink still completes below
                // as if it had succeeded.
                Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
            }

            result.complete()
        }
    }

    private fun commitWriteBatch() {
        (first as FirestoreHost).also { firestoreHost ->
            val mutations = second as List<*>
            val sink = third as ResultSink
            try {
                // ensureConfigured runs before the batch is built, so the batch works with a
                // configured instance.
                val firestore = FirestoreRegistry.getFirestore(firestoreHost)
                firestore.clientProvider.ensureConfigured()
                val batch = WriteBatch()
                batch.mutations = ArrayList<Any?>()
                batch.committed = false
                batch.firestore = firestore
                val batchMutations = batch.mutations as ArrayList<Any?>
                val batchFirestore = batch.firestore as FirebaseFirestore

                for (write in mutations as List<WriteOperation>) {
                    val operation = write.type!!
                    val path = write.path!!
                    val reference = firestore.document(path)
                    val key = reference.key

                    // The operations are applied in list order. Ordinal 1 appends a PatchMutation
                    // that requires the document to exist; 2 goes through set with merge,
                    // merge-fields or overwrite options; 3 appends a DeleteMutation with no
                    // precondition. Any other ordinal adds nothing.
                    when (operation.ordinal) {
                        1 -> {
                            val updateData = write.data!!
                            val batchUpdate = HashMap<FieldPathKey, Any?>()
                            // Unlike updateDocument, keys that are neither String nor FieldPathKey
                            // are skipped without error, but empty data still throws on next().
                            for (field in updateData.keys) {
                                if (field is String) {
                                    batchUpdate[FieldPathKey.fromDotSeparated(field)] = updateData[field]
                                } else if (field is FieldPathKey) {
                                    batchUpdate[field] = updateData[field]
                                }
                            }
                            val firstField = batchUpdate.keys.iterator().next()
                            val firstValue = batchUpdate[firstField]
                            val list = ArrayList<Any?>()
                            for (field in batchUpdate.keys) {
                                if (field == firstField) continue
                                list.add(field)
                                list.add(batchUpdate[field])
                            }
                            val moreFieldsAndValues = list.toArray()
                            // The first field, its value and the alternating rest are collected
                            // into one argument list and parsed into the data, field mask and
                            // transforms of the PatchMutation.
                            val parsed = batchFirestore.userDataReader.parseUpdateData(ArgumentUtils.collectUpdateArguments(firstField, firstValue, moreFieldsAndValues))
                            batchFirestore.validateReference(reference)
                            batch.verifyNotCommitted()
                            val precondition = WritePrecondition.exists(true)
                            batchMutations.add(PatchMutation(key, parsed.data, parsed.fieldMask, precondition, parsed.transforms))
                        }
                        2 -> {
                            val updateData = write.data!!
                            val setOptions = write.options!!
                            // merge true takes precedence over mergeFields; with neither set, the
                            // write overwrites the document.
                            if (setOptions.merge == true) {
                                batch.set(reference, updateData, SetOptionsValue.merge)
                            } else {
                                val fields = setOptions.mergeFields
                                if (fields != null) {
                                    batch.set(reference, updateData, SetOptionsValue.mergeFieldPaths(Conversions.toFieldPaths(fields)))
                                } else {
                                    batch.set(reference, updateData, SetOptionsValue.overwrite)
                                }
                            }
                        }
                        3 -> {
                            batchFirestore.validateReference(reference)
                            batch.verifyNotCommitted()
                            batchMutations.add(DeleteMutation(key, WritePrecondition.none))
                        }
                    }
                }

                // The whole batch is awaited once. A failure in any operation, or in the wait,
                // reaches reportFailure and the sink is not completed.
                Tasks.await(batch.commit())
                sink.complete()
            } catch (e: Exception) {
                ErrorReporter.reportFailure(sink, e)
            }
        }
    }

    private fun setDocument() {
        (first as FirestoreHost).also { firestoreHost ->
            val request = second as FirestoreUpdateRequest
            val result = third as DocumentResultSink
            try {
                val documentReference = FirestoreRegistry.getFirestore(firestoreHost).document(request.path)
                val documentData = request.data!!
                // The same precedence as the batch applies here. For example, merge false with
                // mergeFields listing only a writes only a and leaves the other fields untouched.
                val task: Task<*> = if (request.options.merge == true) {
                    documentReference.set(documentData, SetOptionsValue.merge)
                } else {
                    val fields = request.options.mergeFields
                    if (fields != null) {
                        documentReference.set(documentData, SetOptionsValue.mergeFieldPaths(Conversions.toFieldPaths(fields)))
                    } else {
                        documentReference.set(documentData, SetOptionsValue.overwrite)
                    }
                }
                // The set is awaited on this thread before the sink completes.
                Tasks.await(task)
                result.complete()
            } catch (e: Exception) {
                ErrorReporter.reportFailure(result, e)
            }
        }
    }

    /**
     * Joins the view's root surface to a new sync group stored on the host, runs the captured
     * runnable, then applies a transaction to that surface. When rootSurfaceControl is null, it
     * returns at once: no group is created and the runnable never runs.
     */
    private fun attachSurfaceSync() {
        (first as SurfaceHolderHost).also { surfaceHolderHost ->
            val surfaceView = second as SurfaceView
            val taskRunnable = third as TaskRunnable
            val root = surfaceView.rootSurfaceControl ?: return
            val group = SurfaceSyncGroup("player-surface-sync")
            surfaceHolderHost.syncGroup = group
            val listener = Runnable {}
            // checkState fails if the surface cannot be added to the group, and that happens
            // before the runnable runs.
            Assertions.checkState(group.add(root, listener))
            taskRunnable.run()
            root.applyTransactionOnDraw(SurfaceControl.Transaction())
        }
    }

    /**
     * Sends one error with code firebase_firestore, the exception's message and the optional
     * details map, then ends the stream, so no event can follow the error.
     */
    private fun reportFirestoreError() {
        (first as EventChannel.EventSink).also { sink ->
            val firestoreException = second as FirestoreException
            val details = third as HashMap<*, *>?
            sink.error("firebase_firestore", firestoreException.message, details)
            sink.endOfStream()
        }
    }

    /**
     * Loads emoji font metadata with the captured executor. A missing font config throws inside
     * the try, so it takes the same path as any other failure: onFailed is called and the executor
     * is shut down.
     */
    private fun initEmojiCompat() {
        (first as EmojiInitTask).also { loader ->
            val callback = second as EmojiCompat.MetadataRepoLoaderCallback
            val executor = third as ThreadPoolExecutor
            try {
                val config = DefaultEmojiConfig.create(loader.context)
                if (config != null) {
                    val fontLoader = config.metadataLoader as FontMetadataLoader
                    synchronized(fontLoader.lock) {
                        // The executor is handed to the loader under its lock, before load is
                        // called.
                        fontLoader.executor = executor
                    }
                    (config.metadataLoader as EmojiCompat.MetadataRepoLoader).load(LoadCallbackBridge(callback, executor))
                } else {
                    throw RuntimeException("EmojiCompat font provider not available on this device.")
                }
            } catch (t: Throwable) {
                callback.onFailed(t)
                executor.shutdown()
            }
        }
    }

    /**
     * Calls a Cloud Function described by the argument map and completes the source with the
     * returned data. Every failure, including missing or mistyped arguments, bad URLs and call
     * errors, is set on the source.
     */
    private fun invokeCallable() {
        (first as FunctionsRegistry).also {
            val arguments = second as Map<String?, Any?>
            val source = third as TaskCompletionSource<Any?>

            try {
                val functions = FunctionsRegistry.getFunctions(arguments)
                val functionName = arguments.get("functionName") as String?
                val functionUri = arguments.get("functionUri") as String?
                val origin = arguments.get("origin") as String?
                val timeout = (arguments.get("timeout") as Number?)?.toInt()
                // limitedUseAppCheckToken is required; a missing value throws
                // NullPointerException, which completes the source with that exception.
                val limitedUseAppCheckToken = arguments.get("limitedUseAppCheckToken")!! as Boolean
                val parameters = arguments.get("parameters")
                // An origin sets the emulator host and port. An origin without a port gives -1
                // from getPort, and one without a host throws at host!!.
                if (origin != null) {
                    val uri = Uri.parse(origin)
                    val host = uri.host!!
                    val port = uri.port
                    functions.emulatorSettings = EmulatedServiceSettings(host, port)
                }
                val options = CallableOptions(limitedUseAppCheckToken)
                // functionName takes precedence over functionUri. With neither set,
                // IllegalArgumentException is thrown; a malformed functionUri throws
                // MalformedURLException.
                val callable = if (functionName != null) {
                    FunctionsCallable(functions, functionName, FunctionsCallOptions(options))
                } else if (functionUri != null) {
                    val url = URL(functionUri)
                    FunctionsCallable(functions, url, FunctionsCallOptions(options))
                } else {
                    throw IllegalArgumentException("Either functionName or functionUri must be set")
                }
                // timeout is read in milliseconds, so 30000 means 30 seconds. When it is absent,
                // the options keep their own timeout.
                if (timeout != null) {
                    val callOptions = callable.options as FunctionsCallOptions
                    callOptions.timeout = timeout.toLong()
                    callOptions.timeoutUnit = TimeUnit.MILLISECONDS
                }
                // The call is awaited on this thread with the parameters value, which may be null.
                val result = Tasks.await(callable.call(parameters)) as FunctionsResult
                source.setResult(result.data)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
    }

    /**
     * Delivers the value and the error to the registration's listener only while the registration
     * is not muted, so one muted before this runs drops the event.
     */
    private fun deliverEvent() {
        (first as ListenerRegistration).also { registration ->
            val value = second
            val error = third as FirestoreException?
            if (!registration.muted) {
                registration.listener.onEvent(value, error)
            }
        }
    }

    /**
     * Starts a server-streaming ExecutePipeline call when the network is enabled. Otherwise it
     * fails the request's completion with UNAVAILABLE and makes no call.
     */
    private fun executePipelineStream() {
        (first as FirestoreClient).also { firestoreClient ->
            val request = second as ExecutePipelineRequest
            val pipelineRequest = third as PipelineRequest
            val remoteStore = firestoreClient.remoteStore

            if (remoteStore.networkEnabled) {
                val datastore = remoteStore.datastore as Datastore
                val channel = datastore.channel
                // The call descriptor is built once and cached.
                var descriptor = Support.executePipelineDescriptor
                // The descriptor is checked again inside the class lock, so two threads racing
                // here build only one descriptor.
                if (descriptor == null) {
                    synchronized(Support::class.java) {
                        descriptor = Support.executePipelineDescriptor
                        if (descriptor == null) {
                            val builder = CallDescriptorBuilder()
                            // The descriptor is marked server-streaming and uses proto marshallers
                            // built from the default request and response instances.
                            builder.type = MethodDescriptor.MethodType.SERVER_STREAMING
                            builder.fullMethodName = MethodDescriptor.generateFullMethodName(
                                "google.firestore.v1.Firestore",
                                "ExecutePipeline"
                            )
                            builder.sampledToLocalTracing = true
                            builder.requestMarshaller = ProtoMarshaller(ExecutePipelineRequest.defaultInstance())
                            builder.responseMarshaller = ProtoMarshaller(ExecutePipelineResponse.defaultInstance())
                            descriptor = builder.build()
                            Support.executePipelineDescriptor = descriptor
                        }
                    }
                }
                val observer = PipelineStreamObserver(datastore, pipelineRequest)
                // The call starts only after the channel task completes, running on the provider's
                // queue executor. The outcome is handled on the channel's queue executor, together
                // with the observer and the request.
                val callProvider = channel.callProvider
                (callProvider.channelTask as Task<Any?>).continueWithTask(
                    (callProvider.asyncQueue as AsyncQueueRef).executor,
                    DispatchCallback(7, callProvider, descriptor)
                ).addOnCompleteListener(
                    channel.asyncQueue.executor,
                    QueuedCallback(channel, observer, request, 6)
                )
            } else {
                // Nothing is sent; the request's completion fails at once with this exception.
                val exception = FirestoreException(
                    "Failed to get result from server.",
                    FirestoreErrorCode.UNAVAILABLE
                )
                (pipelineRequest.completion as TaskCompletionSource<Any?>).setException(exception)
            }
        }
    }
}
