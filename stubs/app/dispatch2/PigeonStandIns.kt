// Stand-in for FlutterFire plugin Pigeon glue (result sinks, replies, multi-factor and TOTP registries and payloads) and the datatransport upload request; not served.
package app.dispatch2

import messages.MessageReply

interface VoidTaskSink { fun complete(); fun error(error: Throwable) }
interface VoidResultSink : VoidTaskSink
interface DocumentResultSink : VoidTaskSink
interface ResultSink : VoidTaskSink { fun success(result: Any?) }

class AuthAppRef(@JvmField val appName: String)

class PhoneCredentialPayload(@JvmField val verificationId: String?, @JvmField val verificationCode: String?)

class ResultReply(@JvmField val list: ArrayList<Any?>, @JvmField val reply: MessageReply, @JvmField val kind: Int) {
    fun success(result: Any?) { list.add(0, result); reply.reply(list) }
    /**
     * Replies with the error as given, whereas Pigeon's generated callback first wraps it into a
     * list with wrapError.
     */
    fun error(error: Any?) = reply.reply(error)
}

interface CompletionReply { fun success(result: Any?); fun complete(); fun error(error: Any?) }
interface VoidReply { fun complete(); fun error(error: Any?) }

object MultiFactorRegistry {
    @JvmField val resolvers = HashMap<String?, Any?>()
    @JvmField val assertions = HashMap<String?, Any?>()
    @JvmField val sessions = HashMap<String?, Any?>()
}

object TotpSecretRegistry {
    @JvmField val secrets = HashMap<String?, Any?>()
}

class SessionPayload { @JvmField var id: String? = null }

class TotpSecretPayload {
    @JvmField var intervalSeconds: Long? = null
    @JvmField var codeLength: Long? = null
    @JvmField var deadline: Long? = null
    @JvmField var algorithm: String? = null
    @JvmField var secretKey: String? = null
}

class UploadRequest(@JvmField val url: Any?, @JvmField val payload: Any?, @JvmField val apiKey: Any?)
