/*
 * Only the lookup's throwing matters: the ServiceInfo that getServiceInfo returns is discarded,
 * and flags 0 asks for no extra data.
 */
package service

import android.content.ComponentName
import android.content.Context
import com.pravera.flutter_foreground_task.service.ForegroundService

/** Checks that the foreground service can be used from [context]. */
class ServiceManager(private val context: Context) {

    /** Throws PackageManager.NameNotFoundException when the app does not declare the service. */
    fun verify() {
        context.packageManager.getServiceInfo(ComponentName(context, ForegroundService::class.java), 0)
    }
}
