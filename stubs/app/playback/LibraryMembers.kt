// Stands in for the package-private/private members of lifecycle LiveData, appcompat SearchView/Toolbar and RecyclerView classes that DispatchRunnable's library kinds use.
package app.playback

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Each access looks the field up again by reflection and throws NoSuchFieldException if the name
 * is absent, unlike a direct field read in the library.
 */
private fun member(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

val LiveData<*>.mDataLock: Any get() = member(LiveData::class.java, "mDataLock").get(this)!!
var LiveData<*>.mPendingData: Any?
    get() = member(LiveData::class.java, "mPendingData").get(this)
    set(value) = member(LiveData::class.java, "mPendingData").set(this, value)
val LiveData<*>.NOT_SET: Any get() = member(LiveData::class.java, "NOT_SET").get(null)!!
/**
 * Exceptions thrown by LiveData.setValue, such as its main-thread assertion, arrive wrapped in
 * InvocationTargetException here.
 */
fun <T> LiveData<T>.setValue(value: T) {
    LiveData::class.java.getDeclaredMethod("setValue", Any::class.java).apply { isAccessible = true }.invoke(this, value)
}

var SearchView.SearchAutoComplete.mHasPendingShowSoftInputRequest: Boolean
    get() = member(SearchView.SearchAutoComplete::class.java, "mHasPendingShowSoftInputRequest").getBoolean(this)
    set(value) = member(SearchView.SearchAutoComplete::class.java, "mHasPendingShowSoftInputRequest").setBoolean(this, value)

val Toolbar.mMenuView: ActionMenuView? get() = member(Toolbar::class.java, "mMenuView").get(this) as ActionMenuView?

val RecyclerView.mItemAnimator: RecyclerView.ItemAnimator? get() = itemAnimator
var RecyclerView.mPostedAnimatorRunner: Boolean
    get() = member(RecyclerView::class.java, "mPostedAnimatorRunner").getBoolean(this)
    set(value) = member(RecyclerView::class.java, "mPostedAnimatorRunner").setBoolean(this, value)

fun StaggeredGridLayoutManager.checkForGaps(): Boolean =
    StaggeredGridLayoutManager::class.java.getDeclaredMethod("checkForGaps").apply { isAccessible = true }.invoke(this) as Boolean
