package cc
typealias b_2 = com.hierynomus.smbj.session.Session
