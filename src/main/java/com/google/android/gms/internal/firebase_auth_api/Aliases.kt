package com.google.android.gms.internal.firebase_auth_api
typealias r1_2 = app.audio.SourceEpisodeState
typealias cb_2 = app.audio.TrimmingHlsChunkExtractor
