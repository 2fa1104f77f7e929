/*
 * Handles an alarm broadcast by calling goAsync so the broadcast stays open, then runs a
 * PendingCall holding the context, intent and pending result on a new thread.
 */
package com.lorlatra.app.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.dispatch.PendingCall

class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        val task = PendingCall(context, intent, pending, 14)
        Thread(task).start()
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
