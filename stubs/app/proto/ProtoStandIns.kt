// Stand-in for merged library helpers: Firestore ExecutePipeline proto messages and descriptor cache, and the firebase_auth token converter.
package app.proto

import app.authtoken.IdTokenResult
import io.grpc.MethodDescriptor

class ExecutePipelineRequest {
    companion object { private val instance = ExecutePipelineRequest(); @JvmStatic fun defaultInstance(): Any? = instance }
}

class ExecutePipelineResponse {
    companion object { private val instance = ExecutePipelineResponse(); @JvmStatic fun defaultInstance(): Any? = instance }
}

abstract class Support {
    companion object {
        @JvmField var executePipelineDescriptor: MethodDescriptor<Any?, Any?>? = null
        @JvmStatic fun toTokenResult(result: IdTokenResult): Any? = mapOf("token" to result.token, "claims" to result.claims)
    }
}
