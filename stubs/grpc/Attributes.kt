// Stands in for gRPC's io.grpc.Attributes (its data map and constructor are private).
package grpc

class Attributes(@JvmField val data: Map<Any?, Any?>)
