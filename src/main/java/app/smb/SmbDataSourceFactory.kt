/*
 * Data sources of the VOD player: smbmedia://<sessionId>/<path> is read from the SMB share of that
 * open session in the SessionStore; every other scheme goes to the wrapped factory's source.
 */
package app.smb

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.common.PlaybackException
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import java.io.IOException
import java.util.EnumSet

/**
 * Every DataSource it makes routes by URI scheme, so one factory can serve both SMB files and
 * ordinary URLs. The SMB half looks up sessions in the shared store, and the other half comes from
 * the upstream factory.
 */
class SmbDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val store: SessionStore,
) : DataSource.Factory {
    /**
     * Each call pairs a new upstream source with a new SmbFileDataSource, so the open file,
     * position and chosen source of one loader are never shared with another.
     */
    override fun createDataSource(): DataSource = SmbRoutingDataSource(upstream.createDataSource(), SmbFileDataSource(store))
}

private class SmbRoutingDataSource(
    private val upstream: DataSource,
    private val smb: SmbFileDataSource,
) : DataSource {
    /**
     * Holds the source chosen by the last open, and is null before the first open and after close.
     * read() relies on open having set it.
     */
    private var current: DataSource? = null

    /**
     * The listener goes to both sources because which of them carries a transfer is only known
     * when open() sees the URI.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
        smb.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // The comparison is exact and case-sensitive, so only a lowercase "smbmedia" scheme
        // reaches the SMB source.
        val source = if (dataSpec.uri.scheme == "smbmedia") smb else upstream
        current = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = current!!.read(buffer, offset, length)

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

    /**
     * current is cleared in finally even if the chosen source's close throws, so the next open
     * always starts with no source selected.
     */
    override fun close() {
        try {
            current?.close()
        } finally {
            current = null
        }
    }
}

/**
 * BaseDataSource(true) reports these transfers to listeners as network transfers.
 */
private class SmbFileDataSource(private val store: SessionStore) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var file: File? = null
    private var position = 0L
    private var remaining = 0L
    /**
     * Records that transferStarted ran, so close() calls transferEnded exactly once, and only
     * after an open that succeeded.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val handle = synchronized(store.lock) { store.sessions[dataSpec.uri.authority] }
            ?: throw DataSourceException(IOException("session_closed"), PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        // The path becomes share-relative with backslashes: "/Movies/a.mkv" becomes
        // "Movies\a.mkv", and a null path becomes the empty string.
        val path = (dataSpec.uri.path ?: "").trimStart('/').replace('/', '\\')
        val opened = try {
            // The file is opened read-only, and only if it already exists (FILE_OPEN). All share
            // access is granted to other handles.
            handle.share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)
        } catch (e: Exception) {
            throw DataSourceException(IOException(e), PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
        file = opened
        val size = opened.fileInformation.standardInformation.endOfFile
        // A position equal to the size is accepted and leaves remaining at 0, so the first read
        // reports end of input.
        if (dataSpec.position > size) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        position = dataSpec.position
        // With no length set, the rest of the file is read: size 1000 and position 400 give 600. A
        // set length is taken as given and not clipped to the file size.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - dataSpec.position
        this.opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 before the end-of-input check, as the DataSource
        // contract asks.
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // wanted is at most length, so converting it to Int cannot overflow even when remaining is
        // larger.
        val wanted = minOf(length.toLong(), remaining).toInt()
        val count = try {
            file!!.read(buffer, position, offset, wanted)
        } catch (e: Exception) {
            throw DataSourceException(IOException(e), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        // A read that returns no bytes ends the input without moving position or remaining.
        if (count <= 0) return C.RESULT_END_OF_INPUT
        position += count
        remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    /**
     * The file is closed first. The finally block drops it and ends the transfer even if closing
     * the file throws.
     */
    override fun close() {
        uri = null
        try {
            file?.close()
        } finally {
            file = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
