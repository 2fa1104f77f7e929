// Stand-in for the Flutter embedding's BasicMessageChannel.Reply (not served).
package messages

fun interface MessageReply { fun reply(reply: Any?) }
