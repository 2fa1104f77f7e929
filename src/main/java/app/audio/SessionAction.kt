/*
 * Runs one of three operations on LiveMediaManager, chosen by kind. Kind 0 stops each session in a
 * copied list of players, kind 1 reports whether eventSink is set, and any other value returns
 * foreground.
 */
package app.audio

/** One of [LiveMediaManager]'s actions, chosen by [kind]. */
class SessionAction(
    private val owner: LiveMediaManager,
    private val kind: Int,
) : () -> Any {
    override operator fun invoke(): Any = when (kind) {
        0 -> {
            for (session in owner.players.values.toList()) session.stop()
            Unit
        }
        1 -> owner.eventSink != null
        else -> owner.foreground
    }
}
