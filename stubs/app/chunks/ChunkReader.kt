// Stands in for media3 ChunkExtractor (library fragment in DiagnosticPlayer's index role).
package app.chunks

interface ChunkReader
