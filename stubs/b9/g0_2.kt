// Stands in for Flutter's KeyboardManager.CharacterCombiner (c) and Firebase Auth's client-version provider (f().g()); neither is served.
package b9

class g0_2 {
    fun c(codePoint: Int): Char = codePoint.toChar()
    @JvmField var version: String? = null
    fun g(): String? = version
    companion object { @JvmStatic fun f() = g0_2() }
}
