// Stand-in for the FlutterFire cloud_functions plugin's instance lookup; not served.
package app.functions

import com.google.firebase.functions.FirebaseFunctions

class FunctionsRegistry {
    companion object {
        @JvmStatic fun getFunctions(arguments: Map<String?, Any?>): FirebaseFunctions = FirebaseFunctions.getInstance()
    }
}
