/*
 * One record of a listed SMB directory, as listDirectory reports it.
 */
package app.smb

data class FileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedMs: Long,
)
