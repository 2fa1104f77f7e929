// Stand-in for androidx.emoji2 internals (background loader, font-request metadata loader, loader callback bridge); private in the served library.
package app.emoji

import android.content.Context
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class EmojiInitTask(@JvmField val context: Context)

class FontMetadataLoader : EmojiCompat.MetadataRepoLoader {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null
    /**
     * Always reports failure through the executor, whereas emoji2's font-request loader fetches
     * the font and passes a metadata repo to onLoaded.
     */
    override fun load(loaderCallback: EmojiCompat.MetadataRepoLoaderCallback) { executor!!.execute { loaderCallback.onFailed(UnsupportedOperationException("font provider not available")) } }
}

class LoadCallbackBridge(@JvmField val callback: EmojiCompat.MetadataRepoLoaderCallback, @JvmField val executor: ThreadPoolExecutor) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) { try { callback.onLoaded(metadataRepo) } finally { executor.shutdown() } }
    override fun onFailed(throwable: Throwable?) { try { callback.onFailed(throwable) } finally { executor.shutdown() } }
}
