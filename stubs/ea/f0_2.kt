// Stands in for media3 Assertions.checkState (y) merged under this name.
package ea

object f0_2 {
    @JvmStatic fun y(expression: Boolean) = androidx.media3.common.util.Assertions.checkState(expression)
}
