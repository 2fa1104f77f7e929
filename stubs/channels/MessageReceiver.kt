// Stand-in for the Flutter embedding's BasicMessageChannel.MessageHandler (not served).
package channels

import messages.MessageReply

fun interface MessageReceiver { fun resolveMultiFactorSignIn(message: Any?, reply: MessageReply) }
