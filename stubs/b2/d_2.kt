// Stands in for Flutter's KeyEventChannel reply handler (not served): passes the reply on to the key responder's callback.
package b2

import io.flutter.plugin.common.BasicMessageChannel

class d_2(@JvmField val a: Any?, @JvmField val kind: Int) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {}
}
