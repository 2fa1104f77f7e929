/*
 * Callback bound to the activity's keep-screen-on switch. MainActivity builds it with its kind and
 * flag; nothing in the app calls it.
 */
package callbacks

import android.app.Activity
import com.google.android.gms.internal.firebase_auth_api.f5_2

class ReleasableCallback(val kind: Int, val activity: Activity, val switch: f5_2, val flag: Boolean)
