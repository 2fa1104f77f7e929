package q3
typealias e_2 = androidx.media3.ui.CaptionStyleCompat
