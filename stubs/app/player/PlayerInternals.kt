// Stand-in for media3 player internals the merged code reaches into (ExoPlayerImpl component listener, analytics collector, media period queue and its tracker); private in the served library.
package app.player

import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.google.common.collect.ImmutableList
import java.util.concurrent.CopyOnWriteArraySet

class QueueTracker {
    @JvmField val period = Timeline.Period()
    @JvmField var mediaPeriodQueue: ImmutableList<*> = ImmutableList.of<Any>()
    @JvmField var currentPlayerMediaPeriod: MediaSource.MediaPeriodId? = null
    @JvmField var playingMediaPeriod: MediaSource.MediaPeriodId? = null
    @JvmField var readingMediaPeriod: MediaSource.MediaPeriodId? = null
    @JvmField var timeline: Timeline = Timeline.EMPTY
    fun updateMediaPeriodTimelines(timeline: Timeline) { this.timeline = timeline }
    companion object {
        /**
         * Returns the playing period for any non-empty queue, while media3's tracker matches the
         * player's current period, position and ad group against each queued id.
         */
        @JvmStatic fun findCurrentPlayerMediaPeriodInQueue(player: Player, queue: ImmutableList<*>, playing: MediaSource.MediaPeriodId?, period: Timeline.Period?): MediaSource.MediaPeriodId? = if (queue.isEmpty()) null else playing
    }
}

class AnalyticsCore(@JvmField val player: Player) {
    @JvmField val queueTracker = QueueTracker()
    @JvmField val listeners = CopyOnWriteArraySet<AnalyticsListener>()
    fun readingEventTime() = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), player.currentTimeline, player.currentMediaItemIndex, null, player.currentPosition, player.currentTimeline, player.currentMediaItemIndex, null, player.currentPosition, player.totalBufferedDuration)
    /**
     * eventTime and eventFlag are ignored; each listener is called at once on the caller's thread
     * instead of going through a ListenerSet.
     */
    fun sendEvent(eventTime: AnalyticsListener.EventTime, eventFlag: Int, event: ListenerSet.Event<AnalyticsListener>) = listeners.forEach { event.invoke(it) }
}

class PlayerInternals(@JvmField val analytics: AnalyticsCore) {
    @JvmField var videoFormat: Format? = null
    @JvmField var audioFormat: Format? = null
}

class PlayerComponentListener(@JvmField val player: PlayerInternals) : VideoRendererEventListener, AudioRendererEventListener

class PlayerQueueUpdate(@JvmField val analytics: AnalyticsCore)
