/*
 * Host of the recording channels: b the activity, c the RecordingJobs controller, d the method
 * channel (handled by ActionDispatcher's default branch), e the event channel whose listeners are
 * added to and removed from RecordingJobs.listeners, f the worker executor, w the current event
 * sink, x the result of an open storage picker, y unused here. MainActivity keeps it as
 * recordingChannels and tears it down in onDestroy.
 */
package com.google.android.gms.internal.firebase_auth_api

import android.app.Activity
import app.dispatch2.ActionDispatcher
import app.jobs.RecordingJobs
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class x1_2(activity: Activity, messenger: BinaryMessenger) : EventChannel.StreamHandler {
  companion object {
    const val CHANNEL = "com.lorlatra.app/recordings"
    const val EVENT_CHANNEL = "com.lorlatra.app/recordings/events"
  }

  @JvmField var b: Any? = activity
  @JvmField var c: Any? = RecordingJobs.getInstance(activity)
  @JvmField var d: Any? = MethodChannel(messenger, CHANNEL)
  @JvmField var e: Any? = EventChannel(messenger, EVENT_CHANNEL)
  @JvmField var f: Any? = Executors.newSingleThreadExecutor()
  /** Setting it drops the previous sink from RecordingJobs.listeners, so MainActivity's teardown (w = null) stops events. */
  var w: Any? = null
    set(value) {
      (field as EventChannel.EventSink?)?.let { (c as RecordingJobs).listeners.remove(it) }
      field = value
    }
  @JvmField var x: Any? = null
  @JvmField var y: Any? = null

  init {
    (d as MethodChannel).setMethodCallHandler(ActionDispatcher(this, 0))
    (e as EventChannel).setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    w = events
    events?.let { (c as RecordingJobs).listeners.add(it) }
  }

  override fun onCancel(arguments: Any?) {
    w = null
  }
}
