// Stand-in for androidx.emoji2 FontRequestEmojiCompatConfig's metadata loader internals (private in the served library; no font provider here).
package app.emoji

import android.content.Context
import androidx.core.provider.FontsContractCompat

class FontRequestMetadataLoader(@JvmField val mContext: Context) {
    interface MetadataRepoLoaderCallback { fun onLoaded(repo: Any?); fun onFailed(error: Throwable) }
    @JvmField val mLock = Any()
    @JvmField var mCallback: MetadataRepoLoaderCallback? = null
    fun retrieveFontInfo(): FontsContractCompat.FontInfo = throw UnsupportedOperationException("font provider not available")
    fun cleanUp() { synchronized(mLock) { mCallback = null } }
}
