// Stands in for Flutter's KeyboardManager.Responder (not served).
package vc

import android.view.KeyEvent

interface Responder { fun handleEvent(event: KeyEvent, callback: db.a_2) }
