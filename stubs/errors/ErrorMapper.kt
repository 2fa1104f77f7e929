// Stand-in for the FlutterFire firebase_auth plugin's exception mapper; not served.
package errors

object ErrorMapper {
    @JvmStatic fun toReplyError(error: Exception?): Any? = listOf(error?.javaClass?.simpleName, error?.message, null)
}
