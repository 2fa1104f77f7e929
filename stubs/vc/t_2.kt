// Stands in for Flutter's KeyboardManager.Responder (not served).
package vc

import android.view.KeyEvent

interface t_2 { fun z(event: KeyEvent, callback: db.a_2) }
