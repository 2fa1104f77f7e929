package rpc
typealias CallStatus = io.grpc.Status
typealias CallListener = io.grpc.ClientCall.Listener<*>
