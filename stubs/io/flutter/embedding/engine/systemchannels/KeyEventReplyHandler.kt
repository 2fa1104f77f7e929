// Stands in for Flutter's KeyEventChannel reply handler (not served): holds the key responder's callback; no Dart side replies here.
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BasicMessageChannel

class KeyEventReplyHandler(@JvmField val callback: Any?, @JvmField val kind: Int) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {}
}
