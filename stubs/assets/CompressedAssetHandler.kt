// Stands in for androidx.profileinstaller's diagnostics callback for a compressed profile asset.
package assets

fun interface CompressedAssetHandler {
    fun onCompressedAsset()
}
