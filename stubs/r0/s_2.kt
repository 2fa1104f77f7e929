// Stand-in for androidx.emoji2 FontRequestEmojiCompatConfig's metadata loader internals (private in the served library; no font provider here).
package r0

import android.content.Context
import android.net.Uri

class s_2(@JvmField val a: Context) {
    class Font(@JvmField val f: Int, @JvmField val a: Uri)
    interface Callback { fun m0(repo: Any?); fun l0(error: Throwable) }
    @JvmField val d = Any()
    @JvmField var w: Callback? = null
    fun c(): Font = throw UnsupportedOperationException("font provider not available")
    fun b() { synchronized(d) { w = null } }
}
