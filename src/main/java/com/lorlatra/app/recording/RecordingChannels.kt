/*
 * Host of the recording channels: the activity, the RecordingJobs controller (jobs), the method
 * channel (handled by ActionDispatcher's default branch), the event channel whose listeners are
 * added to and removed from RecordingJobs.listeners, the worker executor, the current event sink,
 * the result of an open storage picker (pickerResult) and an activity-result listener, unset here.
 * MainActivity keeps it as recordingChannels and tears it down in onDestroy.
 */
package com.lorlatra.app.recording

import android.app.Activity
import app.dispatch2.ActionDispatcher
import app.jobs.RecordingJobs
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class RecordingChannels(activity: Activity, messenger: BinaryMessenger) : EventChannel.StreamHandler {
  companion object {
    const val CHANNEL = "com.lorlatra.app/recordings"
    const val EVENT_CHANNEL = "com.lorlatra.app/recordings/events"
  }

  @JvmField var activity: Any? = activity
  @JvmField var jobs: Any? = RecordingJobs.getInstance(activity)
  @JvmField var methodChannel: Any? = MethodChannel(messenger, CHANNEL)
  @JvmField var eventChannel: Any? = EventChannel(messenger, EVENT_CHANNEL)
  @JvmField var executor: Any? = Executors.newSingleThreadExecutor()
  /** Setting it drops the previous sink from RecordingJobs.listeners, so MainActivity's teardown (eventSink = null) stops events. */
  var eventSink: Any? = null
    set(value) {
      (field as EventChannel.EventSink?)?.let { (jobs as RecordingJobs).listeners.remove(it) }
      field = value
    }
  @JvmField var pickerResult: Any? = null
  @JvmField var activityResultListener: Any? = null

  init {
    (methodChannel as MethodChannel).setMethodCallHandler(ActionDispatcher(this, 0))
    (eventChannel as EventChannel).setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
    events?.let { (jobs as RecordingJobs).listeners.add(it) }
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }
}
