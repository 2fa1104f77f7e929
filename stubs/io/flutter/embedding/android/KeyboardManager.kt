// Stands in for Flutter's KeyboardManager (not served): its Responder and OnKeyEventHandledCallback types, and the
// CharacterCombiner, which here gives the code point's character as it is.
package io.flutter.embedding.android

import android.view.KeyEvent

class KeyboardManager {
    interface Responder {
        interface OnKeyEventHandledCallback { fun onKeyEventHandled(handled: Boolean) }

        fun handleEvent(event: KeyEvent, callback: OnKeyEventHandledCallback)
    }

    class CharacterCombiner {
        fun applyCombiningCharacterToBaseCharacter(codePoint: Int): Char = codePoint.toChar()
    }
}
