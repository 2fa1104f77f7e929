package tb
typealias a_2 = com.hierynomus.smbj.SMBClient
