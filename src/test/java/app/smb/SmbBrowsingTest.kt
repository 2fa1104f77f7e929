/*
 * Runs the app's main activity against a live smbd to test the network_media channel: connecting,
 * listing, playback URLs, reading through SmbDataSourceFactory and closing. startSamba runs once
 * for the class, writing the share files, a config, and a password for the current system user,
 * then waits until smbd accepts connections; stopSamba ends it. Each test builds a fresh activity
 * in setUp and sends channel calls with call, which polls the main looper until a reply arrives.
 * Sessions are named by the id connect returns and held in the store read from the activity's
 * media3VodPlaybackManager.
 */
package app.smb

import android.net.Uri
import android.os.Looper
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The network_media channel against Debian's samba, started by this class on 127.0.0.1 with a share in a temp dir. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SmbBrowsingTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var messenger: BinaryMessenger

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Calls go through the engine's messenger, as the Dart side would send them.
        messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    }

    /** Calls like the Dart side and waits for the reply; an error reply comes back as "error:<code>". */
    fun call(method: String, args: Map<String, Any?>): Any? {
        // A private sentinel tells no reply apart from a null success; if 20 s pass without a
        // reply the sentinel itself is returned.
        val none = Any()
        var answer: Any? = none
        messenger.send(CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error:$errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        val end = System.currentTimeMillis() + 20_000
        while (answer === none && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer
    }

    /**
     * Defaults to the share, the account created in startSamba and the running smbd's port.
     */
    fun connect(password: String = PASSWORD, port: Int = smbPort) = call(
        "connect",
        mapOf("host" to "127.0.0.1", "port" to port, "share" to "media", "username" to user, "password" to password),
    )

    /**
     * A null path lists the share root.
     */
    fun list(id: String, path: String? = null) = call("list", mapOf("sessionId" to id, "path" to path))

    @Test
    fun connectListPlayAndDisconnect() {
        val id = connect() as String
        assertEquals(32, id.length)

        // Sorting compares characters by code, so Season 1 with its uppercase S comes before
        // intro.ts and many.
        val root = (list(id) as List<*>).map { it as Map<*, *> }.sortedBy { it["name"] as String }
        assertEquals(listOf("Season 1", "intro.ts", "many"), root.map { it["name"] })
        assertEquals(listOf(true, false, true), root.map { it["isDirectory"] })
        assertEquals(5L, root[1]["size"])
        // Paths are relative to the share, with no leading slash.
        assertEquals("intro.ts", root[1]["path"])
        val modified = File(shareDir, "intro.ts").lastModified()
        // The reported time may differ by up to 2 s from the local file's.
        assertTrue(Math.abs(root[1]["modifiedMs"] as Long - modified) < 2_000)

        // Leading and trailing slashes are accepted, and the entry's path comes back as Season
        // 1/clip.ts.
        val season = list(id, "/Season 1/") as List<*>
        assertEquals(1, season.size)
        val clip = season[0] as Map<*, *>
        assertEquals("Season 1/clip.ts", clip["path"])
        assertEquals(3000L, clip["size"])

        val url = call("playbackUrl", mapOf("sessionId" to id, "path" to clip["path"])) as String
        // The URL carries the session id as host and the path percent-encoded, the space as %20.
        assertEquals("smbmedia://$id/Season%201/clip.ts", url)
        val store = controller.get().media3VodPlaybackManager.foregroundListener!!
        // A data source built on the session store opens the smbmedia URL; open returns the
        // length, the whole 3000-byte clip.
        val source = SmbDataSourceFactory(DefaultDataSource.Factory(controller.get()), store).createDataSource()
        assertEquals(3000L, source.open(DataSpec(Uri.parse(url))))
        assertArrayEquals(clipBytes, DataSourceUtil.readToEnd(source))
        source.close()
        // A ranged open reads bytes 1000 to 1099 only.
        source.open(DataSpec.Builder().setUri(url).setPosition(1000).setLength(100).build())
        assertArrayEquals(clipBytes.copyOfRange(1000, 1100), DataSourceUtil.readToEnd(source))
        source.close()

        assertNull(call("disconnect", mapOf("sessionId" to id)))
        // Once disconnected, the id is refused as session_closed.
        assertEquals("error:session_closed", list(id))
    }

    @Test
    fun wrongPasswordGivesAuthenticationCode() {
        assertEquals("error:authentication_failed", connect(password = "not-$PASSWORD"))
    }

    @Test
    fun refusedCallsGiveTheirCodes() {
        // An unknown id gets the same code as a closed session.
        assertEquals("error:session_closed", list("unknown-session"))
        assertEquals("notImplemented", call("rename", mapOf("sessionId" to "x")))
        // Port 0 and an empty password are invalid; a port with nothing listening gives
        // unavailable.
        assertEquals("error:invalid_source", connect(port = 0))
        assertEquals("error:invalid_source", connect(password = ""))
        assertEquals("error:unavailable", connect(port = closedPort))

        val id = connect() as String
        // A path with .. and the bare root are refused as playback paths.
        assertEquals("error:invalid_source", call("playbackUrl", mapOf("sessionId" to id, "path" to "Season 1/../intro.ts")))
        assertEquals("error:invalid_source", call("playbackUrl", mapOf("sessionId" to id, "path" to "/")))
        assertEquals("error:unavailable", list(id, "missing"))
        // The many folder holds 2000 files, more than a listing may return.
        assertEquals("error:too_many_entries", list(id, "many"))
    }

    @Test
    fun destroyClosesEverySessionAndDetachesTheChannel() {
        val id = connect() as String
        val store = controller.get().media3VodPlaybackManager.foregroundListener!!
        // The handle's connection is checked directly to see it close.
        val handle = store.sessions[id]!!
        assertTrue(handle.connection.isConnected)

        // Ending the activity's lifecycle closes its sessions; the close may land later, so it is
        // polled for up to 10 s.
        controller.pause().stop().destroy()
        val end = System.currentTimeMillis() + 10_000
        while (handle.connection.isConnected && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(handle.connection.isConnected)
        assertTrue(store.sessions.isEmpty())
        // After destroy the channel no longer answers connect.
        assertEquals("notImplemented", connect())
    }

    companion object {
        const val CHANNEL = "com.lorlatra.app/network_media"
        const val PASSWORD = "pw-4-test"
        val user: String = System.getProperty("user.name")
        /**
         * Each byte is its index times 7, truncated, so a read from the wrong offset gives
         * different bytes.
         */
        val clipBytes = ByteArray(3000) { (it * 7).toByte() }
        lateinit var dir: File
        lateinit var shareDir: File
        /**
         * Both ports come from freePort; nothing listens on closedPort.
         */
        var smbPort = 0
        var closedPort = 0
        var smbd: Process? = null

        /**
         * Binds port 0 on loopback, reads the port given and closes the socket, so the port is
         * free when used but not reserved.
         */
        fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        @JvmStatic
        @BeforeClass
        fun startSamba() {
            dir = Files.createTempDirectory("smb").toFile()
            shareDir = File(dir, "share")
            File(shareDir, "Season 1").mkdirs()
            File(shareDir, "intro.ts").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
            File(shareDir, "Season 1/clip.ts").writeBytes(clipBytes)
            File(shareDir, "many").mkdir()
            // 2000 empty files for the too_many_entries case.
            repeat(2000) { File(shareDir, "many/$it").createNewFile() }
            smbPort = freePort()
            closedPort = freePort()
            // Every directory samba writes to is inside the temp dir, so smbd needs no system
            // paths.
            val state = listOf("private", "lock", "state", "cache", "pid", "ncalrpc").associateWith { File(dir, it).apply { mkdir() }.path }
            val conf = File(dir, "smb.conf")
            // smbd listens only on the loopback address and the chosen port, map to guest = never
            // makes a wrong password fail instead of falling back to guest, and the share is
            // read-only.
            conf.writeText(
                """
                [global]
                server role = standalone server
                smb ports = $smbPort
                interfaces = 127.0.0.1
                bind interfaces only = yes
                private dir = ${state["private"]}
                lock directory = ${state["lock"]}
                state directory = ${state["state"]}
                cache directory = ${state["cache"]}
                pid directory = ${state["pid"]}
                ncalrpc dir = ${state["ncalrpc"]}
                log file = ${dir.path}/log.%m
                passdb backend = tdbsam:${state["private"]}/passdb.tdb
                map to guest = never
                load printers = no
                disable spoolss = yes
                [media]
                path = ${shareDir.path}
                read only = yes
                """.trimIndent(),
            )
            // Adds the current system user to the temp passdb; -s reads the password twice from
            // standard input.
            val passwd = ProcessBuilder("smbpasswd", "-c", conf.path, "-a", "-s", user).redirectErrorStream(true).start()
            passwd.outputStream.use { it.write("$PASSWORD\n$PASSWORD\n".toByteArray()) }
            // A nonzero exit fails with smbpasswd's output as the message.
            check(passwd.waitFor() == 0) { passwd.inputStream.bufferedReader().readText() }
            // --foreground keeps smbd as this process so destroy can stop it; its output goes to
            // smbd.out.
            smbd = ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.path)
                .redirectErrorStream(true).redirectOutput(File(dir, "smbd.out")).start()
            val end = System.currentTimeMillis() + 20_000
            while (true) {
                try {
                    // Connecting with a 500 ms timeout succeeds once smbd is listening.
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", smbPort), 500) }
                    break
                } catch (e: Exception) {
                    // Gives up with smbd's log if it has exited or 20 s have passed.
                    check(smbd!!.isAlive && System.currentTimeMillis() < end) { File(dir, "smbd.out").readText() }
                    Thread.sleep(100)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopSamba() {
            smbd?.destroy()
            // Waits for smbd to exit before the temp dir with its state is deleted.
            smbd?.waitFor()
            dir.deleteRecursively()
        }
    }
}
