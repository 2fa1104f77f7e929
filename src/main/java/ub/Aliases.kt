package ub
typealias a_2 = com.hierynomus.smbj.auth.AuthenticationContext
