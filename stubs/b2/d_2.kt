// Stands in for Flutter's KeyEventChannel reply handler (not served): holds the key responder's callback; no Dart side replies here.
package b2

import io.flutter.plugin.common.BasicMessageChannel

class d_2(@JvmField val a: Any?, @JvmField val kind: Int) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {}
}
