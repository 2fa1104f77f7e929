/*
 * One connected SMB share and the client, connection and session that hold it open.
 */
package app.smb

import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare

class SessionHandle(
    val store: SessionStore,
    val client: SMBClient,
    val connection: Connection,
    val session: Session,
    val share: DiskShare,
) : AutoCloseable {
    override fun close() {
        SessionStore.closeQuietly(share)
        SessionStore.closeQuietly(session)
        SessionStore.closeQuietly(connection)
        SessionStore.closeQuietly(client)
    }
}
