/*
 * Public forms of the track-selector parameter constructors the player code calls by their short
 * names.
 */
package b2

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

fun l_2(parameters: DefaultTrackSelector.Parameters): DefaultTrackSelector.Parameters.Builder = parameters.buildUpon()

fun m_2(builder: DefaultTrackSelector.Parameters.Builder): DefaultTrackSelector.Parameters = builder.build()
