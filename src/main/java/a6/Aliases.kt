package a6
typealias l_2 = com.google.crypto.tink.internal.TinkBugException
