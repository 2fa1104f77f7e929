package wb
typealias a_2 = com.hierynomus.smbj.connection.Connection
