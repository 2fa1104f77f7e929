// Stands in for gRPC's io.grpc.Attributes (its data map and constructor are private).
package wd

class Attributes(@JvmField val data: Map<Any?, Any?>)
