// Stand-in for the Firebase App Check Play Integrity provider and its challenge response (not served).
package integrity

import com.google.android.play.core.integrity.IntegrityManager

class IntegrityProvider(@JvmField val integrityManager: IntegrityManager, @JvmField val projectNumber: Number)

class NonceResult(@JvmField val nonce: String)
