/*
 * Runs recording as a foreground service. Each start command builds an ongoing notification from
 * the stored authorization JSON, moves the service to the foreground and hands work to a
 * single-thread executor. The first command queues a StartRecordingTask, and later commands queue
 * a RecordingWatchdog pass, while onCreate also schedules a watchdog every second. The volatile
 * task, token and destroyed fields are shared between those worker threads and the main thread.
 * onDestroy marks destruction, cancels the current SegmentRecorder, stops both executors and drops
 * the wake lock, and the companion flag running mirrors the create/destroy lifetime.
 */
package com.lorlatra.app.recording

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.lorlatra.app.MainActivity
import com.lorlatra.app.amazon.R
import helpers.NotificationHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import app.jobs.RecordingJobs
import app.jobs.RecordingWatchdog
import app.jobs.SegmentRecorder
import app.jobs.StartRecordingTask

class RecordingService : Service() {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    lateinit var runtime: RecordingJobs
    @Volatile @JvmField var task: SegmentRecorder? = null
    @Volatile @JvmField var token: String? = null
    @Volatile @JvmField var destroyed = false

    @JvmField
    var started = false

    /**
     * Synchronized, and the field is cleared before release, so repeated or concurrent calls
     * release a given lock at most once; a RuntimeException from release is swallowed.
     */
    @Synchronized
    fun releaseWakeLock() {
        val lock = wakeLock
        wakeLock = null
        if (lock != null) {
            try {
                if (lock.isHeld) lock.release()
            } catch (_: RuntimeException) {
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // Must be assigned here, because onStartCommand reads runtime.database.
        runtime = RecordingJobs.getInstance(this)
        val watcher = RecordingWatchdog(this, 1)
        // The first run is one second after creation, then once a second until onDestroy calls
        // shutdownNow.
        scheduler.scheduleAtFixedRate(watcher, 1L, 1L, TimeUnit.SECONDS)
    }

    override fun onDestroy() {
        // Set first, so worker threads reading the volatile flag see destruction before the
        // recorder is cancelled and the executors stop.
        destroyed = true
        task?.cancel()
        scheduler.shutdownNow()
        // shutdown rather than shutdownNow, so tasks already queued still run to completion.
        executor.shutdown()
        releaseWakeLock()
        running = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = runtime.database.setting("authorization")
        val nm = getSystemService(NotificationManager::class.java)
        val sdk = Build.VERSION.SDK_INT

        // optString yields an empty string for a missing key, so both missing and blank values
        // fall back to the app name.
        var channelName = config.optString("notificationChannelName")
        if (channelName.isBlank()) {
            channelName = getString(R.string.app_name)
        }
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationHelper.prepare()
            nm.createNotificationChannel(NotificationHelper.createChannel(channelName))
        }

        val open = Intent(this, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = if (sdk >= Build.VERSION_CODES.O) NotificationHelper.newBuilder(this) else Notification.Builder(this)
        builder.setSmallIcon(R.mipmap.ic_launcher)

        var title = config.optString("notificationTitle")
        if (title.isBlank()) {
            title = getString(R.string.app_name)
        }

        val text = config.optString("notificationText")
        val notification = builder
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .setCategory("service")
            .build()

        try {
            // If moving to the foreground throws, the intent still goes to StartRecordingTask
            // through its other constructor, and START_NOT_STICKY tells the system not to recreate
            // the service.
            if (sdk >= Build.VERSION_CODES.Q) {
                startForeground(6841, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(6841, notification)
            }
        } catch (_: Exception) {
            executor.execute(StartRecordingTask(intent, this))
            return START_NOT_STICKY
        }

        // Only the first successful command starts recording; later ones only queue a watchdog
        // pass. START_REDELIVER_INTENT asks the system to redeliver the last intent if the process
        // is killed.
        if (!started) {
            started = true
            executor.execute(StartRecordingTask(this, intent))
            return START_REDELIVER_INTENT
        }

        executor.execute(RecordingWatchdog(this, 0))
        return START_REDELIVER_INTENT
    }

    companion object {
        @Volatile
        @JvmField
        var running = false

        @Volatile
        @JvmField
        var currentId: String? = null
    }
}
