package app.grpc
typealias MethodKind = io.grpc.MethodDescriptor.MethodType
