package q6
typealias c_2 = com.google.crypto.tink.KeyStatus
