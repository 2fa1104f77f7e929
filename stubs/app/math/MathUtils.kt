// Stand-in for androidx.emoji2's DefaultEmojiCompatConfig as the merged code reads it (its metadata loader field is package-private).
package app.math

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import app.emoji.FontMetadataLoader

object MathUtils {
    class FontConfig(@JvmField val metadataLoader: Any?)
    @JvmStatic fun createFontConfig(context: Context): FontConfig? = DefaultEmojiCompatConfig.create(context)?.let { FontConfig(FontMetadataLoader()) }
}
