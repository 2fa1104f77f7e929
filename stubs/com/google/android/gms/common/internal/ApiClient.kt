// Stands in for play-services-base's Api.Client (disconnect with a reason).
package com.google.android.gms.common.internal

fun interface ApiClient {
    fun disconnect(reason: String)
}
