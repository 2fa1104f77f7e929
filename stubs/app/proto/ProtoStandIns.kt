// Stand-in for merged library helpers: Firestore ExecutePipeline proto messages and descriptor cache, the firebase_auth token converter and the emoji2 metadata loader callback.
package app.proto

import androidx.emoji2.text.EmojiCompat
import app.authtoken.IdTokenResult
import io.grpc.MethodDescriptor

class ExecutePipelineRequest {
    companion object { private val instance = ExecutePipelineRequest(); @JvmStatic fun defaultInstance(): Any? = instance }
}

class ExecutePipelineResponse {
    companion object { private val instance = ExecutePipelineResponse(); @JvmStatic fun defaultInstance(): Any? = instance }
}

abstract class Support : EmojiCompat.MetadataRepoLoaderCallback() {
    companion object {
        @JvmField var executePipelineDescriptor: MethodDescriptor<Any?, Any?>? = null
        @JvmStatic fun toTokenResult(result: IdTokenResult): Any? = mapOf("token" to result.token, "claims" to result.claims)
    }
}
