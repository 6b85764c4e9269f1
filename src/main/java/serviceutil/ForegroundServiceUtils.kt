/*
 * Each control call builds an explicit intent to ForegroundService, with the call's name as action
 * and the arguments as an extra, and hands it to startService; the service acts on it only when
 * Android later runs its onStartCommand. isRunning reads the service's shared holder instead.
 */
package serviceutil

import android.content.Context
import android.content.Intent
import com.pravera.flutter_foreground_task.service.ForegroundService
import java.io.Serializable

/** Drives [ForegroundService] through intents whose action names the call. */
object ForegroundServiceUtils {

    fun isRunning(): Boolean = ForegroundService.y.a.current() as Boolean

    fun start(context: Context, arguments: Any?) = send(context, "startService", arguments)

    fun update(context: Context, arguments: Any?) = send(context, "updateService", arguments)

    fun restart(context: Context) = send(context, "restartService", null)

    fun stop(context: Context) = send(context, "stopService", null)

    private fun send(context: Context, action: String, arguments: Any?) {
        val intent = Intent(context, ForegroundService::class.java).setAction(action)
        // The channel's arguments are maps and lists, which are Serializable.
        intent.putExtra("arguments", arguments as Serializable?)
        context.startService(intent)
    }
}
