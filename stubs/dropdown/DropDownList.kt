// Stands in for appcompat's package-private DropDownListView (its hover runnable and drawable refresh).
package dropdown

class DropDownList {
    @JvmField var resolveHoverRunnable: Runnable? = null

    fun drawableStateChanged() {}
}
