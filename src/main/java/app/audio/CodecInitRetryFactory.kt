/*
 * Wraps another codec adapter factory and passes every request through to it. When the first
 * attempt fails for one specific decoder, MIME type and diagnostic combination, it retries the
 * creation at most once. The start of the retry and its success or failure are reported to the
 * playback listener with millisecond timings. A failed retry is thrown with the first error
 * attached as suppressed.
 */
package app.audio

import android.media.MediaCodec
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.util.concurrent.atomic.AtomicBoolean

class CodecInitRetryFactory(
    private val delegate: MediaCodecAdapter.Factory,
    private val retryEnabled: Boolean,
    report: (String) -> Unit
) : MediaCodecAdapter.Factory {

    private val logger: (String) -> Unit = report

    /** Wraps the default codec adapter factory of [context]. */
    constructor(context: android.content.Context, retryEnabled: Boolean, report: (String) -> Unit) :
        this(androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory(context), retryEnabled, report)
    /**
     * Errors that are not CodecException map to null, which never matches the expected diagnostic
     * string, so they are rethrown.
     */
    private val diagnosticInfoOf: (Exception) -> String? =
        { error -> (error as? MediaCodec.CodecException)?.diagnosticInfo }
    /**
     * Checked last in the condition, so the flag is used up only when every other test matches;
     * once set, every later failure from this factory is rethrown at once.
     */
    private val retryUsed = AtomicBoolean(false)

    override fun createAdapter(
        configuration: MediaCodecAdapter.Configuration
    ): MediaCodecAdapter {
        val codecName = configuration.codecInfo.name
        val mime = configuration.format.sampleMimeType
        val firstAttemptStartedNs = System.nanoTime()

        return try {
            delegate.createAdapter(configuration)
        } catch (firstError: Exception) {
            // A single retry per factory, only for this Dolby E-AC-3 decoder failing with this MediaCodec error.
            if (!retryEnabled ||
                codecName != "c2.dolby.eac3.decoder" ||
                mime != "audio/eac3" ||
                diagnosticInfoOf(firstError) != "android.media.MediaCodec.error_neg_-2147483648" ||
                !retryUsed.compareAndSet(false, true)
            ) {
                throw firstError
            }
            val retryStartedNs = System.nanoTime()
            logger(
                "codecInitRetry outcome=attempt firstAttemptMs=${elapsedMillisSince(firstAttemptStartedNs)} " +
                    "codec=$codecName"
            )
            try {
                delegate.createAdapter(configuration).also {
                    logger(
                        "codecInitRetry outcome=success " +
                            "elapsedMs=${elapsedMillisSince(retryStartedNs)} " +
                            "totalElapsedMs=${elapsedMillisSince(firstAttemptStartedNs)} " +
                            "codec=$codecName"
                    )
                }
            } catch (retryError: Exception) {
                // The retry error is thrown with the first error attached, so both failures reach
                // the caller.
                retryError.addSuppressed(firstError)
                logger(
                    "codecInitRetry outcome=failure " +
                        "elapsedMs=${elapsedMillisSince(retryStartedNs)} " +
                        "totalElapsedMs=${elapsedMillisSince(firstAttemptStartedNs)} " +
                        "codec=$codecName"
                )
                throw retryError
            }
        }
    }

}

/**
 * Integer division truncates: 1_999_999 ns gives 1 ms.
 */
private fun elapsedMillisSince(startNs: Long): Long =
    (System.nanoTime() - startNs) / 1_000_000L
