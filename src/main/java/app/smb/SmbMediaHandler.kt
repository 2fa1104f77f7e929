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
import android.support.v4.media.session.s_2
import android.util.Base64
import app.dispatch2.ActionDispatcher
import app.paths.MathUtils
import ea.f0_2
import java.security.SecureRandom
import java.util.ArrayList
import java.util.concurrent.Executors
import ya.e0_2
import ya.w_2

/**
 * Handles the network media method channel: opens SMB sessions and lists their directories.
 */
class SmbMediaHandler(messenger: uh.e_2, val backend: SessionStore) : AutoCloseable {
    val workerPool = Executors.newFixedThreadPool(2)
    val mainHandler = Handler(Looper.getMainLooper())
    val channel = zf.b_2(messenger, "com.lorlatra.app/network_media")
    val backendExecutor = Executors.newSingleThreadExecutor()

    init {
        // Dispatcher code 12 handles incoming channel calls; close replaces it with null.
        channel.setMethodCallHandler(ActionDispatcher(this, 12))
    }

    fun connect(args: s_2): String {
        val host = requireArg(args, "host")
        val port = args.argument("port") as Int? ?: 445
        val share = requireArg(args, "share")
        val user = requireArg(args, "username")
        val password = requireArg(args, "password")
        val domain = args.argument("domain") as String? ?: ""

        // Rejects a blank host, a host longer than 253 characters, and a port outside 1..65535, so
        // both 0 and 65536 fail.
        if (host.isBlank() || host.length > 253 || port !in 1..65535) {
            throw NetworkMediaException("invalid_source")
        }
        if (user.length > 256) throw NetworkMediaException("invalid_source")
        // The return value is discarded; this call is made only for its checks on share.
        MathUtils.normalizePath(share, false)

        // These are declared before try so the catch can close whichever stages had already
        // opened.
        var client: tb.a_2? = null
        var connection: wb.a_2? = null
        var session: cc.b_2? = null
        var tree: dc.f_2? = null
        return try {
            SessionStore.trace("client", null)
            client = backend.clientFactory.invoke()
            SessionStore.trace("tcp", null)
            connection = client.a(port, host)
            SessionStore.trace("authentication", null)
            session = connection.Z(ub.a_2(user, password.toCharArray(), domain))
            SessionStore.trace("share", null)
            tree = session.a(share) as? dc.f_2
                ?: throw NetworkMediaException("invalid_source")
            // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, so
            // encodedAuthority in buildUri needs no escaping.
            val id = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            val handle = SessionHandle(backend, client, connection, session, tree)
            // Checking closed under backend.lock keeps a connect that races close from storing a
            // handle after closeAll; such a handle is closed and reported as session_closed.
            synchronized(backend.lock) {
                if (backend.closed) {
                    handle.close()
                    throw NetworkMediaException("session_closed")
                }
                backend.sessions[id] = handle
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
                is e0_2 -> {
                    val status = ta.a_2.valueOf(e.statusCode)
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

    val sessionStore get() = backend

    fun list(args: s_2) = listDirectory(args)

    override fun close() {
        // Unhooks the handler first so no new calls arrive while sessions are torn down.
        channel.setMethodCallHandler(null)
        val executor = backendExecutor
        backend.closeAll(executor)
        workerPool.shutdown()
        executor.shutdown()
    }

    fun listDirectory(args: s_2): ArrayList<Map<String, Any?>> {
        val id = requireArg(args, "sessionId")
        val path = args.argument("path") as String? ?: ""
        // An unknown or already removed id reports session_closed.
        val handle = backend.sessions[id] as SessionHandle? ?: throw NetworkMediaException("session_closed")
        val norm = MathUtils.normalizePath(path, true)
        val dir = try {
            SessionStore.trace("list", null)
            // Opens the path as a directory, asking for list and read-attribute access.
            handle.share.w(
                df.s_2.g0(MathUtils.normalizePath(norm, true), '/', '\\'),
                f0_2.E0(arrayOf(sa.a_2.FILE_LIST_DIRECTORY, sa.a_2.FILE_READ_ATTRIBUTES)),
                f0_2.D0(ua.a_2.FILE_ATTRIBUTE_NORMAL),
                w_2.ALL,
                2,
                f0_2.D0(ya.g_2.FILE_DIRECTORY_FILE),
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
                    val name = info.a ?: continue
                    if (name == "." || name == "..") continue
                    val entryPath = try {
                        MathUtils.childPath(norm, name)
                    } catch (_: NetworkMediaException) {
                        null
                    } ?: continue // skip entries whose path can't be built
                    // isDirectory tests bit 0x10 of info.e, so e=0x30 gives true and e=0x20 gives
                    // false.
                    result.add(
                        FileEntry(
                            name = name,
                            path = entryPath,
                            isDirectory = (info.e and 0x10L) != 0L,
                            size = info.d,
                            modifiedMs = info.c.a(),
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
        val allowedMethods = f0_2.E0(arrayOf("connect", "list", "playbackUrl", "disconnect"))
        val supportedMethods get() = allowedMethods

        fun playbackUrl(args: s_2) = buildUri(args)

        fun requireArgument(args: s_2, key: String) = requireArg(args, key)

        /**
         * appendPath percent-encodes each segment, so a segment "a b" becomes "a%20b", while the
         * session id becomes the authority as-is.
         */
        fun buildUri(args: s_2): String {
            val id = requireArg(args, "sessionId")
            val path = MathUtils.normalizePath(requireArg(args, "path"), false)
            val builder = Uri.Builder()
                .scheme("smbmedia")
                .encodedAuthority(id)
            for (segment in df.k_2.w0(path, charArrayOf('/'))) {
                builder.appendPath(segment)
            }
            return builder.build().toString()
        }

        fun requireArg(args: s_2, key: String): String {
            val value = args.argument(key) as String?
            if (value == null || (if (key == "password") value.isEmpty() else value.isBlank())) {
                throw NetworkMediaException("invalid_source")
            }
            return value
        }
    }
}
