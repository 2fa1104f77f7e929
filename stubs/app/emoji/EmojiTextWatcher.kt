// Stands in for emoji2's EmojiTextWatcher (package-private in emoji2-views-helper).
package app.emoji

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class EmojiTextWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Empty in this stub; emoji2's watcher processes emojis in the changed text here.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {}
}
