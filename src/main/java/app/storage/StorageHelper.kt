/*
 * Bundles several unrelated roles into one class and picks the role by the constructor used and
 * the kind number it passes. The roles are a removable or document-tree storage layer, an audio
 * sink wrapper that counts calls in AudioSinkStats, a MediaCodec adapter, a keyset handle that
 * parses, validates and re-serializes keys, a JSON-to-value parser for typed values, timestamps
 * and filters, and a few small builders and callbacks. Each role keeps its state only in delegate
 * and extra, and each method casts them to the types its role put there. Calling a method from
 * another role fails at that cast. The storage methods chain together: storageRootUri checks the
 * saved location, resolveFile confines file paths to it, and status, createDocument and delete
 * build on both.
 */
package app.storage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.provider.DocumentsContract
import android.util.Base64
import android.util.Log
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.Surface
import android.widget.EditText

import androidx.media3.common.AudioAttributes
import androidx.media3.common.AuxEffectInfo
import androidx.media3.common.Format
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Clock
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.TrackOutput

import app.audio.AudioSinkStats
import app.dispatch2.ActionDispatcher
import app.emoji.EmojiEditableFactory
import app.emoji.EmojiTextWatcher
import app.jobs.ErrorCodes
import app.jobs.SettingsStore
import app.jobs.StorageOutputStream

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.crypto.tink.KeyStatus
import com.google.crypto.tink.config.GlobalTinkFlags
import com.google.crypto.tink.daead.AesSivParameters
import com.google.crypto.tink.internal.TinkBugException
import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.ClientVersionProvider
import com.google.firebase.auth.internal.RecaptchaActivity
import com.google.firebase.auth.internal.RecaptchaFailureHook
import com.google.firebase.firestore.core.FieldFilter
import com.google.firebase.firestore.core.FieldFilter.Operator
import com.google.firebase.firestore.model.DatabaseId
import com.google.firebase.firestore.model.FieldPath
import com.google.firebase.firestore.model.ResourcePath
import com.google.firebase.firestore.model.Values
import com.google.firebase.firestore.remote.RemoteSerializer
import com.google.firestore.v1.ArrayValue
import com.google.firestore.v1.MapValue
import com.google.firestore.v1.Value
import com.google.protobuf.ByteString
import com.google.protobuf.ProtoTimestamp
import com.google.type.LatLng

import compat.MediaSessionHandler

import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.android.KeyboardManager.Responder
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.embedding.engine.systemchannels.KeyEventReplyHandler
import io.grpc.Attributes

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.IdentityHashMap
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import mediacodec.FrameRenderedForwarder
import mediacodec.MediaCodecAdapter
import mediacodec.OnFrameRenderedListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import tink.KeyData
import tink.Keyset
import tink.KeysetEntry
import tink.KeysetKey
import tink.LegacyProtoKey
import tink.MutablePrimitiveRegistry
import tink.MutableSerializationRegistry
import tink.ParserIndex
import tink.PrimitiveWrapper
import tink.ProtoKeySerialization
import tink.Util

/**
 * Serves one of several roles, selected by [kind]; [delegate] and [extra] hold the state of that role.
 */
class StorageHelper(
    @JvmField val kind: Int,
    @JvmField var delegate: Any?,
    @JvmField var extra: Any?
) : AudioSink, Flow<Any?>, MediaCodecAdapter, OnFailureListener, OnCompleteListener<Uri>, Responder {
    /**
     * Leaves delegate and extra null. Methods such as setKeySize, putAttribute or fromArguments
     * must fill them before other methods of that role cast them.
     */
    constructor(kind: Int) : this(kind, null, null) {
    }

    /**
     * The storage methods cast delegate to a Context and extra to a SettingsStore. This
     * constructor leaves extra null, so it must be assigned before storageRootUri, status or
     * storageId run, or their casts fail.
     */
    constructor(context: Context?, kind: Int) : this(kind, context, null) {
    }

    /**
     * The recording storage layer: delegate is the Context and extra the SettingsStore.
     */
    constructor(context: Context, settings: SettingsStore) : this(-1, context, settings)

    /**
     * The callback is only checked for null and is not kept. onFailure later uses delegate, the
     * completion source, and extra, the context.
     */
    constructor(callback: Responder.OnKeyEventHandledCallback?, completionSource: TaskCompletionSource<*>?, context: Context?) : this(10, completionSource, context) {
        Objects.requireNonNull(callback)
    }

    /**
     * extra becomes the finished parameter Bundle and delegate becomes the empty custom-parameter
     * Bundle, which is stored in it under the custom-params key. putStrings adds entries to that
     * same delegate Bundle afterwards. The app's checkNotDeleted() is called before its fields are read, both
     * times.
     */
    constructor(auth: FirebaseAuth, providerId: String?) : this(8, Bundle(), Bundle()) {
        val parameters = extra as Bundle
        val customParameters = delegate as Bundle
        val app = auth.app
        app.checkNotDeleted()
        parameters.putString("com.google.firebase.auth.KEY_API_KEY", app.options.apiKey)
        parameters.putString("com.google.firebase.auth.KEY_PROVIDER_ID", providerId)
        parameters.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParameters)
        parameters.putString("com.google.firebase.auth.internal.CLIENT_VERSION", ClientVersionProvider.getInstance().getVersion())
        parameters.putString("com.google.firebase.auth.KEY_TENANT_ID", auth.tenantId)
        val currentApp = auth.app
        currentApp.checkNotDeleted()
        parameters.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", currentApp.name)
        parameters.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", auth.customAuthDomain)
    }

    /**
     * Kind 12 keeps the channel in delegate and a new CharacterCombiner in extra. handleEvent uses the latter to turn
     * each event's unicode character into the character it sends.
     */
    constructor(channel: KeyEventChannel?) : this(12, channel, KeyboardManager.CharacterCombiner()) {
    }

    /**
     * The stats are reset under their own lock, so sampleRate, channelCount and pcmEncoding start
     * as null until configure reports a format. restart() runs inside the same lock.
     */
    constructor(sink: DefaultAudioSink?, diagnostics: AudioSinkStats) : this(1, sink, diagnostics) {
        synchronized(diagnostics) {
            diagnostics.enabled = true
            diagnostics.inputSampleRate = null
            diagnostics.inputChannelCount = null
            diagnostics.inputPcmEncoding = null
            diagnostics.restart()
        }
    }

    /**
     * Kind 16 keeps a second-precision ISO pattern in delegate, which parseTimestamp uses, and the
     * serializer in extra, which decodeResourceName uses.
     */
    constructor(serializer: RemoteSerializer?) : this(16, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH), serializer) {
        // The calendar is set to UTC so that parsed wall-clock text becomes epoch seconds without
        // a local zone shift. parseTimestamp applies any explicit offset itself.
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        // A change date of Long.MIN_VALUE makes the calendar proleptic Gregorian for every date,
        // so very early timestamps are not reinterpreted under Julian rules.
        calendar.setGregorianChange(Date(Long.MIN_VALUE))
        (delegate as SimpleDateFormat).setCalendar(calendar)
    }

    /**
     * Kind 9 wraps a codec. On API 35 and later with a controller, the codec is added to the
     * controller's mediaCodecs set when the platform controller is absent or accepts it. release removes it
     * again with removeMediaCodec before releasing the codec.
     */
    constructor(codec: MediaCodec, controller: app.audiosink.LoudnessCodecController?) : this(9, codec, controller) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && controller != null) {
            val platformController = controller.loudnessCodecController as LoudnessCodecController?
            if (platformController == null || platformController.addMediaCodec(codec)) {
                Assertions.checkState(controller.mediaCodecs.add(codec))
            }
        }
    }

    constructor(attributes: grpc.Attributes?) : this(14, attributes, null) {
    }

    /**
     * Kind 5 attaches an EmojiTextWatcher instance, kept in extra, to the text field and then swaps in a shared
     * editable factory.
     */
    constructor(editText: EditText) : this(5, editText, EmojiTextWatcher(editText)) {
        editText.addTextChangedListener(extra as EmojiTextWatcher)
        // The check is repeated inside the lock, so concurrent first calls still create only one
        // factory. Every later instance reuses the factory stored in EmojiEditableFactory.sInstance.
        if (EmojiEditableFactory.sInstance == null) {
            synchronized(EmojiEditableFactory.INSTANCE_LOCK) {
                if (EmojiEditableFactory.sInstance == null) {
                    val factory = EmojiEditableFactory()
                    try {
                        // The lookup passes false so the class is not initialised. When the class
                        // cannot be found, sWatcherClass stays unset and the factory is still created and
                        // stored.
                        EmojiEditableFactory.sWatcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false,
                            EmojiEditableFactory::class.java.classLoader)
                    } catch (e: Throwable) {
                        // The watcher class is optional on this platform.
                    }
                    EmojiEditableFactory.sInstance = factory
                }
            }
        }
        editText.setEditableFactory(EmojiEditableFactory.sInstance)
    }

    /**
     * The duplicate and primary checks run only while the shared validateKeysetsOnParsing flag is set. When
     * it is clear, any entry list is accepted as given, even an empty one.
     */
    @Throws(GeneralSecurityException::class)
    constructor(entries: List<*>, metadata: Map<*, *>?) : this(3, entries, metadata) {
        if (GlobalTinkFlags.validateKeysetsOnParsing.getValue()) {
            val ids = HashSet<Int>()
            var hasPrimary = false
            for (item in entries) {
                val entry = item as KeysetEntry
                val id = entry.id
                // With ids 5, 7, 5, the third entry finds 5 already in the set and the constructor
                // throws before anything else is checked.
                if (ids.contains(id)) {
                    throw GeneralSecurityException("KeyID $id is duplicated in the keyset, and Tink is configured to reject such keysets with the flag validateKeysetsOnParsing.")
                }
                ids.add(id)
                if (entry.isPrimary) {
                    hasPrimary = true
                }
            }
            // The flag counted here is each entry's isPrimary field. At least one entry must have it set,
            // or construction throws.
            if (!hasPrimary) {
                throw GeneralSecurityException("Primary key id not found in keyset, and Tink is configured to reject such keysets with the flag validateKeysetsOnParsing.")
            }
        }
    }

    /**
     * Kind 7 holds two SparseIntArray instances, in delegate and extra. clear() empties only the
     * delegate array.
     */
    constructor() : this(7, SparseIntArray(), SparseIntArray()) {
    }

    companion object {
        /**
         * Accepts only statuses with ordinals 1, 2 or 3. Ordinal 0 and any higher ordinal are
         * treated as unknown by fromKeyset, entryAt and primitive.
         */
        @JvmStatic
        fun isKnownStatus(status: KeyStatusType): Boolean {
            val ordinal = status.ordinal
            return ordinal == 1 || ordinal == 2 || ordinal == 3
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun parseKey(key: KeysetKey): com.google.crypto.tink.Key {
            val serialization = toSerialization(key)
            val registry = MutableSerializationRegistry.globalInstance
            val parsers = registry.registry.get()
            val parserKey = ParserIndex(ProtoKeySerialization::class.java, serialization.objectIdentifier)
            if (!parsers.keyParserMap.containsKey(parserKey)) {
                return LegacyProtoKey(serialization)
            }
            return registry.parseKey(serialization)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toSerialization(key: KeysetKey): ProtoKeySerialization {
            val id = key.getKeyId()
            val idRequirement: Int? = if (key.getOutputPrefixType() == OutputPrefixType.RAW) null else id
            return ProtoKeySerialization.create(key.getKeyData().getTypeUrl(), key.getKeyData().getValue(), key.getKeyData().getKeyMaterialType(), key.getOutputPrefixType(), idRequirement)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toKeysetKey(key: com.google.crypto.tink.Key, status: KeyStatusType, id: Int): KeysetKey {
            val serialization = MutableSerializationRegistry.globalInstance.serializeKey(key) as ProtoKeySerialization
            val idRequirement = key.getIdRequirementOrNull()
            if (idRequirement != null && idRequirement != id) {
                throw GeneralSecurityException("Wrong ID set for key with ID requirement")
            }
            val keyBuilder = KeysetKey.newBuilder()
            val dataBuilder = KeyData.newBuilder()
            dataBuilder.copyOnWrite()
            KeyData.setTypeUrl(dataBuilder.instance, serialization.typeUrl)
            dataBuilder.copyOnWrite()
            KeyData.setValue(dataBuilder.instance, serialization.value)
            dataBuilder.copyOnWrite()
            KeyData.setKeyMaterialType(dataBuilder.instance, serialization.keyMaterialType)
            keyBuilder.copyOnWrite()
            KeysetKey.setKeyData(keyBuilder.instance, dataBuilder.build())
            keyBuilder.copyOnWrite()
            KeysetKey.setStatus(keyBuilder.instance, status)
            keyBuilder.copyOnWrite()
            KeysetKey.setKeyId(keyBuilder.instance, id)
            keyBuilder.copyOnWrite()
            KeysetKey.setOutputPrefixType(keyBuilder.instance, serialization.outputPrefixType)
            return keyBuilder.build()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun deleteRecursively(helper: StorageHelper, file: File) {
            val uri = Uri.fromFile(file)
            // resolveFile returns the canonical file, so comparing it with the absolute path
            // rejects anything outside the root and any entry whose canonical path differs from
            // its absolute path, such as one reached through a link.
            if (helper.resolveFile(uri).path != file.absolutePath) {
                throw IllegalArgumentException("storage_delete_failed")
            }
            if (file.isDirectory) {
                // A directory that cannot be listed throws before anything inside it is removed,
                // so nothing is half-deleted at this level.
                val files = file.listFiles() ?: throw IllegalStateException("storage_delete_failed")
                for (child in files) {
                    deleteRecursively(helper, child)
                }
            }
            if (!file.delete()) {
                throw IllegalArgumentException("storage_delete_failed")
            }
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun fromKeyset(keyset: Keyset): StorageHelper {
            if (keyset.getKeyCount() <= 0) {
                throw GeneralSecurityException("empty keyset")
            }
            val entries = ArrayList<KeysetEntry>(keyset.getKeyCount())
            for (item in keyset.getKeyList()) {
                val key = item as KeysetKey
                val id = key.getKeyId()
                var parseFailed = false
                val parsed: com.google.crypto.tink.Key = try {
                    parseKey(key)
                } catch (e: GeneralSecurityException) {
                    // With validation on, the first parse error aborts the whole keyset. With it
                    // off, the key is wrapped with LegacyProtoKey from its raw serialization and marked
                    // parseFailed, which entryAt and primitive later refuse.
                    if (GlobalTinkFlags.validateKeysetsOnParsing.getValue()) {
                        throw e
                    }
                    parseFailed = true
                    LegacyProtoKey(toSerialization(key))
                }
                if (GlobalTinkFlags.validateKeysetsOnParsing.getValue() && !isKnownStatus(key.getStatus())) {
                    throw GeneralSecurityException("Parsing of a single key failed (wrong status) and Tink is configured via validateKeysetsOnParsing to reject such keysets.")
                }
                // An entry is marked primary when its id equals the keyset's getPrimaryKeyId() value. Two keys
                // sharing that id would both be marked.
                entries.add(KeysetEntry(parsed, key.getStatus(), id, id == keyset.getPrimaryKeyId(), parseFailed))
            }
            // The entry list is read-only. The empty HashMap becomes extra, which property()
            // reads, so every property lookup on this handle throws until entries are added.
            return StorageHelper(Collections.unmodifiableList(entries), HashMap<Any?, Any?>())
        }

        @JvmStatic
        fun fromArguments(arguments: Map<*, *>): StorageHelper {
            val helper = StorageHelper(15)
            val viewId = arguments["viewId"]
            helper.delegate = if (viewId == null) null else if (viewId is Int) viewId.toLong() else viewId as Long
            helper.extra = arguments["saveDirectory"] as String?
            return helper
        }

        @JvmStatic
        fun groupCount(itemCount: Int, groupSize: Int): Int {
            var inGroup = 0
            var groups = 0
            for (index in 0 until itemCount) {
                inGroup++
                if (inGroup == groupSize) {
                    groups++
                    inGroup = 0
                } else if (inGroup > groupSize) {
                    groups++
                    inGroup = 1
                }
            }
            return if (inGroup + 1 > groupSize) groups + 1 else groups
        }
    }

    override fun getAudioTrackBufferSizeUs(): Long {
        return (delegate as DefaultAudioSink).getAudioTrackBufferSizeUs()
    }

    fun clear() {
        (delegate as SparseIntArray).clear()
    }

    override fun setListener(listener: AudioSink.Listener) {
        (delegate as DefaultAudioSink).setListener(listener)
    }

    /**
     * Opens the target with mode "wt", so existing content is truncated. Only IOException is
     * mapped to storage_unavailable. The IllegalArgumentException codes from resolveFile pass
     * through unchanged.
     */
    fun openOutput(uri: Uri): StorageOutputStream {
        val stream: OutputStream
        try {
            if (uri.scheme == "file") {
                stream = FileOutputStream(resolveFile(uri))
            } else {
                stream = (delegate as Context).contentResolver.openOutputStream(uri, "wt")
                    ?: throw IllegalStateException("storage_unavailable")
            }
        } catch (e: IOException) {
            throw IllegalStateException("storage_unavailable")
        }
        return StorageOutputStream(stream)
    }

    override fun getOutputFormat(): MediaFormat {
        return (delegate as MediaCodec).outputFormat
    }

    @Throws(IOException::class)
    fun resolveFile(uri: Uri): File {
        if (uri.scheme != "file") {
            throw IllegalArgumentException("storage_unavailable")
        }
        val root = storageRootUri()
        if (root.scheme != "file") {
            throw IllegalArgumentException("storage_changed")
        }
        val rootFile = File(root.path!!).canonicalFile
        val path = uri.path ?: throw IllegalStateException("storage_unavailable")
        val file = File(path).canonicalFile
        // With root /x/recordings, the path /x/recordings/a passes. /x/recordings2/a fails because
        // the prefix must include the separator, and /x/recordings/../b fails once it is
        // canonicalized to /x/b.
        if (file != rootFile && !file.path.startsWith(rootFile.path + File.separator)) {
            throw IllegalArgumentException("storage_unavailable")
        }
        return file
    }

    /**
     * getExternalFilesDirs can hold null for an unavailable volume, so those entries are dropped
     * first. A volume whose state check throws is treated as not removable, and duplicates are
     * removed after canonicalization.
     */
    fun removableStorageDirs(): List<File> {
        val dirs = (delegate as Context).getExternalFilesDirs(null)
        return dirs.filterNotNull()
            .filter { file ->
                try {
                    Environment.isExternalStorageRemovable(file) && Environment.getExternalStorageState(file) == "mounted"
                } catch (e: Exception) {
                    false
                }
            }
            .map { it.canonicalFile }
            .distinct()
    }

    override fun setOnFrameRenderedListener(listener: OnFrameRenderedListener, handler: Handler) {
        (delegate as MediaCodec).setOnFrameRenderedListener(FrameRenderedForwarder(this, listener, 1), handler)
    }

    /**
     * Reads the saved location and rechecks it on every call, so storage that was unplugged or had
     * its permission revoked is detected here rather than at write time.
     */
    fun storageRootUri(): Uri {
        val uriString = (extra as SettingsStore).setting("storage").optString("uri")
        if (uriString.isBlank()) {
            throw IllegalArgumentException("storage_required")
        }
        val uri = Uri.parse(uriString)
        if (uri.scheme == "file") {
            val path = uri.path ?: throw IllegalStateException("storage_unavailable")
            val canonicalFile = File(path).canonicalFile
            for (dir in removableStorageDirs()) {
                // A file URI is accepted only when it equals the recordings folder of a removable
                // volume that is currently mounted. An older path on a volume that is gone matches
                // nothing and ends in storage_unavailable.
                if (File(dir, "recordings").canonicalFile == canonicalFile) {
                    if (!canonicalFile.isDirectory) {
                        throw IllegalArgumentException("storage_unavailable")
                    }
                    return Uri.fromFile(canonicalFile)
                }
            }
            throw IllegalArgumentException("storage_unavailable")
        }
        // A tree URI must still hold a persisted permission that allows both reading and writing.
        // The tree is then turned into its root document URI, which the query in status and
        // createDocument need.
        for (permission in (delegate as Context).contentResolver.persistedUriPermissions) {
            if (permission.uri == uri && permission.isWritePermission && permission.isReadPermission) {
                return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
            }
        }
        throw IllegalArgumentException("storage_permission_lost")
    }

    override fun detachOutputSurface() {
        (delegate as MediaCodec).detachOutputSurface()
    }

    /**
     * Saves the new location first because status reads it from settings. Any failure, including a
     * probe that is not writable, restores the previous value before the exception is rethrown.
     */
    fun applyStorage(storage: JSONObject) {
        val settings = extra as SettingsStore
        val previous = settings.setting("storage")
        settings.putSetting("storage", storage)
        try {
            val result = status(true)
            // require throws IllegalArgumentException with the errorCode from status as its
            // message, or storage_unavailable when no code is present. The catch below then rolls
            // the settings back.
            require(result["writable"] == true) { result["errorCode"] as? String ?: "storage_unavailable" }
        } catch (e: Exception) {
            settings.putSetting("storage", previous)
            throw e
        }
    }

    override fun getInputBuffer(index: Int): ByteBuffer? {
        return (delegate as MediaCodec).getInputBuffer(index)
    }

    @Throws(IOException::class, JSONException::class)
    fun useAppOwnedStorage(): Map<String, Any?> {
        val dirs = removableStorageDirs()
        if (dirs.isEmpty()) {
            throw IllegalArgumentException("storage_unavailable")
        }
        if (dirs.size != 1) {
            throw IllegalArgumentException("storage_ambiguous")
        }
        val canonicalFile = File(dirs.first(), "recordings").canonicalFile
        // The canonical recordings folder must sit directly in the volume directory. This catches
        // a recordings entry that resolves somewhere else.
        if (canonicalFile.parentFile != dirs.first()) {
            throw IllegalArgumentException("storage_unavailable")
        }
        if (!canonicalFile.isDirectory && !canonicalFile.mkdirs()) {
            throw IllegalArgumentException("storage_read_only")
        }
        applyStorage(JSONObject().put("uri", Uri.fromFile(canonicalFile).toString()).put("appOwned", true))
        // applyStorage has already probed the location. This second status call builds the map
        // returned to the caller after the settings are saved.
        return status(true)
    }

    override fun setOutputSurface(surface: Surface) {
        (delegate as MediaCodec).setOutputSurface(surface)
    }

    /**
     * The identity map compares keys by reference, so two equal but distinct keys are kept as
     * separate entries. buildAttributes merges this map in later.
     */
    fun putAttribute(key: Attributes.Key<Any?>, value: Any?) {
        if (extra == null) {
            extra = IdentityHashMap<Any?, Any?>(1)
        }
        (extra as IdentityHashMap<Any?, Any?>)[key] = value
    }

    override fun setAudioSessionId(audioSessionId: Int) {
        (delegate as DefaultAudioSink).setAudioSessionId(audioSessionId)
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        if (size != 32 && size != 48 && size != 64) {
            throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported", size))
        }
        delegate = size
    }

    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport {
        return (delegate as DefaultAudioSink).getFormatOffloadSupport(format)
    }

    @Throws(IOException::class)
    fun sizeOf(uri: Uri): Long {
        if (uri.scheme == "file") {
            return resolveFile(uri).length()
        }
        val cursor = (delegate as Context).contentResolver.query(uri, arrayOf("_size"), null, null, null)
            ?: return 0L
        return cursor.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        }
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        // The generation is read before the forwarded call. The position is recorded only if no
        // new generation started while that call ran. A negative position is stored as null.
        val generation = (extra as AudioSinkStats).currentGeneration()
        val positionUs = (delegate as DefaultAudioSink).getCurrentPositionUs(sourceEnded)
        val stats = extra as AudioSinkStats
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.positionObserved = true
                stats.positionUs = if (positionUs < 0L) null else positionUs
            }
        }
        return positionUs
    }

    /**
     * Probes the saved location with a write and throws its error code, storage_unavailable when
     * it has none, unless it is writable.
     */
    fun ensureWritable() {
        val result = status(true)
        require(result["writable"] == true) { result["errorCode"] as? String ?: "storage_unavailable" }
    }

    /**
     * Hashes the saved URI string with SHA-256 and keeps the first 12 bytes as 24 lowercase hex
     * characters. When no location is saved, it returns an empty string instead of hashing.
     */
    fun storageId(): String {
        val uri = (extra as SettingsStore).setting("storage").optString("uri")
        if (uri.isBlank()) {
            return ""
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray(Charsets.UTF_8))
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    override fun playToEndOfStream() {
        (delegate as DefaultAudioSink).playToEndOfStream()
    }

    override fun getOutputBuffer(index: Int): ByteBuffer? {
        return (delegate as MediaCodec).getOutputBuffer(index)
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        (delegate as Flow<Any?>).collect(datastore.PreferenceValueCollector(collector, extra as datastore.PreferencesKey, 1))
    }

    /**
     * delegate and extra are parallel arrays, so a matching index in the type array selects the
     * output at the same index. A type that is not found is logged and gets a new DiscardingTrackOutput rather than
     * an error.
     */
    fun trackFor(type: Int): TrackOutput {
        val types = delegate as IntArray
        for (index in types.indices) {
            if (type == types[index]) {
                return (extra as Array<SampleQueue>)[index]
            }
        }
        androidx.media3.common.util.Log.e("BaseMediaChunkOutput", "Unmatched track of type: $type")
        return DiscardingTrackOutput()
    }

    override fun setAudioAttributes(attributes: AudioAttributes) {
        (delegate as DefaultAudioSink).setAudioAttributes(attributes)
    }

    override fun getFormatSupport(format: Format): Int {
        return (delegate as DefaultAudioSink).getFormatSupport(format)
    }

    override fun releaseOutputBuffer(index: Int, renderTimeNs: Long) {
        (delegate as MediaCodec).releaseOutputBuffer(index, renderTimeNs)
    }

    override fun dequeueInputBufferIndex(): Int {
        return (delegate as MediaCodec).dequeueInputBuffer(0L)
    }

    override fun setOutputStreamOffsetUs(timeUs: Long) {
    }

    override fun subscribeToVendorParameters(parameters: ArrayList<*>) {
        (delegate as MediaCodec).subscribeToVendorParameters(parameters as List<String>)
    }

    override fun setSkipSilenceEnabled(enabled: Boolean) {
        (delegate as DefaultAudioSink).setSkipSilenceEnabled(enabled)
    }

    @Throws(AudioSink.ConfigurationException::class)
    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        // Format fields are recorded only if the generation did not change during the call. Sample
        // rate or channel count of 0 or less, and a PCM encoding that is not positive, are stored
        // as null.
        val generation = (extra as AudioSinkStats).currentGeneration()
        (delegate as DefaultAudioSink).configure(inputFormat, specifiedBufferSize, outputChannels)
        val stats = extra as AudioSinkStats
        val sampleRate = inputFormat.sampleRate
        val channelCount = inputFormat.channelCount
        val pcmEncoding = inputFormat.pcmEncoding
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.inputSampleRate = if (sampleRate <= 0) null else sampleRate
                stats.inputChannelCount = if (channelCount <= 0) null else channelCount
                stats.inputPcmEncoding = if (pcmEncoding > 0) pcmEncoding else null
            }
        }
    }

    override fun handleDiscontinuity() {
        (delegate as DefaultAudioSink).handleDiscontinuity()
    }

    override fun unsubscribeFromVendorParameters(parameters: ArrayList<*>) {
        (delegate as MediaCodec).unsubscribeFromVendorParameters(parameters as List<String>)
    }

    override fun setPlaybackParameters(parameters: PlaybackParameters) {
        (delegate as DefaultAudioSink).setPlaybackParameters(parameters)
    }

    @Throws(JSONException::class)
    fun useExternalTree(uri: Uri) {
        if (uri.authority != "com.android.externalstorage.documents") {
            throw IllegalArgumentException("usb_storage_required")
        }
        val treeDocumentId = DocumentsContract.getTreeDocumentId(uri)
        if (treeDocumentId.substringBefore(':').equals("primary", ignoreCase = true)) {
            throw IllegalArgumentException("usb_storage_required")
        }
        applyStorage(JSONObject().put("uri", uri.toString()).put("appOwned", false))
    }

    override fun isEnded(): Boolean {
        return (delegate as DefaultAudioSink).isEnded()
    }

    override fun getSkipSilenceEnabled(): Boolean {
        return (delegate as DefaultAudioSink).getSkipSilenceEnabled()
    }

    /**
     * Each entry goes into the delegate Bundle, the one the auth constructor registered under the
     * custom-params key. The casts throw on keys or values that are not strings.
     */
    fun putStrings(values: Map<*, *>) {
        for ((key, value) in values) {
            (delegate as Bundle).putString(key as String?, value as String?)
        }
    }

    /**
     * The pause is counted only when the generation read before the call still matches afterwards.
     * The same pattern holds in flush, play, reset and handleBuffer.
     */
    override fun pause() {
        val generation = (extra as AudioSinkStats).currentGeneration()
        (delegate as DefaultAudioSink).pause()
        val stats = extra as AudioSinkStats
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.pauseCalls += 1L
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildParameters(): tink.AesSivParameters {
        val keySize = delegate as Int? ?: throw GeneralSecurityException("Key size is not set")
        val variant = extra as AesSivParameters.Variant? ?: throw GeneralSecurityException("Variant is not set")
        return tink.AesSivParameters(keySize, variant)
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return (delegate as DefaultAudioSink).playbackParameters
    }

    /**
     * Keys added through putAttribute override the existing attributes, and existing keys not
     * overridden are copied over. After the merge, extra is cleared, so a second call returns the
     * same object without copying again.
     */
    fun buildAttributes(): grpc.Attributes {
        val newData = extra as IdentityHashMap<Any?, Any?>?
        if (newData != null) {
            for (entry in (delegate as grpc.Attributes).data.entries) {
                if (!newData.containsKey(entry.key)) {
                    newData[entry.key as Attributes.Key<Any?>] = entry.value
                }
            }
            delegate = grpc.Attributes(newData)
            extra = null
        }
        return delegate as grpc.Attributes
    }

    override fun queueSecureInputBuffer(index: Int, cryptoInfo: CryptoInfo, presentationTimeUs: Long, flags: Int) {
        (delegate as MediaCodec).queueSecureInputBuffer(index, 0, cryptoInfo.frameworkCryptoInfo, presentationTimeUs, flags)
    }

    /**
     * Never throws. Any failure is turned into a map with available and writable set to false and
     * an errorCode from ErrorCodes, using storage_unavailable as the default.
     */
    fun status(probeWrite: Boolean): Map<String, Any?> {
        val context = delegate as Context
        try {
            val uri = storageRootUri()
            val displayName: String
            if (uri.scheme == "file") {
                val file = resolveFile(uri)
                if (!file.canWrite()) {
                    throw IllegalArgumentException("storage_read_only")
                }
                // The display name is the second non-empty path segment. For
                // /storage/VOL/Android/... that gives VOL, and a path with fewer segments gives an
                // empty string.
                displayName = file.absolutePath.split(File.separatorChar).filter { it.isNotEmpty() }.getOrNull(1) ?: ""
            } else {
                val cursor = context.contentResolver.query(uri, arrayOf("_display_name", "flags"), null, null, null)
                displayName = cursor?.use {
                    if (!it.moveToFirst()) {
                        throw IllegalArgumentException("storage_unavailable")
                    }
                    // FLAG_DIR_SUPPORTS_CREATE marks a directory that accepts new documents.
                    if ((it.getInt(1) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) {
                        throw IllegalArgumentException("storage_read_only")
                    }
                    it.getString(0)
                } ?: throw IllegalStateException("storage_unavailable")
            }
            if (probeWrite) {
                // Writes a probe file, reads it back and removes it again.
                val probeUri = createDocument(uri, "application/octet-stream", ".tivi-write-test-" + UUID.randomUUID())
                try {
                    openOutput(probeUri).use { it.write(byteArrayOf(84, 73, 86, 73)) }
                    val input: InputStream = if (probeUri.scheme == "file") {
                        FileInputStream(resolveFile(probeUri))
                    } else {
                        context.contentResolver.openInputStream(probeUri)
                            ?: throw IllegalStateException("storage_unavailable")
                    }
                    input.use {
                        if (it.read() != 84) {
                            throw IllegalArgumentException("storage_read_only")
                        }
                    }
                } catch (e: Throwable) {
                    // The probe is removed on both the failure path and the success path. If
                    // delete itself throws here, that exception replaces the original one.
                    delete(probeUri)
                    throw e
                }
                delete(probeUri)
            }
            return mapOf(
                "available" to true,
                "writable" to true,
                "id" to storageId(),
                "displayName" to displayName,
                "freeBytes" to freeBytes(),
                "errorCode" to null,
                "appOwned" to (uri.scheme == "file")
            )
        } catch (e: Exception) {
            // On failure, appOwned comes from the saved settings because the root could not be
            // resolved. On success it is derived from the resolved URI's scheme.
            return mapOf(
                "available" to false,
                "writable" to false,
                "id" to storageId(),
                "displayName" to "",
                "freeBytes" to null,
                "errorCode" to ErrorCodes.fromException("storage_unavailable", e),
                "appOwned" to (extra as SettingsStore).setting("storage").optBoolean("appOwned")
            )
        }
    }

    override fun setPlayerId(playerId: PlayerId?) {
        (delegate as DefaultAudioSink).setPlayerId(playerId)
    }

    @Throws(IOException::class)
    fun createDocument(parent: Uri, mimeType: String, name: String): Uri {
        if (name.contains('/') || name.contains('\\') || setOf(".", "..").contains(name)) {
            throw IllegalArgumentException("storage_unavailable")
        }
        if (parent.scheme != "file") {
            return DocumentsContract.createDocument((delegate as Context).contentResolver, parent, mimeType, name)
                ?: throw IllegalStateException("storage_unavailable")
        }
        var canonicalFile = File(resolveFile(parent), name).canonicalFile
        // Resolving the child a second time keeps a name that canonicalizes outside the root from
        // being created.
        resolveFile(Uri.fromFile(canonicalFile))
        if (canonicalFile.exists()) {
            // An existing name is kept but given a random UUID prefix, so an existing file is
            // never overwritten. The returned URI may therefore differ from the requested name.
            canonicalFile = File(canonicalFile.parentFile, "${UUID.randomUUID()}-$name")
        }
        // The directory MIME type creates a single folder with mkdir. Any other type creates an
        // empty file. A false result from either throws storage_unavailable.
        val created = if (mimeType == "vnd.android.document/directory") canonicalFile.mkdir() else canonicalFile.createNewFile()
        if (!created) {
            throw IllegalArgumentException("storage_unavailable")
        }
        return Uri.fromFile(canonicalFile)
    }

    override fun flush() {
        // Kind 1 forwards to the audio sink and counts the flush. Every other kind flushes the
        // wrapped codec.
        when (kind) {
            1 -> {
                val generation = (extra as AudioSinkStats).currentGeneration()
                (delegate as DefaultAudioSink).flush()
                val stats = extra as AudioSinkStats
                synchronized(stats) {
                    if (generation == stats.generation) {
                        stats.flushCalls += 1L
                    }
                }
            }
            else -> (delegate as MediaCodec).flush()
        }
    }

    override fun play() {
        val generation = (extra as AudioSinkStats).currentGeneration()
        (delegate as DefaultAudioSink).play()
        val stats = extra as AudioSinkStats
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.playCalls += 1L
            }
        }
    }

    override fun setOffloadDelayPadding(delayInFrames: Int, paddingInFrames: Int) {
        (delegate as DefaultAudioSink).setOffloadDelayPadding(delayInFrames, paddingInFrames)
    }

    @Throws(JSONException::class)
    fun parseFilters(filters: ArrayList<Any?>, filter: JSONObject) {
        if (filter.has("compositeFilter")) {
            val composite = filter.getJSONObject("compositeFilter")
            if (composite.getString("op") != "AND") {
                throw IllegalArgumentException("The Android SDK only supports composite filters of type 'AND'")
            }
            val array: JSONArray? = composite.optJSONArray("filters")
            if (array != null) {
                for (i in 0 until array.length()) {
                    parseFilters(filters, array.getJSONObject(i))
                }
            }
        } else if (filter.has("fieldFilter")) {
            val fieldFilter = filter.getJSONObject("fieldFilter")
            filters.add(
                FieldFilter.create(
                    FieldPath.fromServerFormat(fieldFilter.getJSONObject("field").getString("fieldPath")),
                    Operator.valueOf(fieldFilter.getString("op")),
                    parseValue(fieldFilter.getJSONObject("value"))
                )
            )
        } else if (filter.has("unaryFilter")) {
            val unaryFilter = filter.getJSONObject("unaryFilter")
            val path = FieldPath.fromServerFormat(unaryFilter.getJSONObject("field").getString("fieldPath"))
            val op = unaryFilter.getString("op")
            // Each unary operator becomes an equality or inequality test against one of two
            // constants from Values. IS_NAN and IS_NOT_NAN share one constant, and IS_NULL and
            // IS_NOT_NULL share the other.
            when (op) {
                "IS_NAN" -> filters.add(FieldFilter.create(path, Operator.EQUAL, Values.NAN_VALUE))
                "IS_NULL" -> filters.add(FieldFilter.create(path, Operator.EQUAL, Values.NULL_VALUE))
                "IS_NOT_NAN" -> filters.add(FieldFilter.create(path, Operator.NOT_EQUAL, Values.NAN_VALUE))
                "IS_NOT_NULL" -> filters.add(FieldFilter.create(path, Operator.NOT_EQUAL, Values.NULL_VALUE))
                else -> throw IllegalArgumentException("Unexpected unary filter: $op")
            }
        }
    }

    override fun supportsFormat(format: Format): Boolean {
        return (delegate as DefaultAudioSink).supportsFormat(format)
    }

    @Throws(JSONException::class)
    fun parseMapValue(builder: Value.Builder, fields: JSONObject?) {
        val mapBuilder = MapValue.newBuilder()
        if (fields != null) {
            val keys = fields.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                mapBuilder.putFields(parseValue(fields.getJSONObject(key)), key)
            }
        }
        builder.setMapValue(mapBuilder)
    }

    override fun setParameters(bundle: Bundle) {
        (delegate as MediaCodec).setParameters(bundle)
    }

    /**
     * Parses the name and accepts it only if isValidResourceName approves it and its segments at indices 1 and
     * 3 equal the projectId and databaseId fields of the serializer's stored id. Otherwise it throws naming the
     * input.
     */
    fun decodeResourceName(name: String): ResourcePath {
        val resource = ResourcePath.fromString(name)
        val databaseId = (extra as RemoteSerializer).databaseId as DatabaseId
        if (!RemoteSerializer.isValidResourceName(resource) || resource.getSegment(1) != databaseId.projectId || resource.getSegment(3) != databaseId.databaseId) {
            throw IllegalArgumentException("Resource name is not valid for current instance: $name")
        }
        return resource.localPath()
    }

    override fun setVolume(volume: Float) {
        (delegate as DefaultAudioSink).setVolume(volume)
    }

    @Throws(JSONException::class)
    fun parseValues(payload: JSONObject): ArrayList<Value> {
        val values = ArrayList<Value>()
        val array: JSONArray? = payload.optJSONArray("values")
        if (array != null) {
            for (i in 0 until array.length()) {
                values.add(parseValue(array.getJSONObject(i)))
            }
        }
        return values
    }

    override fun setClock(clock: Clock) {
        (delegate as DefaultAudioSink).setClock(clock)
    }

    /**
     * Accepts an ISO text with a required zone suffix, or an object with seconds and nanos. The
     * text is split into whole seconds, up to nine fraction digits and an offset, and the seconds
     * are then shifted to UTC.
     */
    fun parseTimestamp(value: Any?): Timestamp {
        if (value is String) {
            try {
                val timeIndex = value.indexOf('T')
                if (timeIndex == -1) {
                    throw IllegalArgumentException("Invalid timestamp: $value")
                }
                // The zone marker is searched only after the T, so the dashes in the date part are
                // not taken for a negative offset.
                var zoneIndex = value.indexOf('Z', timeIndex)
                if (zoneIndex == -1) {
                    zoneIndex = value.indexOf('+', timeIndex)
                }
                if (zoneIndex == -1) {
                    zoneIndex = value.indexOf('-', timeIndex)
                }
                if (zoneIndex == -1) {
                    throw IllegalArgumentException("Invalid timestamp: Missing valid timezone offset: $value")
                }
                var timeValue = value.substring(0, zoneIndex)
                var fraction = ""
                val pointIndex = timeValue.indexOf('.')
                if (pointIndex != -1) {
                    val wholeSeconds = timeValue.substring(0, pointIndex)
                    fraction = timeValue.substring(pointIndex + 1)
                    timeValue = wholeSeconds
                }
                var seconds = (delegate as SimpleDateFormat).parse(timeValue).time / 1000L
                var nanos = 0
                if (fraction.isNotEmpty()) {
                    // The fraction is right-padded to nine digits. For example, ".5" gives
                    // 500000000 nanos and ".123" gives 123000000. Digits after the ninth are
                    // ignored without being checked.
                    for (i in 0 until 9) {
                        nanos *= 10
                        if (i < fraction.length) {
                            if (fraction[i] < '0' || fraction[i] > '9') {
                                throw IllegalArgumentException("Invalid nanoseconds: $fraction")
                            }
                            nanos += fraction[i] - '0'
                        }
                    }
                }
                if (value[zoneIndex] == 'Z') {
                    if (value.length != zoneIndex + 1) {
                        throw IllegalArgumentException("Invalid timestamp: Invalid trailing data \"" + value.substring(zoneIndex) + "\"")
                    }
                } else {
                    // The offset must contain a colon. For "+01:30", the offset is 1 × 60 + 30 =
                    // 90 minutes, or 5400 seconds. It is subtracted for '+' and added for '-'.
                    val offset = value.substring(zoneIndex + 1)
                    val colonIndex = offset.indexOf(':')
                    if (colonIndex == -1) {
                        throw IllegalArgumentException("Invalid offset value: $offset")
                    }
                    val hours = offset.substring(0, colonIndex)
                    val minutes = offset.substring(colonIndex + 1)
                    val hourMinutes = hours.toLong() * 60L
                    val offsetSeconds = (minutes.toLong() + hourMinutes) * 60L
                    if (value[zoneIndex] == '+') {
                        seconds -= offsetSeconds
                    } else {
                        seconds += offsetSeconds
                    }
                }
                return Timestamp(seconds, nanos)
            } catch (e: ParseException) {
                throw IllegalArgumentException("Failed to parse timestamp", e)
            }
        }
        if (value !is JSONObject) {
            throw IllegalArgumentException("Timestamps must be either ISO 8601-formatted strings or JSON objects")
        }
        // Missing seconds or nanos default to 0, and no range check is made.
        return Timestamp(value.optLong("seconds"), value.optInt("nanos"))
    }

    override fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        (delegate as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    @Throws(JSONException::class)
    fun parseValue(payload: JSONObject): Value {
        val builder = Value.newBuilder()
        if (payload.has("nullValue")) {
            builder.copyOnWrite()
            Value.setNullValue(builder.instance)
        } else if (payload.has("booleanValue")) {
            val booleanValue = payload.optBoolean("booleanValue", false)
            builder.copyOnWrite()
            Value.setBooleanValue(builder.instance, booleanValue)
        } else if (payload.has("integerValue")) {
            builder.setIntegerValue(payload.optLong("integerValue"))
        } else if (payload.has("doubleValue")) {
            builder.setDoubleValue(payload.optDouble("doubleValue"))
        } else if (payload.has("timestampValue")) {
            val timestamp = parseTimestamp(payload.get("timestampValue"))
            val timestampBuilder = ProtoTimestamp.newBuilder()
            timestampBuilder.setSeconds(timestamp.seconds)
            val nanos = timestamp.nanoseconds
            timestampBuilder.copyOnWrite()
            ProtoTimestamp.setNanos(timestampBuilder.instance, nanos)
            builder.copyOnWrite()
            Value.setTimestampValue(builder.instance, timestampBuilder.build())
        } else if (payload.has("stringValue")) {
            builder.setStringValue(payload.optString("stringValue", ""))
        } else if (payload.has("bytesValue")) {
            // The bytes string is decoded with default Base64 flags before it is wrapped.
            val bytes = Base64.decode(payload.getString("bytesValue"), Base64.DEFAULT)
            val byteString = ByteString.copyFrom(bytes, 0, bytes.size)
            builder.copyOnWrite()
            Value.setBytesValue(builder.instance, byteString)
        } else if (payload.has("referenceValue")) {
            builder.setReferenceValue(payload.getString("referenceValue"))
        } else if (payload.has("geoPointValue")) {
            val geoPoint = payload.getJSONObject("geoPointValue")
            val geoBuilder = LatLng.newBuilder()
            val latitude = geoPoint.optDouble("latitude")
            geoBuilder.copyOnWrite()
            LatLng.setLatitude(geoBuilder.instance, latitude)
            val longitude = geoPoint.optDouble("longitude")
            geoBuilder.copyOnWrite()
            LatLng.setLongitude(geoBuilder.instance, longitude)
            builder.copyOnWrite()
            Value.setGeoPointValue(builder.instance, geoBuilder.build())
        } else if (payload.has("arrayValue")) {
            val array: JSONArray? = payload.getJSONObject("arrayValue").optJSONArray("values")
            val arrayBuilder = ArrayValue.newBuilder()
            if (array != null) {
                for (i in 0 until array.length()) {
                    arrayBuilder.addValues(parseValue(array.getJSONObject(i)))
                }
            }
            builder.setArrayValue(arrayBuilder)
        } else {
            if (!payload.has("mapValue")) {
                throw IllegalArgumentException("Unexpected value type: $payload")
            }
            parseMapValue(builder, payload.getJSONObject("mapValue").optJSONObject("fields"))
        }
        return builder.build()
    }

    /**
     * Keeps polling with a zero timeout while the codec returns INFO_OUTPUT_BUFFERS_CHANGED, so callers never receive that
     * value. All other results, including other negative codes, are returned as they are.
     */
    override fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int {
        var index: Int
        do {
            index = (delegate as MediaCodec).dequeueOutputBuffer(info, 0L)
        } while (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        return index
    }

    @Throws(IOException::class)
    fun delete(uri: Uri) {
        if (uri.scheme == "file") {
            val file = resolveFile(uri)
            if (file == resolveFile(storageRootUri())) {
                throw IllegalArgumentException("storage_delete_failed")
            }
            deleteRecursively(this, file)
            return
        }
        if (!DocumentsContract.deleteDocument((delegate as Context).contentResolver, uri)) {
            throw IllegalArgumentException("storage_delete_failed")
        }
    }

    override fun setAudioOutputProvider(audioOutputProvider: AudioOutputProvider) {
        (delegate as DefaultAudioSink).setAudioOutputProvider(audioOutputProvider)
    }

    /**
     * Opens the task's URI. When a VIEW intent resolves, a custom-tabs intent is used if a
     * custom-tabs service is present, and otherwise a plain VIEW intent that carries the
     * application id. When nothing resolves, the failure is logged and the activity's endUnsuccessfully() is
     * called.
     */
    override fun onComplete(task: Task<Uri>) {
        val activity = delegate as RecaptchaActivity
        val applicationId = extra as String?
        val intent = Intent("android.intent.action.VIEW")
        if (activity.packageManager.resolveActivity(intent, 0) != null) {
            val services = activity.packageManager
                .queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
            if (services != null && !services.isEmpty()) {
                val customTabs = MediaSessionHandler(7).buildIntent()
                val tabIntent = customTabs.delegate as Intent
                tabIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                tabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tabIntent.data = task.result
                activity.startActivity(tabIntent, customTabs.extra as Bundle?)
                return
            }
            val viewIntent = Intent("android.intent.action.VIEW", task.result)
            viewIntent.putExtra("com.android.browser.application_id", applicationId)
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(viewIntent)
            return
        }
        Log.e("RecaptchaActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
        activity.endUnsuccessfully()
    }

    /**
     * The exception is placed on the completion source before RecaptchaFailureHook runs with the stored
     * context.
     */
    override fun onFailure(exception: Exception) {
        (delegate as TaskCompletionSource<*>).setException(exception)
        RecaptchaFailureHook.run(extra as Context?)
    }

    override fun releaseOutputBuffer(index: Int) {
        (delegate as MediaCodec).releaseOutputBuffer(index, false)
    }

    /**
     * Swallows every exception as false. A document counts as existing only if the query returns
     * at least one row.
     */
    fun exists(uri: Uri): Boolean {
        return try {
            if (uri.scheme == "file") {
                return resolveFile(uri).exists()
            }
            val cursor = (delegate as Context).contentResolver.query(uri, arrayOf("document_id"), null, null, null)
                ?: return false
            cursor.use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    override fun setAuxEffectInfo(auxEffectInfo: AuxEffectInfo) {
        (delegate as DefaultAudioSink).setAuxEffectInfo(auxEffectInfo)
    }

    /**
     * Returns null instead of throwing. For a file root it asks StatFs. For a tree it looks up the
     * root part of the document id, the text before ':', in the provider's roots.
     */
    fun freeBytes(): Long? {
        try {
            val uri = storageRootUri()
            if (uri.scheme == "file") {
                return StatFs(resolveFile(uri).path).availableBytes
            }
            val rootId = DocumentsContract.getDocumentId(uri).substringBefore(':')
            val reported: Long? = try {
                val contentResolver = (delegate as Context).contentResolver
                val authority = uri.authority!!
                contentResolver.query(
                    DocumentsContract.buildRootsUri(authority),
                    arrayOf("root_id", "available_bytes"), null, null, null
                )?.use { cursor ->
                    var bytes: Long? = null
                    while (cursor.moveToNext()) {
                        if (cursor.getString(0) == rootId && !cursor.isNull(1)) {
                            // A negative available_bytes is ignored. The loop stops at the first
                            // row whose root id matches and whose value is not null.
                            bytes = cursor.getLong(1).takeIf { it >= 0L }
                            break
                        }
                    }
                    bytes
                }
            } catch (e: Exception) {
                null
            }
            // If the provider reports nothing usable, the root id is tried as a folder under
            // /storage. Any error there falls through to the outer catch and null.
            return reported ?: StatFs(File("/storage", rootId).path).availableBytes
        } catch (e: Exception) {
            return null
        }
    }

    override fun enableTunnelingV21() {
        (delegate as DefaultAudioSink).enableTunnelingV21()
    }

    override fun release() {
        // Kind 1 releases the sink. Codec kinds stop the codec only on API 30 to 32, and always
        // run the controller removal and release in finally, so a failing stop still frees the
        // codec.
        when (kind) {
            1 -> (delegate as DefaultAudioSink).release()
            else -> {
                val controller = extra as app.audiosink.LoudnessCodecController?
                val codec = delegate as MediaCodec
                try {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= Build.VERSION_CODES.R && sdk < Build.VERSION_CODES.TIRAMISU) {
                        codec.stop()
                    }
                } finally {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && controller != null) {
                        controller.removeMediaCodec(codec)
                    }
                    codec.release()
                }
            }
        }
    }

    override fun reset() {
        val generation = (extra as AudioSinkStats).currentGeneration()
        (delegate as DefaultAudioSink).reset()
        val stats = extra as AudioSinkStats
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.resetCalls += 1L
            }
        }
    }

    override fun disableTunneling() {
        (delegate as DefaultAudioSink).disableTunneling()
    }

    override fun setPreferredDevice(info: AudioDeviceInfo?) {
        (delegate as DefaultAudioSink).setPreferredDevice(info)
    }

    /**
     * The returned value is stored as lastStatus only if the generation still matches. The caller
     * gets the result either way.
     */
    override fun hasPendingData(): Boolean {
        val generation = (extra as AudioSinkStats).currentGeneration()
        val result = (delegate as DefaultAudioSink).hasPendingData()
        val stats = extra as AudioSinkStats
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.pendingData = result
            }
        }
        return result
    }

    /**
     * Builds the name-to-class map once and caches it in extra, including an empty map when the
     * metadata cannot be read, so the lookup is not tried again.
     */
    fun backendFactory(name: String): CctBackendFactory? {
        if (extra == null) {
            val context = delegate as Context
            val metadata: Bundle? = try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    null
                } else {
                    val serviceInfo = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                null
            }
            extra = if (metadata == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                Collections.EMPTY_MAP
            } else {
                val backends = HashMap<String, String>()
                for (key in metadata.keySet()) {
                    val value = metadata.get(key)
                    // A metadata key such as "backend:com.x.Factory" with the value "a, b" maps
                    // both a and b to com.x.Factory. substring(8) removes the "backend:" prefix,
                    // and blank parts are skipped.
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends
            }
        }
        // An unknown name returns null. A known class is created through its no-argument
        // constructor, and any reflection failure is logged and returns null as well.
        val className = (extra as Map<*, *>)[name] as String? ?: return null
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 3 prints its serialized keyset rather than the default object text.
            3 -> Util.getKeysetInfo(toKeyset()).toString()
            else -> super.toString()
        }
    }

    override fun getAudioAttributes(): AudioAttributes? {
        return (delegate as DefaultAudioSink).getAudioAttributes()
    }

    fun property(key: String): Any? {
        // Throws for a missing key instead of returning null, so a stored null value stays
        // distinguishable from an absent one.
        val properties = extra as HashMap<Any?, Any?>
        if (!properties.containsKey(key)) {
            throw TinkBugException("The property $key is not available in this runtime")
        }
        return properties[key]
    }

    @Throws(AudioSink.WriteException::class)
    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, accessUnitCount: Int): Boolean {
        // Consumed bytes are taken from the drop in remaining() across the call and clamped at 0.
        // Each call counts as either handled or deferred, depending on the sink's result.
        val generation = (extra as AudioSinkStats).currentGeneration()
        val remaining = buffer.remaining()
        val handled = (delegate as DefaultAudioSink).handleBuffer(buffer, presentationTimeUs, accessUnitCount)
        val stats = extra as AudioSinkStats
        val consumed = remaining - buffer.remaining()
        synchronized(stats) {
            if (generation == stats.generation) {
                stats.returnedBufferCalls += 1L
                if (handled) {
                    stats.completeBuffers += 1L
                } else {
                    stats.partialBuffers += 1L
                }
                stats.consumedInputBytes += (if (consumed < 0) 0 else consumed).toLong()
                stats.lastBufferPtsUs = presentationTimeUs
            }
        }
        return handled
    }

    /**
     * The index must be within range, the entry's status must be known, and the key must have
     * parsed. Each rule has its own exception.
     */
    fun entryAt(index: Int): KeysetEntry {
        val entries = delegate as List<*>
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Invalid index $index for keyset of size ${entries.size}")
        }
        val entry = entries[index] as KeysetEntry
        if (!isKnownStatus(entry.keyStatusType)) {
            throw IllegalStateException("Keyset-Entry at position $index has wrong status")
        }
        if (entry.keyParsingFailed) {
            throw IllegalStateException("Keyset-Entry at position $index didn't parse correctly")
        }
        return entries[index] as KeysetEntry
    }

    override fun setVideoScalingMode(mode: Int) {
        (delegate as MediaCodec).setVideoScalingMode(mode)
    }

    /**
     * Rebuilds the keyset from the entries through toKeysetKey, setting the primary id for every
     * entry with isPrimary set. A GeneralSecurityException is rethrown unchecked as TinkBugException.
     */
    fun toKeyset(): Keyset {
        try {
            val builder = Keyset.newBuilder()
            for (item in delegate as List<*>) {
                val entry = item as KeysetEntry
                val key = entry.getKey()
                val id = entry.id
                val protoKey = toKeysetKey(key, entry.keyStatusType, id)
                builder.copyOnWrite()
                Keyset.addKey(builder.instance, protoKey)
                if (entry.isPrimary) {
                    builder.copyOnWrite()
                    Keyset.setPrimaryKeyId(builder.instance, id)
                }
            }
            return builder.build()
        } catch (e: GeneralSecurityException) {
            throw TinkBugException(e)
        }
    }

    override fun setOffloadMode(offloadMode: Int) {
        (delegate as DefaultAudioSink).setOffloadMode(offloadMode)
    }

    /**
     * The first entry with isPrimary set is returned only if its keyStatus equals KeyStatus.ENABLED. Otherwise the call
     * throws at once without looking at later entries.
     */
    fun primary(): KeysetEntry {
        for (item in delegate as List<*>) {
            val entry = item as KeysetEntry?
            if (entry != null && entry.isPrimary) {
                if (entry.keyStatus != KeyStatus.ENABLED) {
                    throw IllegalStateException("Keyset has primary which isn't enabled")
                }
                return entry
            }
        }
        throw IllegalStateException("Keyset has no valid primary")
    }

    override fun setVirtualDeviceId(virtualDeviceId: Int) {
        (delegate as DefaultAudioSink).setVirtualDeviceId(virtualDeviceId)
    }

    @Throws(GeneralSecurityException::class)
    fun primitive(primitiveClass: Class<*>?): Any? {
        val entries = delegate as List<*>
        val keyset = toKeyset()
        val primaryId = keyset.getPrimaryKeyId()
        var hasPrimary = false
        var allPublic = true
        var enabledCount = 0
        for (item in keyset.getKeyList()) {
            val key = item as KeysetKey
            if (key.getStatus() != KeyStatusType.ENABLED) {
                continue
            }
            if (!key.hasKeyData()) {
                throw GeneralSecurityException(String.format("key %d has no key data", key.getKeyId()))
            }
            if (key.getOutputPrefixType() == OutputPrefixType.UNKNOWN_PREFIX) {
                throw GeneralSecurityException(String.format("key %d has unknown prefix", key.getKeyId()))
            }
            if (key.getStatus() == KeyStatusType.UNKNOWN_STATUS) {
                throw GeneralSecurityException(String.format("key %d has unknown status", key.getKeyId()))
            }
            if (key.getKeyId() == primaryId) {
                if (hasPrimary) {
                    throw GeneralSecurityException("keyset contains multiple primary keys")
                }
                hasPrimary = true
            }
            if (key.getKeyData().getKeyMaterialType() != KeyMaterialType.ASYMMETRIC_PUBLIC) {
                allPublic = false
            }
            enabledCount++
        }
        if (enabledCount == 0) {
            throw GeneralSecurityException("keyset must contain at least one ENABLED key")
        }
        if (!hasPrimary && !allPublic) {
            throw GeneralSecurityException("keyset doesn't contain a valid primary key")
        }
        for (index in entries.indices) {
            val entry = entries[index] as KeysetEntry
            // Every entry, whether enabled or not, must have parsed and have a known status. The
            // error names the key's index and type URL from the keyset.
            if (entry.keyParsingFailed || !isKnownStatus(entry.keyStatusType)) {
                val key = keyset.getKey(index)
                throw GeneralSecurityException("Key parsing of key with index $index and type_url " + key.getKeyData().getTypeUrl() + " failed, unable to get primitive")
            }
        }
        val registry = MutablePrimitiveRegistry.globalInstance.registry.get()
        val wrappers = registry.primitiveWrapperMap
        if (!wrappers.containsKey(primitiveClass)) {
            throw GeneralSecurityException("No wrapper found for $primitiveClass")
        }
        val wrapper = wrappers[primitiveClass] as PrimitiveWrapper
        // The wrapper registered for the class receives this handle and a CompletionListener built from the
        // registry and the wrapper. A class with no wrapper throws before that.
        return wrapper.wrap(this, callbacks.CompletionListener(26, registry, wrapper))
    }

    /**
     * Handles only ACTION_DOWN and ACTION_UP, sent as keydown and keyup. Every other action replies false at
     * once without sending anything. The reply to the message goes to the callback through ActionDispatcher.
     */
    override fun handleEvent(event: KeyEvent, callback: Responder.OnKeyEventHandledCallback) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onKeyEventHandled(false)
            return
        }
        val character = (extra as KeyboardManager.CharacterCombiner).applyCombiningCharacterToBaseCharacter(event.unicodeChar)
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val channel = delegate as KeyEventChannel
        val reply = ActionDispatcher(callback, 25)
        val messenger = channel.channel as io.flutter.plugin.common.BasicMessageChannel<Any?>
        val message = HashMap<String, Any?>()
        message["type"] = if (isKeyUp) "keyup" else "keydown"
        message["keymap"] = "android"
        message["flags"] = event.flags
        message["plainCodePoint"] = event.getUnicodeChar(0)
        message["codePoint"] = event.unicodeChar
        message["keyCode"] = event.keyCode
        message["scanCode"] = event.scanCode
        message["metaState"] = event.metaState
        message["character"] = character.toString()
        message["source"] = event.source
        message["deviceId"] = event.deviceId
        message["repeatCount"] = event.repeatCount
        messenger.send(message, KeyEventReplyHandler(reply, 10))
    }
}
