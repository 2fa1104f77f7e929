// Stand-in for the Flutter embedding's ViewUtils.ViewVisitor (not served).
package views

import android.view.View

fun interface ViewMatcher { fun isInstanceOfAny(view: View): Boolean }
