package e7
typealias y0_2 = com.google.crypto.tink.proto.KeyStatusType
typealias s1_2 = com.google.crypto.tink.proto.OutputPrefixType
typealias w0_2 = com.google.crypto.tink.proto.KeyData.KeyMaterialType
