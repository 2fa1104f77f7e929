// Stand-in for androidx.core TypefaceCompat's platform implementation holder (private in the served library).
package typeface

import android.content.Context
import android.graphics.Typeface

object TypefaceCompat {
    class TypefaceCompatBaseImpl { fun createFromFontInfo(context: Context, fonts: Array<*>, style: Int): Typeface? = throw UnsupportedOperationException("font provider not available") }
    @JvmField val sTypefaceCompatImpl = TypefaceCompatBaseImpl()
}
