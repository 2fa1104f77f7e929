/*
 * Serves several unrelated jobs through one set of untyped fields, and each field is reinterpreted
 * according to the job the instance is doing. Built with the four-argument constructor, it streams
 * JSON. beginStructure, writeElementSeparator and the encode methods write through a shared
 * JsonComposer, and they pass discriminator and key state to each other through fields. Built with
 * the empty constructor, it can parse fixed-size stream packets, or act as a plugin registry that
 * attaches plugins to an engine and an activity, or continue a phone-verification flow in
 * onComplete. Calls for one job assume the fields were filled for that job, so the jobs must not
 * be mixed on one instance.
 */
package app.jobs

import android.app.Activity
import android.content.res.AssetManager
import android.os.Trace
import android.util.Log
import androidx.lifecycle.Lifecycle
import assets.CompressedAssetHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.Logs
import dispatch.EventRunnable
import engine.EngineComponents
import engine.EngineFlags
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineActivityPluginBinding
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import io.flutter.util.TraceSection
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor
import jsoncompose.JsonComposer
import jsonstructure.JsonEscapes
import jsonstructure.StructureMode
import jsonstructure.StructureModes
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonConfiguration
import listeners.VerificationFailureListener
import loader.EngineSettings
import phoneauth.PhoneVerifier
import phoneauth.VerificationOptions
import phoneauth.VerificationSuccessListener
import serializers.ValueSerializer

class StreamingJsonEncoder : OnCompleteListener<Any?> {
    /**
     * composer holds the JSON composer when encoding. It holds the plugin map in the registry, the
     * executor used by postEvent, and the verifier in onComplete.
     */
    @JvmField var composer: Any? = null
    @JvmField var config: Any? = null
    @JvmField var mode: Any? = null
    @JvmField var modeReuseCache: Any? = null
    @JvmField var jsonConfig: Any? = null
    /**
     * While encoding, true means the next int or long is a map key and must be quoted. In
     * attachToActivity it chooses the reattach callback. In parsePacket it records the
     * adaptation-field flag of the last packet.
     */
    @JvmField var writingKey = false

    /**
     * Holds a discriminator key waiting for beginStructure to write it. In the registry job, a
     * non-null value is what hasActivity reports as an attached activity.
     */
    @JvmField var pendingDiscriminator: Any? = null

    /**
     * Holds the type name paired with pendingDiscriminator, the activity binding built by
     * attachToActivity, or the clock reference read by parsePacket.
     */
    @JvmField var pendingTypeName: Any? = null

    /**
     * Encoder for one structure mode; encoders sharing a composer and cache write into the same
     * output.
     */
    constructor(
        composer: JsonComposer,
        json: Json,
        mode: StructureMode,
        modeReuseCache: Array<StreamingJsonEncoder?>?
    ) {
        this.composer = composer
        this.config = json
        this.mode = mode
        this.modeReuseCache = modeReuseCache
        this.jsonConfig = json.configuration

        // The cache is indexed by mode ordinal, so beginStructure can hand back an existing
        // encoder for a mode instead of building one.
        val ordinal = mode.ordinal
        modeReuseCache?.let {
            // Whatever the slot held, it ends up holding this encoder, because a null slot passes
            // the second test.
            if (it[ordinal] != null || it[ordinal] !== this) {
                it[ordinal] = this
            }
        }
    }

    /**
     * Leaves every field null for the packet, registry and verification jobs, which fill the
     * fields they use themselves.
     */
    constructor()

    @Throws(IOException::class)
    fun openAssetStream(manager: AssetManager, path: String): FileInputStream? {
        try {
            return manager.openFd(path).createInputStream()
        } catch (e: FileNotFoundException) {
            // A not-found error mentioning compression is reported to the handler in config, and
            // the caller still gets null.
            if (e.message?.contains("compressed") == true) {
                (config as CompressedAssetHandler).onCompressedAsset()
            }
            return null
        }
    }

    /**
     * Accepts only 188-byte packets whose first byte is 71, and throws IllegalArgumentException
     * with a short reason otherwise.
     */
    fun parsePacket(packet: ByteArray) {
        if (packet.size != 188 || (packet[0].toInt() and 0xFF) != 71) throw IllegalArgumentException("invalid_source")
        // The top two bits of byte 3 must be zero. This also keeps that byte non-negative, so the
        // shift that computes adaptationControl sees no sign bits.
        if ((packet[3].toInt() and 192) != 0) throw IllegalArgumentException("encrypted_source")
        if ((packet[1].toInt() and 128) != 0) throw IllegalArgumentException("invalid_source")
        // Takes the low 13 bits of bytes 1 and 2. For example, bytes 0x41 and 0x00 give (0x41 and
        // 31) shl 8 = 256.
        val pid = (packet[1].toInt() and 31).shl(8) or (packet[2].toInt() and 255)
        val adaptationControl = (packet[3].toInt() shr 4) and 3

        // Reset for every packet so that the flag never carries over from an earlier one.
        writingKey = false

        // Values 2 and 3 mean an adaptation field follows; its length byte may not exceed 183,
        // which keeps it inside the packet.
        if (adaptationControl >= 2) {
            val adaptationLength = packet[4].toInt() and 255
            if (adaptationLength > 183) throw IllegalArgumentException("invalid_source")
            if (adaptationLength >= 1 && (packet[5].toInt() and 128) != 0) {
                writingKey = true
            }
            if (adaptationLength >= 7 && (packet[5].toInt() and 16) != 0) {
                // modeReuseCache holds the pid selected from the second table, so once one is
                // known only that pid supplies the reference. Byte 6 fills bits 32 to 25 and byte
                // 10 contributes only its top bit.
                if (modeReuseCache == null || pid == (modeReuseCache as Int)) {
                    // 33-bit clock reference taken from the adaptation field
                    pendingTypeName = ((packet[6].toLong() and 255) shl 25) or
                            ((packet[7].toLong() and 255) shl 17) or
                            ((packet[8].toLong() and 255) shl 9) or
                            ((packet[9].toLong() and 255) shl 1) or
                            ((packet[10].toLong() and 128) shr 7)
                }
            }
        }

        // Values 0 and 2 carry no payload, so nothing more is read.
        if (adaptationControl == 0 || adaptationControl == 2) return

        // With an adaptation field, the payload starts after the 4 header bytes plus the length
        // byte and the field. A length of 10 gives offset 15.
        val payloadOffset = if (adaptationControl == 3) (packet[4].toInt() and 255) + 5 else 4
        if (payloadOffset >= 188) return

        // Bit 64 of byte 1 is passed on so the section call can tell a packet that begins a
        // section from a continuation.
        val payloadStart = (packet[1].toInt() and 64) != 0

        if (pid == 0) {
            // The jsonConfig object gathers payload for pid 0 and returns a non-null section once
            // one is available; a table whose first byte is not 0 is rejected.
            val section = (jsonConfig as TsSectionAssembler).collect(payloadOffset, payloadStart, packet)
            if (section != null) {
                val table = section.payload
                val items = section.items
                if (table[0].toInt() != 0) throw IllegalArgumentException("invalid_source")

                var offset = 8
                // Entries are 4 bytes from offset 8, and the last 4 bytes of the table are never
                // read as an entry. Entries whose first two bytes are zero are skipped.
                while (offset + 4 <= table.size - 4) {
                    if (((table[offset].toInt() and 255).shl(8) or (table[offset + 1].toInt() and 255)) == 0) {
                        offset += 4
                        continue
                    }
                    // Bytes 0x00 0x01 0xE1 0x00 yield pid (0xE1 and 31) shl 8 = 256.
                    val programPid = ((table[offset + 2].toInt() and 31).shl(8)) or (table[offset + 3].toInt() and 255)

                    // Only a change of program pid discards the collected items and the selected
                    // pid; seeing the same pid again keeps them.
                    if (mode == null || programPid != (mode as Int)) {
                        config = emptyList<ByteArray>()
                        modeReuseCache = null
                    }
                    mode = programPid
                    break
                }
                composer = items
            }
        } else if (mode != null && pid == (mode as Int)) {
            val section = (pendingDiscriminator as TsSectionAssembler).collect(payloadOffset, payloadStart, packet)
            if (section != null) {
                val table = section.payload
                val items = section.items
                if (table.size < 12 || table[0].toInt() != 2) throw IllegalArgumentException("invalid_source")

                // The low 13 bits of bytes 8 and 9 become the pid that the clock-reference check
                // compares against.
                modeReuseCache = ((table[8].toInt() and 31).shl(8)) or (table[9].toInt() and 255)
                config = items
            }
        }
    }

    /**
     * Plugins are keyed by their class, so a second instance of the same class is refused with a
     * warning; finally still ends the trace section.
     */
    fun addPlugin(plugin: FlutterPlugin) {
        val registeredPlugins = composer as HashMap<Class<*>, Any>
        TraceSection.begin("FlutterEngineConnectionRegistry#add ${plugin.javaClass.simpleName}")
        try {
            if (registeredPlugins.containsKey(plugin.javaClass)) {
                Log.w("FlutterEngineCxnRegstry", "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine ($config).")
                return
            }

            plugin.toString()
            // The plugin is stored before onAttachedToEngine runs, so a plugin that looks up the
            // registry during attachment already finds itself.
            registeredPlugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(modeReuseCache as FlutterPlugin.FlutterPluginBinding?)

            if (plugin is ActivityAware) {
                (jsonConfig as HashMap<Class<*>, ActivityAware>)[plugin.javaClass] = plugin

                // A plugin added while an activity is attached gets the current binding at once
                // instead of waiting for the next attach.
                if (hasActivity()) {
                    plugin.onAttachedToActivity(pendingTypeName as FlutterEngineActivityPluginBinding?)
                }
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Builds a fresh binding for this activity, keeps it in pendingTypeName for plugins and the
     * activity in pendingDiscriminator for hasActivity, wires both platform-view controllers to the
     * activity, then notifies every activity-aware plugin.
     */
    fun attachToActivity(activity: FlutterActivity, lifecycle: Lifecycle?) {
        val binding = FlutterEngineActivityPluginBinding().apply {
            b = HashSet()
            c = HashSet()
            d = HashSet()
            e = HashSet()
            HashSet<Any?>()
            f = HashSet()
            this.activity = activity
        }

        HiddenLifecycleReference(lifecycle)
        pendingDiscriminator = activity
        pendingTypeName = binding

        val intent = activity.intent
        // The intent extra forces software rendering; without it, the engine settings default
        // decides.
        val booleanExtra = intent?.getBooleanExtra("enable-software-rendering", false) ?: false
        val enableSoftwareRendering: Boolean
        if (booleanExtra) {
            EngineFlags.SOFTWARE_RENDERING.argument
            enableSoftwareRendering = true
        } else {
            enableSoftwareRendering = (mode as EngineSettings).softwareRenderingDefault
        }

        val engineComponents = config as EngineComponents
        engineComponents.platformViewsController.softwareRendering = enableSoftwareRendering

        val bridge = engineComponents.platformViewsBridge
        val renderer = engineComponents.renderer
        val dartExecutor = engineComponents.dartExecutor

        val controller = bridge.first as PlatformViewsController
        // Each controller may be attached only once. clearActivityState nulls its context, so a
        // detach must come between two attaches.
        if (controller.context != null) throw java.lang.AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.")

        controller.context = activity
        controller.renderer = renderer

        controller.platformViewsChannel = PlatformViewsChannel(dartExecutor)

        val controller2 = bridge.second as PlatformViewsController2
        if (controller2.context != null) throw java.lang.AssertionError("A PlatformViewsController can only be attached to a single output target.\nattach was called while the PlatformViewsController was already attached.")

        controller2.context = activity
        controller2.platformViewsChannel = PlatformViewsChannel2(dartExecutor, 14).also {
            it.handler = controller2.channelHandler
        }

        controller.platformViewsChannel.handler = bridge

        val pluginIterator = (jsonConfig as HashMap<*, ActivityAware>).values.iterator()
        while (pluginIterator.hasNext()) {
            val plugin = pluginIterator.next()
            // writingKey set before this call makes plugins receive the reattach callback for a
            // configuration change. It is reset afterwards so later attaches are plain attaches.
            if (writingKey) {
                plugin.onReattachedToActivityForConfigChanges(pendingTypeName as FlutterEngineActivityPluginBinding?)
            } else {
                plugin.onAttachedToActivity(pendingTypeName as FlutterEngineActivityPluginBinding?)
            }
        }
        writingKey = false
    }

    /**
     * Writes the opening character for the descriptor's mode and any pending discriminator, then
     * returns the encoder for that mode.
     */
    fun beginStructure(descriptor: SerialDescriptor): StreamingJsonEncoder {
        @Suppress("UNCHECKED_CAST")
        val cache = modeReuseCache as Array<StreamingJsonEncoder?>?
        val json = config as Json
        val newMode = StructureModes.switchMode(descriptor, json)

        val beginChar = newMode.begin
        val jsonComposer = composer as JsonComposer
        jsonComposer.print(beginChar)
        jsonComposer.writingFirst = true

        (pendingDiscriminator as String?)?.let { discriminator ->
            val typeName = if (pendingTypeName != null) {
                pendingTypeName as String
            } else {
                descriptor.serialName
            }
            jsonComposer.nextItem()
            writeEscapedString(discriminator)
            jsonComposer.print(':')
            writeEscapedString(typeName)

            pendingDiscriminator = null
            pendingTypeName = null
        }

        // A nested structure of the same mode keeps using this encoder; otherwise the cached
        // encoder for the mode is reused or a new one is created, which registers itself in the
        // cache.
        if (mode == newMode) return this

        return if (cache != null && cache[newMode.ordinal] != null) {
            cache[newMode.ordinal]!!
        } else {
            StreamingJsonEncoder(jsonComposer, json, newMode, cache)
        }
    }

    fun detachFromActivity() {
        // Without an attached activity nothing is notified and only an error is logged;
        // detachIfActive avoids that log.
        if (hasActivity()) {
            TraceSection.begin("FlutterEngineConnectionRegistry#detachFromActivity")
            try {
                val pluginIterator = (jsonConfig as HashMap<*, ActivityAware>).values.iterator()
                while (pluginIterator.hasNext()) {
                    pluginIterator.next().onDetachedFromActivity()
                }
                clearActivityState()
            } finally {
                Trace.endSection()
            }
        } else {
            Log.e("FlutterEngineCxnRegstry", "Attempted to detach plugins from an Activity when no Activity was attached.")
        }
    }

    /**
     * Unlinks both controllers from the activity and the bridge and releases controller2's overlay
     * surface when present. It then clears the two pending fields so hasActivity returns false.
     */
    fun clearActivityState() {
        val engineComponents = config as EngineComponents
        val controller = engineComponents.platformViewsController
        val channel = controller.platformViewsChannel
        if (channel != null) {
            channel.handler = null
        }
        controller.destroyOverlaySurfaces()
        controller.platformViewsChannel = null
        controller.context = null
        controller.renderer = null

        val controller2 = engineComponents.platformViewsController2
        val channelLink = controller2.platformViewsChannel
        if (channelLink != null) {
            channelLink.handler = null
        }
        controller2.overlaySurface?.let {
            it.release()
            controller2.overlaySurface = null
            controller2.overlaySurfaceControl = null
        }
        controller2.platformViewsChannel = null
        controller2.context = null

        pendingDiscriminator = null
        pendingTypeName = null
    }

    fun detachIfActive() {
        if (hasActivity()) detachFromActivity()
    }

    fun hasActivity(): Boolean {
        return pendingDiscriminator != null
    }

    /**
     * Writes whatever must come before element index of the current structure and sets writingKey
     * for map entries.
     */
    fun writeElementSeparator(descriptor: SerialDescriptor, index: Int) {
        val jsonComposer = composer as JsonComposer
        when (mode as StructureMode) {
            StructureMode.LIST -> {
                if (!jsonComposer.writingFirst) jsonComposer.print(',')
                jsonComposer.nextItem()
            }
            StructureMode.MAP -> {
                if (!jsonComposer.writingFirst) {
                    // In a map, even indexes are keys and odd indexes are values. Index 2 gets a
                    // comma and sets writingKey, and index 3 gets a colon and clears it, so
                    // encodeInt and encodeLong quote only keys.
                    if (index % 2 == 0) {
                        jsonComposer.print(',')
                        jsonComposer.nextItem()
                        writingKey = true
                    } else {
                        jsonComposer.print(':')
                        jsonComposer.space()
                        writingKey = false
                    }
                } else {
                    writingKey = true
                    jsonComposer.nextItem()
                }
            }
            StructureMode.POLY_OBJ -> {
                // Index 0 is the type name and is written like a key; index 1 is the value and is
                // separated from it by a comma.
                if (index == 0) writingKey = true
                if (index == 1) {
                    jsonComposer.print(',')
                    jsonComposer.space()
                    writingKey = false
                }
            }
            StructureMode.OBJ -> {
                if (!jsonComposer.writingFirst) jsonComposer.print(',')
                jsonComposer.nextItem()
                // The element name comes straight from the descriptor and is escaped like any
                // other string.
                StructureModes.namingStrategy(descriptor, config as Json)
                writeEscapedString(descriptor.getElementName(index))
                jsonComposer.print(':')
                jsonComposer.space()
            }
        }
    }

    fun encodeSerializableElement(descriptor: SerialDescriptor, index: Int, serializer: ValueSerializer, obj: Any?) {
        writeElementSeparator(descriptor, index)
        encodeSerializableValue(serializer, obj)
    }

    fun encodeNullableSerializableElement(descriptor: SerialDescriptor, index: Int, serializer: ValueSerializer, obj: Any?) {
        // A null with explicitNulls off is dropped completely, including its separator and name.
        if (obj == null && !(jsonConfig as JsonConfiguration).explicitNulls) {
            return
        }
        writeElementSeparator(descriptor, index)
        // A serializer whose descriptor accepts null writes the value itself; otherwise a null
        // becomes the literal null.
        if (serializer.descriptor().isNullable) {
            encodeSerializableValue(serializer, obj)
        } else if (obj == null) {
            encodeNull()
        } else {
            encodeSerializableValue(serializer, obj)
        }
    }

    fun encodeSerializableValue(serializer: ValueSerializer, value: Any?) {
        val settings = (config as Json).configuration
        var discriminator: String? = null

        // Only ALL_JSON_OBJECTS adds a discriminator, and only for class and object kinds; NONE
        // and POLYMORPHIC add nothing.
        when (settings.classDiscriminatorMode) {
            ClassDiscriminatorMode.NONE -> {}
            ClassDiscriminatorMode.ALL_JSON_OBJECTS -> {
                val kind = serializer.descriptor().kind
                if (kind == StructureKind.CLASS || kind == StructureKind.OBJECT) {
                    // A discriminator annotation on the class wins over the configured default.
                    for (annotation in serializer.descriptor().annotations) {
                        if (annotation is JsonClassDiscriminator) {
                            discriminator = annotation.discriminator
                            break
                        }
                    }
                    if (discriminator == null) {
                        discriminator = settings.classDiscriminator
                    }
                }
            }
            ClassDiscriminatorMode.POLYMORPHIC -> {}
        }
        // The pair is parked in the pending fields, so the beginStructure that the serializer
        // calls writes it as the first member.
        discriminator?.let {
            val typeName = serializer.descriptor().serialName
            pendingDiscriminator = it
            pendingTypeName = typeName
        }
        serializer.serialize(this, value)
    }

    fun encodeNull() {
        val jsonComposer = composer as JsonComposer
        jsonComposer.writer.write("null")
    }

    /**
     * Returns false for every descriptor.
     */
    fun shouldEncodeElementDefault(descriptor: SerialDescriptor?): Boolean {
        return false
    }

    fun endStructure(descriptor: SerialDescriptor) {
        val currentMode = mode as StructureMode
        val jsonComposer = composer as JsonComposer
        // writingFirst is cleared before the closing character, so an enclosing list or object
        // writes a comma before its next element.
        jsonComposer.writingFirst = false
        jsonComposer.print(currentMode.end)
    }

    override fun onComplete(task: Task<Any?>) {
        val verifier = composer as PhoneVerifier
        val completionSource = config as TaskCompletionSource<*>?
        val auth = mode as FirebaseAuth

        // A failed reCAPTCHA configuration is only logged and verification still goes ahead.
        if (!task.isSuccessful) {
            val msg = task.exception!!.message
            Logs.log("Failed to initialize reCAPTCHA config: ", msg, "b")
        }

        // Both branches pass the same string, activity, writingKey flag, options and completion
        // source. The first branch goes through the task returned by getRecaptchaToken with success and failure
        // listeners; the second calls startVerification directly with false.
        if (auth.recaptchaConfig != null && auth.recaptchaConfig.isProviderEnabled("PHONE_PROVIDER")) {
            auth.recaptchaConfig
                .getRecaptchaToken(auth.tenantId, false, modeReuseCache as RecaptchaAction?)
                .addOnSuccessListener(VerificationSuccessListener(verifier, completionSource))
                .addOnFailureListener(
                    VerificationFailureListener(verifier, auth, jsonConfig as String?, pendingDiscriminator as Activity?,
                    writingKey, pendingTypeName as VerificationOptions?, completionSource)
                )
        } else {
            verifier.startVerification(auth, jsonConfig as String?, pendingDiscriminator as Activity?,
                writingKey, false, pendingTypeName as VerificationOptions?, completionSource)
        }
    }

    /**
     * Writes value in double quotes straight into the writer's buffer, escaping only where
     * JsonEscapes.markers is non-zero. For example, "ab" at size s becomes a quote, a, b and a
     * quote, and size becomes s + 4.
     */
    fun writeEscapedString(value: String) {
        val charWriter = (composer as JsonComposer).writer
        val capacity = value.length + 2
        charWriter.ensureCapacity(charWriter.size, capacity)
        val buffer = charWriter.buffer
        val start = charWriter.size
        val firstChar = start + 1
        buffer[start] = '"'

        val length = value.length
        // The whole string is copied first, on the expectation that nothing needs escaping; the
        // scan below only falls back when a marker is found.
        value.toCharArray(buffer, firstChar, 0, length)

        val end = length + firstChar
        var idx = firstChar
        while (idx < end) {
            val char = buffer[idx]
            val markers = JsonEscapes.markers
            // Characters beyond the marker table never need escaping.
            if (char.code >= markers.size || markers[char.code] == 0.toByte()) {
                idx++
                continue
            }

            // From the first character that needs escaping, rewrite the rest one by one.
            for (valueIndex in (idx - firstChar) until value.length) {
                charWriter.ensureCapacity(idx, 2)
                val charAt = value[valueIndex]
                val escape = JsonEscapes.markers.getOrElse(charAt.code) { 0 }
                when (escape) {
                    0.toByte() -> {
                        charWriter.buffer[idx] = charAt
                        idx += 1
                    }
                    1.toByte() -> {
                        val replacement = JsonEscapes.replacements[charAt.code]!!
                        charWriter.ensureCapacity(idx, replacement.length)
                        replacement.toCharArray(charWriter.buffer, idx, 0, replacement.length)
                        idx = replacement.length + idx
                        charWriter.size = idx
                    }
                    else -> {
                        val chars = charWriter.buffer
                        chars[idx] = '\\'
                        chars[idx + 1] = escape.toInt().toChar()
                        idx += 2
                        charWriter.size = idx
                    }
                }
            }
            // Every character up to the end has been written, so the closing quote goes at idx and
            // size is set past it.
            charWriter.ensureCapacity(idx, 1)
            charWriter.buffer[idx] = '"'
            charWriter.size = idx + 1
            return
        }
        buffer[end] = '"'
        charWriter.size = end + 1
    }

    fun encodeInt(value: Int) {
        // Map keys must be JSON strings, so a key 42 is written as "42" while a value 42 stays 42.
        if (writingKey) {
            writeEscapedString(value.toString())
        } else {
            (composer as JsonComposer).writer.write(value.toLong().toString())
        }
    }

    fun encodeLong(value: Long) {
        if (writingKey) {
            writeEscapedString(value.toString())
        } else {
            (composer as JsonComposer).writer.write(value.toString())
        }
    }

    /**
     * Runs an EventRunnable for this instance on the executor held in composer, passing eventType,
     * 6 and the payload.
     */
    fun postEvent(eventType: Int, serializable: Serializable?) {
         (composer as Executor).execute(
            EventRunnable(this, eventType, 6, serializable)
         )
    }

    /**
     * Writes the separator or element name first, then the string quoted and escaped.
     */
    fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String) {
        writeElementSeparator(descriptor, index)
        writeEscapedString(value)
    }

    /**
     * The long is quoted only when the separator marked this element as a map key.
     */
    fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long) {
        writeElementSeparator(descriptor, index)
        encodeLong(value)
    }
}
