// Stand-in for datatransport's WorkInitializer as the merged runnable reads it (its guard field is private in the served library).
package datatransport

class WorkInitializer {
    @JvmField var guard: Any? = null
}
