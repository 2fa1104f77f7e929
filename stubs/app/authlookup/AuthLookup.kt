// Stand-in for the FlutterFire firebase_auth plugin's current-user lookup; not served.
package app.authlookup

import app.dispatch2.AuthAppRef
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

object AuthLookup {
    @JvmStatic fun currentUser(app: AuthAppRef): FirebaseUser? = FirebaseAuth.getInstance(FirebaseApp.getInstance(app.appName)).currentUser
}
