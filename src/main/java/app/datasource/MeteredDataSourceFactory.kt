/*
 * Creates the upstream data sources with an SmbTransferListener attached, so smbmedia bytes are
 * counted in the meter's active ByteCounter.
 */
package app.datasource

import androidx.media3.datasource.DataSource
import app.audio.ByteCounter
import app.audio.SmbTransferListener
import app.meter.TransferMeter

class MeteredDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val meter: TransferMeter,
    private val counter: ByteCounter,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        val source = upstream.createDataSource()
        source.addTransferListener(SmbTransferListener(Pair(meter, counter)))
        return source
    }
}
