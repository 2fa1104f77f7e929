// Stand-in for the FlutterFire firebase_crashlytics plugin (collection flag lookup); not served.
package app.crashlytics

import app.crash.CrashlyticsCore
import com.google.firebase.FirebaseApp

class CrashlyticsHost {
    companion object {
        @JvmStatic fun collectionEnabled(host: CrashlyticsHost, app: FirebaseApp): Boolean = CrashlyticsCore.getInstance().collectionEnabled ?: app.isDataCollectionDefaultEnabled
    }
}
