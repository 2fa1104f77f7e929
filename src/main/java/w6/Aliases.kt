package w6
typealias c_2 = com.google.crypto.tink.daead.AesSivParameters.Variant
