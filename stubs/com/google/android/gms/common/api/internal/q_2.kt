// Stands in for play-services-base's per-API connection manager (zabq), an obfuscated internal.
package com.google.android.gms.common.api.internal

class q_2 {
    lateinit var b: Any

    fun b() {}
}
