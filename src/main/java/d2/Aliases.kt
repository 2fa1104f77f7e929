package d2
typealias g_2 = compat.MediaSessionHandler
