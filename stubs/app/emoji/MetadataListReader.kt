// Stand-in for emoji2's MetadataListReader (package-private in the served library): read gives the buffer as the metadata.
package app.emoji

import java.nio.ByteBuffer

object MetadataListReader {
    @JvmStatic fun read(buffer: ByteBuffer): Any? = buffer
}
