// Stand-in for the foreground-task plugin's service: it runs a task that keeps the data sent to it.
package com.pravera.flutter_foreground_task.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import channel.Channel
import flow.ServiceHolder

class ForegroundService : Service() {

    /** The task that runs while the service does; its channel keeps what is sent to it. */
    class ForegroundTask {
        var destroyed = false
        val received = ArrayList<Pair<String?, Any?>>()
        val channel = Channel { call, _ -> received.add(call.method to call.arguments) }
    }

    /** a holds whether the service runs. */
    object y {
        val a = ServiceHolder(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "startService", "restartService" -> {
                destroyTask()
                z = ForegroundTask()
                y.a.value = true
            }
            "stopService" -> {
                destroyTask()
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        destroyTask()
    }

    private fun destroyTask() {
        z?.destroyed = true
        z = null
        y.a.value = false
    }

    companion object {
        /** The running task, or null. */
        var z: ForegroundTask? = null
    }
}
