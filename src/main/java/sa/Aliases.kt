package sa
typealias a_2 = com.hierynomus.msdtyp.AccessMask
