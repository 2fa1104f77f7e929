// Stand-in for androidx.emoji2's DefaultEmojiCompatConfig as the merged code reads it (its metadata loader field is package-private).
package app.emoji

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig

object DefaultEmojiConfig {
    class FontConfig(@JvmField val metadataLoader: Any?)
    @JvmStatic fun create(context: Context): FontConfig? = DefaultEmojiCompatConfig.create(context)?.let { FontConfig(FontMetadataLoader()) }
}
