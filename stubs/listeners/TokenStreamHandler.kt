// Stand-in for the FlutterFire firebase_app_check token stream handler (not served).
package listeners

class TokenStreamHandler(@JvmField val sink: Sink) {
    fun interface Sink { fun emit(event: Map<Any?, Any?>) }
}
