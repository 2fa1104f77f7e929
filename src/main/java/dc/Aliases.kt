package dc
typealias f_2 = com.hierynomus.smbj.share.DiskShare
