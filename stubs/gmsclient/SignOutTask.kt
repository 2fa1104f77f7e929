// Stands in for play-services-base's sign-out callbacks (zabp), an obfuscated internal.
package gmsclient

class SignOutTask {
    @JvmField var clientConnection: Any? = null
}
