// Stands in for emoji2's EmojiEditableFactory (package-private in emoji2-views-helper).
package t0

import android.text.Editable

class a_2 : Editable.Factory() {
    companion object {
        @JvmField val a = Any()
        @JvmField var b: a_2? = null
        @JvmField var c: Class<*>? = null
    }
}
