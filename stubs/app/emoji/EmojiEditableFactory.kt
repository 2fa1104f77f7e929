// Stands in for emoji2's EmojiEditableFactory (package-private in emoji2-views-helper).
package app.emoji

import android.text.Editable

class EmojiEditableFactory : Editable.Factory() {
    companion object {
        @JvmField val INSTANCE_LOCK = Any()
        @JvmField var sInstance: EmojiEditableFactory? = null
        @JvmField var sWatcherClass: Class<*>? = null
    }
}
