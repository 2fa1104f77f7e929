// Stands in for gRPC's io.grpc.Attributes (its data map and constructor are private).
package wd

class b_2(@JvmField val a: Map<Any?, Any?>)
