// Stands in for com.google.type.LatLng as set through its private setters (protolite-well-known-types is not in the build).
package ia

class b_2 {
    @JvmField var latitude = 0.0
    @JvmField var longitude = 0.0

    class Builder(@JvmField val b: b_2) {
        fun d() {}
        fun b(): b_2 = b
    }

    companion object {
        @JvmStatic fun y() = Builder(b_2())
        @JvmStatic fun t(target: b_2, value: Double) { target.latitude = value }
        @JvmStatic fun u(target: b_2, value: Double) { target.longitude = value }
    }
}
