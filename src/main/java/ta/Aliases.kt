package ta
typealias a_2 = com.hierynomus.mserref.NtStatus
