// Stands in for the Android keystore provider "AndroidKeyStore" (absent under Robolectric): keys in memory, certificates by BouncyCastle.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        // Only RSA pairs and AES keys are offered here, while the Android keystore also generates
        // EC key pairs and HMAC keys.
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { entries[alias] = Entry(key, chain) }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        /**
         * The Android keystore accepts trusted-certificate entries, while this stub throws.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * A non-null stream is ignored here, while the Android keystore rejects it with
         * IllegalArgumentException.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            // The pair comes from the software SunRsaSign provider, so the private key's encoding
            // is readable, while keystore keys give null; purposes and authentication settings in
            // the spec are not enforced.
            val pair = generator.generateKeyPair()
            val subject = spec.certificateSubject ?: X500Principal("CN=fake")
            val holder = JcaX509v3CertificateBuilder(
                subject, spec.certificateSerialNumber ?: BigInteger.ONE, spec.certificateNotBefore, spec.certificateNotAfter, subject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            entries[spec.keystoreAlias] = Entry(pair.private as PrivateKey, arrayOf(certificate))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec; this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            // Any positive size is used as given, so 100 bits gives 12 bytes, while the Android
            // keystore rejects unsupported AES sizes.
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            val key = SecretKeySpec(bytes, "AES")
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    companion object {
        val entries = ConcurrentHashMap<String, Entry>()

        /** Registers the provider as "AndroidKeyStore" (replacing one from an earlier sandbox). */
        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") is AndroidKeyStoreProvider) return
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
