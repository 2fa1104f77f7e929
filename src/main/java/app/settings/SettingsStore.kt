/*
 * Builds a store named storeName through a Context extension delegate wired to two StoreCallbacks
 * (codes 0 and 1); saveSnapshot hands the snapshot and this instance to d0_2.v.
 */
package app.settings

import aa.d_2
import android.content.Context
import ff.d0_2
import we.l_2

class SettingsStore(context: Context, val storeName: String) {

    val threadState = ThreadLocal<Boolean>()

    private val Context.dataStore by a.a_2.U(storeName, v9.c_2(StoreCallbacks(this, 0), 18), StoreCallbacks(this, 1), 8)

    val store: m0.h = context.dataStore

    fun saveSnapshot(snapshot: l_2) {
        d0_2.v(d_2(this, snapshot, null, 10)) as q0.b_2
    }
}
