package ya
typealias w_2 = com.hierynomus.mssmb2.SMB2ShareAccess
typealias g_2 = com.hierynomus.mssmb2.SMB2CreateOptions
typealias e0_2 = com.hierynomus.mssmb2.SMBApiException
