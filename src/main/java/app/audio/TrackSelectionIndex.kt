/*
 * Group and track index parsed from a track id such as "audio:0:1".
 */
package app.audio

data class TrackSelectionIndex(val groupIndex: Int, val trackIndex: Int)
