/*
 * Paths inside an SMB share as the network-media channel passes them: segments joined by '/', no
 * leading or trailing separator, empty segments dropped. A '.' or '..' segment, a backslash or a
 * control character is refused with invalid_source.
 */
package app.paths

import app.smb.NetworkMediaException

object SharePaths {
    fun normalizePath(path: String, allowEmpty: Boolean): String {
        val segments = path.split('/').filter { it.isNotEmpty() }
        segments.forEach(::checkSegment)
        if (segments.isEmpty() && !allowEmpty) throw NetworkMediaException("invalid_source")
        return segments.joinToString("/")
    }

    fun childPath(dir: String, name: String): String {
        checkSegment(name)
        return if (dir.isEmpty()) name else "$dir/$name"
    }

    private fun checkSegment(segment: String) {
        if (segment == "." || segment == ".." || segment.any { it == '/' || it == '\\' || it < ' ' || it == '\u007f' }) {
            throw NetworkMediaException("invalid_source")
        }
    }
}
