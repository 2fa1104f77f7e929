package com.google.protobuf
typealias l_2 = com.google.protobuf.ByteString
