// Stands in for play-services-base's Api.Client (disconnect with a reason).
package com.google.android.gms.common.internal

fun interface a_2 {
    fun e(reason: String)
}
