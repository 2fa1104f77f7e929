/*
 * The smbj members SmbMediaHandler calls under their shrunk names.
 */
package app.smb

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msdtyp.FileTime
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare

fun SMBClient.a(port: Int, host: String): Connection = connect(host, port)

fun Connection.Z(context: AuthenticationContext): Session = authenticate(context)

fun Session.a(shareName: String) = connectShare(shareName)

/** [disposition] is the SMB2CreateDisposition ordinal plus one (2 = FILE_OPEN). */
fun DiskShare.w(
    path: String,
    access: Set<AccessMask>,
    attributes: Set<FileAttributes>,
    shareAccess: Set<SMB2ShareAccess>,
    disposition: Int,
    options: Set<SMB2CreateOptions>,
) = openDirectory(path, access, attributes, shareAccess, SMB2CreateDisposition.values()[disposition - 1], options)

val FileIdBothDirectoryInformation.a: String? get() = fileName
val FileIdBothDirectoryInformation.c: FileTime get() = lastWriteTime
val FileIdBothDirectoryInformation.d: Long get() = endOfFile
val FileIdBothDirectoryInformation.e: Long get() = fileAttributes

fun FileTime.a(): Long = toEpochMillis()
