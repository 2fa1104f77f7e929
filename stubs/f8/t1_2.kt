// Stand-in for a merged static utility of library helpers (androidx.core font-file mmap, emoji2 metadata list read); the emoji2 reader is package-private.
package f8

import android.content.Context
import android.net.Uri
import androidx.core.graphics.TypefaceCompatUtil
import java.nio.ByteBuffer

object t1_2 {
    @JvmStatic fun O(context: Context, uri: Uri): ByteBuffer? = TypefaceCompatUtil.mmap(context, null, uri)
    @JvmStatic fun V(buffer: ByteBuffer): Any? = buffer
}
