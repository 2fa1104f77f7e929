/*
 * After a player is released its codec and buffer memory is freed; one collection a few seconds
 * later lets the runtime hand the freed heap back. Several requests in that window share one run.
 */
package com.lorlatra.app.player

import android.os.Handler
import android.os.Looper

object NativeHeapTrimmer {
    private const val DELAY_MS = 3000L
    private val handler = Handler(Looper.getMainLooper())
    private val trim = Runnable { Runtime.getRuntime().gc() }

    fun scheduleTrim() {
        handler.removeCallbacks(trim)
        handler.postDelayed(trim, DELAY_MS)
    }
}
