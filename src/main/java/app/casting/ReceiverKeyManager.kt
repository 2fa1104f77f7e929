/*
 * Serves the receiver's TLS server side. It answers only for its one alias, and only when the
 * requested key type matches the private key's algorithm, so a handshake asking for another key
 * type finds no server key. Client-side queries return null.
 */
package app.casting

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

// Serves the one keystore key and its certificate; the receiver never acts as a TLS client.
class ReceiverKeyManager(val privateKey: PrivateKey, val certificate: X509Certificate) : X509ExtendedKeyManager() {
    val alias = "tivi_dude_casting_tls_v2"

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        if (keyType == privateKey.algorithm) arrayOf(alias) else null

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
        if (keyType == privateKey.algorithm) alias else null

    /**
     * Handshakes on an SSLEngine get the same choice as socket ones, and the engine itself is not
     * consulted.
     */
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
        chooseServerAlias(keyType, issuers, null)

    /**
     * Any other alias yields no chain, and the chain holds just the one certificate.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == this.alias) arrayOf(certificate) else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == this.alias) privateKey else null

    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null

    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
}
