// Stands in for media3-exoplayer-dash Representation (library fragment in DiagnosticPlayer's index role).
package app.manifest

import app.index.TimelineIndex

interface StreamVariant {
    fun timelineIndex(): TimelineIndex?
}
