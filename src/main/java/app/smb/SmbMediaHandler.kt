/*
 * A connection runs in strict order: argument checks, then the client, the TCP connection, the
 * authenticated session and the share tree. The result is kept in the SessionStore under a random
 * id that later calls must supply. listDirectory looks up that id, opens the normalized directory
 * and turns its records into plain maps. Failures surface as NetworkMediaException carrying a
 * short code string. close detaches the channel handler, passes the single-thread executor to
 * closeAll, and then shuts down both executors.
 */
package app.smb

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.dispatch2.ActionDispatcher
import app.paths.SharePaths
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * Handles the network media method channel: opens SMB sessions and lists their directories.
 */
class SmbMediaHandler(messenger: BinaryMessenger, val sessionStore: SessionStore) : AutoCloseable {
    val workerPool = Executors.newFixedThreadPool(2)
    val mainHandler = Handler(Looper.getMainLooper())
    val channel = MethodChannel(messenger, "com.lorlatra.app/network_media")
    val backendExecutor = Executors.newSingleThreadExecutor()

    init {
        // Dispatcher code 12 handles incoming channel calls; close replaces it with null.
        channel.setMethodCallHandler(ActionDispatcher(this, 12))
    }

    fun connect(args: MethodCall): String {
        val host = requireArgument(args, "host")
        val port = args.argument("port") as Int? ?: SMBClient.DEFAULT_PORT
        val share = requireArgument(args, "share")
        val user = requireArgument(args, "username")
        val password = requireArgument(args, "password")
        val domain = args.argument("domain") as String? ?: ""

        // Rejects a blank host, a host longer than 253 characters, and a port outside 1..65535, so
        // both 0 and 65536 fail.
        if (host.isBlank() || host.length > 253 || port !in 1..65535) {
            throw NetworkMediaException("invalid_source")
        }
        if (user.length > 256) throw NetworkMediaException("invalid_source")
        // The return value is discarded; this call is made only for its checks on share.
        SharePaths.normalizePath(share, false)

        // These are declared before try so the catch can close whichever stages had already
        // opened.
        var client: SMBClient? = null
        var connection: Connection? = null
        var session: Session? = null
        var tree: DiskShare? = null
        return try {
            SessionStore.trace("client", null)
            client = sessionStore.clientFactory.invoke()
            SessionStore.trace("tcp", null)
            connection = client.connect(host, port)
            SessionStore.trace("authentication", null)
            session = connection.authenticate(AuthenticationContext(user, password.toCharArray(), domain))
            SessionStore.trace("share", null)
            tree = session.connectShare(share) as? DiskShare
                ?: throw NetworkMediaException("invalid_source")
            // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, so
            // encodedAuthority in playbackUrl needs no escaping.
            val id = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            val handle = SessionHandle(sessionStore, client, connection, session, tree)
            // Checking closed under sessionStore.lock keeps a connect that races close from storing a
            // handle after closeAll; such a handle is closed and reported as session_closed.
            synchronized(sessionStore.lock) {
                if (sessionStore.closed) {
                    handle.close()
                    throw NetworkMediaException("session_closed")
                }
                sessionStore.sessions[id] = handle
            }
            id
        } catch (e: Throwable) {
            SessionStore.trace("connect", e)
            SessionStore.closeQuietly(tree)
            SessionStore.closeQuietly(session)
            SessionStore.closeQuietly(connection)
            SessionStore.closeQuietly(client)
            throw when (e) {
                is NetworkMediaException -> e
                is SMBApiException -> {
                    val status = NtStatus.valueOf(e.statusCode)
                    // A null status maps to -1 and gives unavailable; mapped values 1 to 4 give
                    // authentication_failed and 5 to 6 give permission_denied.
                    when (if (status == null) -1 else ConnectStatusMapping.byOrdinal[status.ordinal]) {
                        1, 2, 3, 4 -> NetworkMediaException("authentication_failed")
                        5, 6 -> NetworkMediaException("permission_denied")
                        else -> NetworkMediaException("unavailable")
                    }
                }
                // Classify any other failure by its exception class name.
                else -> {
                    val name = e::class.java.simpleName.lowercase()
                    when {
                        // Authentication is checked first, so a class name containing both logon
                        // and access yields authentication_failed.
                        name.contains("authentication") || name.contains("logon") ->
                            NetworkMediaException("authentication_failed")
                        name.contains("access") || name.contains("permission") ->
                            NetworkMediaException("permission_denied")
                        else -> NetworkMediaException("unavailable")
                    }
                }
            }
        }
    }

    override fun close() {
        // Unhooks the handler first so no new calls arrive while sessions are torn down.
        channel.setMethodCallHandler(null)
        sessionStore.closeAll(backendExecutor)
        workerPool.shutdown()
        backendExecutor.shutdown()
    }

    fun listDirectory(args: MethodCall): ArrayList<Map<String, Any?>> {
        val id = requireArgument(args, "sessionId")
        val path = args.argument("path") as String? ?: ""
        // An unknown or already removed id reports session_closed.
        val handle = sessionStore.sessions[id] ?: throw NetworkMediaException("session_closed")
        val norm = SharePaths.normalizePath(path, true)
        val dir = try {
            SessionStore.trace("list", null)
            // Opens the path as a directory, asking for list and read-attribute access.
            handle.share.openDirectory(
                SharePaths.normalizePath(norm, true).replace('/', '\\'),
                setOf(AccessMask.FILE_LIST_DIRECTORY, AccessMask.FILE_READ_ATTRIBUTES),
                setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                setOf(SMB2CreateOptions.FILE_DIRECTORY_FILE),
            )
        } catch (e: Throwable) {
            SessionStore.trace("list", e)
            throw SessionStore.toException(e)
        }
        val entries = try {
            // use closes the directory even when the entry limit throws.
            dir.use { d ->
                val result = ArrayList<FileEntry>()
                var i = 0
                for (info in d) {
                    // Every record counts toward the limit, including dot entries and unnamed
                    // ones, so the 2001st record fails the whole listing rather than truncating
                    // it.
                    if (++i > 2000) throw NetworkMediaException("too_many_entries")
                    val name = info.fileName ?: continue
                    if (name == "." || name == "..") continue
                    val entryPath = try {
                        SharePaths.childPath(norm, name)
                    } catch (_: NetworkMediaException) {
                        null
                    } ?: continue // skip entries whose path can't be built
                    // isDirectory tests the directory bit (0x10) of info.fileAttributes, so 0x30 gives
                    // true and 0x20 gives false.
                    result.add(
                        FileEntry(
                            name = name,
                            path = entryPath,
                            isDirectory = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L,
                            size = info.endOfFile,
                            modifiedMs = info.lastWriteTime.toEpochMillis(),
                        ),
                    )
                }
                result
            }
        } catch (e: Throwable) {
            SessionStore.trace("list", e)
            throw SessionStore.toException(e)
        }
        // Map keys match the FileEntry field names, and the list is copied into an ArrayList for
        // the return type.
        return ArrayList(entries.map {
            mapOf(
                Pair("name", it.name),
                Pair("path", it.path),
                Pair("isDirectory", it.isDirectory),
                Pair("size", it.size),
                Pair("modifiedMs", it.modifiedMs),
            )
        })
    }


    companion object {
        val supportedMethods = setOf("connect", "list", "playbackUrl", "disconnect")

        /**
         * appendPath percent-encodes each segment, so a segment "a b" becomes "a%20b", while the
         * session id becomes the authority as-is.
         */
        fun playbackUrl(args: MethodCall): String {
            val id = requireArgument(args, "sessionId")
            val path = SharePaths.normalizePath(requireArgument(args, "path"), false)
            val builder = Uri.Builder()
                .scheme("smbmedia")
                .encodedAuthority(id)
            for (segment in path.split('/')) {
                builder.appendPath(segment)
            }
            return builder.build().toString()
        }

        fun requireArgument(args: MethodCall, key: String): String {
            val value = args.argument(key) as String?
            if (value == null || (if (key == "password") value.isEmpty() else value.isBlank())) {
                throw NetworkMediaException("invalid_source")
            }
            return value
        }
    }
}
