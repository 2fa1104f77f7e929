// Stand-in for datatransport ClientMetrics.Builder as the merged code fills it (plain fields).
package metrics

class MetricsBuilder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var timeWindow: Any? = null
    @JvmField var sourceMetrics: ArrayList<Any?>? = null
    @JvmField var globalMetrics: Any? = null
    @JvmField var appNamespace: String? = null
}
