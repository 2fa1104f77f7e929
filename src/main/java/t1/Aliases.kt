package t1
typealias v_2 = androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker.PlaylistResetException
