// Stands in for com.google.type.LatLng as set through its private setters (protolite-well-known-types is not in the build).
package com.google.type

class LatLng {
    @JvmField var latitude = 0.0
    @JvmField var longitude = 0.0

    class Builder(@JvmField val instance: LatLng) {
        fun copyOnWrite() {}
        fun build(): LatLng = instance
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(LatLng())
        @JvmStatic fun setLatitude(target: LatLng, value: Double) { target.latitude = value }
        @JvmStatic fun setLongitude(target: LatLng, value: Double) { target.longitude = value }
    }
}
