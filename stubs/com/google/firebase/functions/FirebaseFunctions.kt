// Stand-in for the Firebase Functions SDK entry class (SDK not served).
package com.google.firebase.functions

import com.google.firebase.emulators.EmulatedServiceSettings

class FirebaseFunctions {
    @JvmField var emulatorSettings: EmulatedServiceSettings? = null
    companion object {
        private val instance = FirebaseFunctions()
        @JvmStatic fun getInstance() = instance
    }
}
