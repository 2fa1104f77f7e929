/*
 * Public forms of the track-selection parameter constructors the VOD command handler calls.
 */
package app.tracks

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

fun TrackParametersBuilder(parameters: DefaultTrackSelector.Parameters): DefaultTrackSelector.Parameters.Builder = parameters.buildUpon()

fun TrackParameters(builder: DefaultTrackSelector.Parameters.Builder): DefaultTrackSelector.Parameters = builder.build()
