// Stands in for androidx.fragment's private DialogFragment and Fragment members (dismiss listener, dialog, animation info).
package fragment

import android.app.Dialog
import android.content.DialogInterface

class DialogController {
    lateinit var dismissListener: DialogInterface.OnDismissListener
    @JvmField var dialog: Dialog? = null
}

class FragmentNode {
    @JvmField var animationInfo: Any? = null

    fun ensureAnimationInfo(): Any? = animationInfo
}
