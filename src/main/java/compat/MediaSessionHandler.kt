/*
 * Packs several unrelated helpers into one class, where the kind set by each constructor fixes
 * what target, channel, extra and enabled mean. Kind 0 watches the audio spatializer, and kind 1
 * wraps an ExtractorOutput so each text track gets one TranscodingTrack. Kind 2 guards a KeyMap and
 * queues at most one disk write, and kind 3 posts receiver tasks on a handler. Kind 5 builds a
 * name{key=value} string from a linked ValueNode list, kind 6 forwards media keys to a method
 * channel, kind 7 fills a custom-tabs VIEW intent and kind 8 prints database info. Every method
 * casts fields to the types its own kind stored, so calling it on another kind fails with a cast
 * exception.
 */
package compat

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.opengl.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import androidx.browser.customtabs.CustomTabsIntent
import androidx.media3.common.C
import androidx.media3.common.audio.AudioBecomingNoisyManager
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.Clock
import androidx.media3.common.util.HandlerWrapper
import androidx.media3.common.util.TimedValueQueue
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.SubtitleParser
import audio.AudioEventReceiver
import audio.ReceiverTask
import com.google.firebase.firestore.model.DatabaseId
import com.lorlatra.app.MainActivity
import concurrent.HandlerExecutor
import handlers.MediaCallHandler
import helpers.IntentOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Arrays
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import keys.KeyMap
import kotlin.math.sqrt
import nodes.ValueNode
import platform.BackgroundCompat
import app.storage.StorageHelper
import strings.StringValueNode
import subtitles.TranscodingTrack
import tasks.WriteTask
import view.PlatformCompat
import work.WorkHolder
import workers.Workers

/**
 * Shared holder whose fields are used differently depending on [kind].
 */
class MediaSessionHandler : ExtractorOutput {
    /**
     * Used for kinds without a dedicated constructor, such as 8, whose toString reads a DatabaseId
     * from target and a host string from extra.
     */
    constructor(target: Any?, channel: Any?, extra: Any?, enabled: Boolean, kind: Int) {
        this.kind = kind
        this.target = target
        this.channel = channel
        this.extra = extra
        this.enabled = enabled
    }

    /**
     * Kind 0. A SpatializerStateListener wrapping listener is registered only when an AudioManager
     * exists and lowVolume is not true; its callbacks run through a Handler on the calling
     * thread's looper, so Looper.myLooper()!! requires a looper thread. enabled starts as whether
     * immersiveAudioLevel is nonzero.
     */
    constructor(context: Context?, listener: Runnable?, lowVolume: Boolean?) {
        kind = 0
        val manager = if (context != null) AudioManagerCompat.getAudioManager(context) else null
        if (manager != null && (lowVolume == null || !lowVolume)) {
            val spatializer = manager.spatializer
            target = spatializer
            enabled = spatializer.immersiveAudioLevel != 0
            val handler = Handler(Looper.myLooper()!!)
            channel = handler
            val stateListener = SpatializerStateListener(listener)
            extra = stateListener
            spatializer.addOnSpatializerStateChangedListener(HandlerExecutor(handler, 2), stateListener)
        } else {
            target = null
            enabled = false
            channel = null
            extra = null
        }
    }

    /**
     * Kind 7 creates a VIEW intent and leaves extra null, so buildIntent can create
     * ActivityOptions lazily; enabled later feeds the instant-apps extra. Every other kind gets
     * two 16-float matrices and a TimedValueQueue of them.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                target = Intent("android.intent.action.VIEW")
                channel = IntentOptions(27)
                enabled = true
                extra = null
            }
            else -> {
                target = FloatArray(16)
                channel = FloatArray(16)
                extra = TimedValueQueue<FloatArray>()
                enabled = false
            }
        }
    }

    /**
     * Kind 6 keeps the activity in target so forwardMediaKey can read its window focus, and
     * installs a MediaCallHandler on the method channel. extra starts null; forwardMediaKey and
     * release treat a non-null extra as a MediaSessionCompat.
     */
    constructor(context: MainActivity, messenger: BinaryMessenger) {
        kind = 6
        target = context
        enabled = false
        extra = null
        val methodChannel = MethodChannel(messenger, "com.lorlatra.app/media_session")
        channel = methodChannel
        methodChannel.setMethodCallHandler(MediaCallHandler(this, 4))
    }

    /**
     * Kind 1. extra maps track ids to TranscodingTrack wrappers, and enabled later records whether
     * any track other than a text or metadata track was opened.
     */
    constructor(output: ExtractorOutput, parserFactory: SubtitleParser.Factory) {
        kind = 1
        target = output
        channel = parserFactory
        extra = SparseArray<TranscodingTrack>()
        enabled = false
    }

    /**
     * Kind 3. extra is the handler built on looper that setActive posts to, while the
     * AudioEventReceiver gets its own handler built on callbackLooper.
     */
    constructor(context: Context, looper: Looper, callbackLooper: Looper, listener: AudioBecomingNoisyManager.Listener, clock: Clock) {
        kind = 3
        enabled = false
        target = context.applicationContext
        extra = clock.createHandler(looper, null)
        channel = AudioEventReceiver(this, clock.createHandler(callbackLooper, null), listener)
    }

    /**
     * Kind 5. channel stays the sentinel head of the ValueNode list and extra tracks its tail, so
     * appends take constant time and toString starts after the head. enabled decides whether null
     * values are omitted.
     */
    constructor(tag: String) {
        kind = 5
        val head = ValueNode(26)
        channel = head
        extra = head
        enabled = false
        target = tag
    }

    /**
     * Kind 2. The KeyMap is sized 8192 when large is true and 1024 otherwise, and its mark starts
     * false. channel is null until tryClaim queues a WriteTask there.
     */
    constructor(userMetadata: WorkHolder, large: Boolean) {
        kind = 2
        extra = userMetadata
        channel = AtomicReference<Any?>(null)
        enabled = large
        target = AtomicMarkableReference<KeyMap>(KeyMap(if (large) 8192 else 1024), false)
    }

    override fun seekMap(index: SeekMap) {
        val output = target as ExtractorOutput
        output.seekMap(index)
    }

    /**
     * Links a new node after the current tail and makes it the new tail; this and addString work
     * only on the kind-5 list.
     */
    fun addEntry(value: Any?, name: String?) {
        val node = ValueNode(26)
        val tail = this.extra as ValueNode
        tail.next = node
        this.extra = node
        node.value = value
        node.name = name
    }

    /**
     * Longs and booleans are stored in their string form in a StringValueNode, so toString prints
     * them even when nulls are omitted.
     */
    fun addLong(key: String?, value: Long) {
        addString(key, value.toString())
    }

    fun addBoolean(key: String?, value: Boolean) {
        addString(key, value.toString())
    }

    fun addString(key: String?, value: String?) {
        val node: ValueNode = StringValueNode(26)
        val tail = this.extra as ValueNode
        tail.next = node
        this.extra = node
        node.value = value
        node.name = key
    }

    /**
     * Always forwards to the wrapped output first. Wrapped text tracks are marked ended only
     * when some track other than a text or metadata track was opened.
     */
    override fun endTracks() {
        @Suppress("UNCHECKED_CAST")
        val tracks = this.extra as SparseArray<TranscodingTrack>
        val output = this.target as ExtractorOutput
        output.endTracks()
        if (this.enabled) {
            for (i in 0 until tracks.size()) {
                tracks.valueAt(i).ended = true
            }
        }
    }

    /**
     * Fills the VIEW intent with custom-tabs extras on every call. It adds a null session binder
     * only when none is present, sets the instant-apps flag from enabled and share state 0, and
     * adds an Accept-Language header from the first adjusted default locale unless the headers
     * bundle already has one. For example, locales [fr-FR, en-US] give the header fr-FR.
     */
    fun buildIntent(): StorageHelper {
        val intent = target as Intent
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val extras = Bundle()
            extras.putBinder("android.support.customtabs.extra.SESSION", null)
            intent.putExtras(extras)
        }
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", enabled)
        intent.putExtras(Bundle())

        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", CustomTabsIntent.SHARE_STATE_DEFAULT)

        val sdk = Build.VERSION.SDK_INT

        val locales = LocaleList.getAdjustedDefault()
        val languageTag = if (locales.size() > 0) locales.get(0).toLanguageTag() else null
        if (!TextUtils.isEmpty(languageTag)) {
            val extraHeaders = if (intent.hasExtra("com.android.browser.headers")) {
                intent.getBundleExtra("com.android.browser.headers")
            } else {
                Bundle()
            }
            if (!extraHeaders!!.containsKey("Accept-Language")) {
                extraHeaders.putString("Accept-Language", languageTag)
                intent.putExtra("com.android.browser.headers", extraHeaders)
            }
        }

        // On API 34 and up, one ActivityOptions is created in extra and reused on later calls. On
        // 36 and up, background interaction is allowed unless the intent's
        // DISABLE_BACKGROUND_INTERACTION extra is true. Below 34, extra stays null and the options
        // bundle passed on is null.
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (extra == null) extra = ActivityOptions.makeBasic()
            PlatformCompat.prepareOptions(extra as ActivityOptions)
        }
        if (sdk >= 36) {
            if (extra == null) extra = ActivityOptions.makeBasic()
            val disableBgInteraction =
                intent.getBooleanExtra(
                    "androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION",
                    false,
                )
            BackgroundCompat.setBackgroundInteraction((extra as ActivityOptions), !disableBgInteraction)
        }

        val options = extra as ActivityOptions?
        return StorageHelper(0, intent, options?.toBundle())
    }

    /**
     * Does nothing while enabled is false, which release sets. The controller's package is looked
     * up only when the origin is exactly "transport" and a session is held; otherwise it logs
     * "none". After logging, mediaKeyPressed is called on the method channel with the key.
     */
    fun forwardMediaKey(key: String?, origin: String?) {
        if (!enabled) return
        val controllerInfo =
            if (origin == "transport" && extra != null) {
                (extra as MediaSessionCompat).currentControllerInfo
            } else {
                null
            }
        val ownerName = (if (controllerInfo != null) controllerInfo.packageName else null) ?: "none"
        val windowFocus = (target as? Activity)?.hasWindowFocus()
        Log.i(
            "MediaSessionHandler",
            "forwarding player media key=$key origin=$origin controller=$ownerName windowFocus=$windowFocus",
        )
        (channel as MethodChannel).invokeMethod("mediaKeyPressed", key, null)
    }

    /**
     * Disables forwarding, then tears down any held session. On API 27 the MediaSession's private
     * mCallback handler is cleared by reflection, and any failure there is only logged, before the
     * callback is unset and the session is released. extra is nulled either way, so a second call
     * only clears the flag.
     */
    fun release() {
        enabled = false
        val session = extra as MediaSessionCompat?
        if (session != null) {
            session.release()
        }
        extra = null
    }

    /**
     * Posts ReceiverTask 0 when switching on and 1 when switching off, and only on a real change,
     * so repeated calls with the same value post nothing. enabled is updated on the caller's
     * thread right after posting.
     */
    fun setActive(active: Boolean) {
        val handler = extra as HandlerWrapper
        if (active == enabled) return
        if (active) {
            handler.post(
                ReceiverTask(
                    this,
                    0,
                ),
            )
            enabled = true
        } else {
            handler.post(ReceiverTask(this, 1))
            enabled = false
        }
    }

    /**
     * Returns false only when KeyMap.update rejects the change. Otherwise it sets the mark under
     * the lock and then queues at most one WriteTask on the disk worker: the compare-and-set from
     * null installs this call's task, and if a task is already pending it returns true without
     * queuing. The loop repeats only when the compare-and-set fails and the slot then reads null
     * again.
     */
    fun tryClaim(key: String?, value: String?): Boolean {
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val markable = target as AtomicMarkableReference<KeyMap>
            if (!markable.reference.update(key, value)) {
                return false
            }
            markable.set(markable.reference, true)
        }
        val task = WriteTask(this, 12)
        @Suppress("UNCHECKED_CAST")
        val ref = channel as AtomicReference<Any?>
        while (true) {
            if (ref.compareAndSet(null, task)) {
                ((extra as WorkHolder).workers as Workers).diskWorker.submit(task)
                return true
            }
            if (ref.get() != null) return true
        }
    }

    /**
     * Any type other than text or metadata sets enabled, which endTracks reads. For example, track(1, 2)
     * passes straight through and sets enabled, while track(4, 5) passes through without setting
     * it.
     */
    override fun track(id: Int, type: Int): TrackOutput {
        val output = this.target as ExtractorOutput
        if (type != C.TRACK_TYPE_TEXT && type != C.TRACK_TYPE_METADATA) {
            this.enabled = true
        }
        if (type != C.TRACK_TYPE_TEXT) {
            return output.track(id, type)
        }
        // Text tracks are wrapped once per id and reused.
        @Suppress("UNCHECKED_CAST")
        val tracks = this.extra as SparseArray<TranscodingTrack>
        val existing = tracks[id]
        if (existing != null) {
            return existing
        }
        val created = TranscodingTrack(output.track(id, type), this.channel as SubtitleParser.Factory)
        tracks.put(id, created)
        return created
    }

    /**
     * Kind 5 renders tag{name=value, ...}, skipping plain ValueNodes with null values when enabled
     * is true, and nodes without a name print the value alone. Array values go through
     * Arrays.deepToString of a one-element wrapper with the outer brackets cut off, so an int
     * array of 1 and 2 prints as [1, 2]. Kind 8 prints DatabaseInfo(databaseId:<target>
     * host:<extra>), and any other kind falls back to Object.toString.
     */
    override fun toString(): String {
        when (kind) {
            5 -> {
                val omitNulls = enabled
                val sb = StringBuilder(32)
                sb.append(target as String?)
                sb.append('{')
                var node = (channel as ValueNode).next
                var separator = ""
                while (node != null) {
                    val value = node.value
                    if (node is StringValueNode || value != null || !omitNulls) {
                        sb.append(separator)
                        val name = node.name
                        if (name != null) {
                            sb.append(name)
                            sb.append('=')
                        }
                        if (value != null && value.javaClass.isArray) {
                            val asList = Arrays.deepToString(arrayOf(value))
                            sb.append(asList, 1, asList.length - 1)
                        } else {
                            sb.append(value)
                        }
                        separator = ", "
                    }
                    node = node.next
                }
                return sb.append('}').toString()
            }
            8 -> {
                val sb = StringBuilder("DatabaseInfo(databaseId:")
                val dbInfo = target as DatabaseId?
                sb.append(dbInfo).append(" host:")
                return sb.append(extra as String?).append(")").toString()
            }
        }
        return super.toString()
    }

    /**
     * channel, target and kind keep what the constructor stored; only extra and enabled change
     * afterwards.
     */
    @JvmField
    val channel: Any?
    @JvmField
    var enabled: Boolean
    @JvmField
    var extra: Any?
    @JvmField
    val kind: Int
    @JvmField
    val target: Any?

    companion object {
        // Resets the output to identity, then writes a rotation about the Y axis from elements 8
        // and 10 of rotationMatrix, normalised by their length. For example, 3 and 4 give length
        // 5, so elements 0 and 10 become 0.8, element 2 becomes 0.6 and element 8 becomes -0.6. If
        // both inputs are zero, those entries become NaN.
        @JvmStatic
        fun makeRotationMatrix(rotatedProjectionMatrix: FloatArray, rotationMatrix: FloatArray) {
            Matrix.setIdentityM(rotatedProjectionMatrix, 0)
            val length = sqrt(
                (rotationMatrix[10] * rotationMatrix[10]) +
                    (rotationMatrix[8] * rotationMatrix[8]),
            )
            rotatedProjectionMatrix[0] = rotationMatrix[10] / length
            rotatedProjectionMatrix[2] = rotationMatrix[8] / length
            rotatedProjectionMatrix[8] = -rotationMatrix[8] / length
            rotatedProjectionMatrix[10] = rotationMatrix[10] / length
        }
    }
}
