package wd
typealias a_2 = io.grpc.Attributes.Key<Any?>
