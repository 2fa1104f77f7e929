/*
 * The method-call and player members under the names the VOD command handler uses.
 */
package app.dispatch

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.plugin.common.MethodCall

internal fun MethodCall.a(key: String): Any? = argument<Any?>(key)

internal val MethodCall.a_3: String get() = method

internal fun ExoPlayer.getPlaybackSettings(): PlaybackParameters = playbackParameters

internal fun ExoPlayer.setPlaybackSettings(parameters: PlaybackParameters) = setPlaybackParameters(parameters)
