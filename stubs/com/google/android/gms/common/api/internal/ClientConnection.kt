// Stands in for play-services-base's per-API connection manager (zabq), an obfuscated internal.
package com.google.android.gms.common.api.internal

class ClientConnection {
    lateinit var client: Any

    fun handleConnected() {}
}
