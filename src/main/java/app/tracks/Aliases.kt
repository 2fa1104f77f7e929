package app.tracks
