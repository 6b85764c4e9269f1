/*
 * Sends each platform-channel call through a Channel to PluginHandler and checks the reply left in
 * a ResultHolder. Under Robolectric a service control call only queues an intent, so
 * runStartedService pops it and runs ForegroundService's onCreate and onStartCommand before any
 * state is read. Device queries are answered from shadows set just before each call.
 */
package app.plugin

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import channel.Channel
import channel.ResultHolder
import com.pravera.flutter_foreground_task.service.ForegroundService
import io.flutter.embedding.android.FlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import service.ServiceManager

/** The platform-channel calls, sent through a Channel to PluginHandler as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ChannelCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val channel = Channel(PluginHandler(context, ServiceManager(context), null))

    /**
     * The send is synchronous, so the returned holder already carries the value, error code or
     * notImplemented flag.
     */
    private fun call(method: String?, arguments: Any? = null) = ResultHolder().also { channel.send(method, arguments, it) }

    /** Runs the service on the intent the last call started, as Android would. */
    private fun runStartedService(): Intent {
        // nextStartedService removes the oldest queued intent, so each control call must be
        // matched by exactly one run, and an empty queue gives null.
        val intent = shadowOf(context).nextStartedService
        Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    // The service's state is static, and Robolectric keeps it from one test to the next.
    @After
    fun destroyTheService() {
        // With no intent, create then destroy just runs onDestroy, which drops the static task and
        // sets the running flag back to false.
        Robolectric.buildService(ForegroundService::class.java).create().destroy()
    }

    @Test
    fun serviceControlDrivesTheForegroundService() {
        // The call replies true once its intent is queued; the service only runs when
        // runStartedService is called next.
        assertEquals(true, call("startService", hashMapOf("title" to "Sync")).value)
        val started = runStartedService()
        assertEquals("startService", started.action)
        assertEquals(hashMapOf("title" to "Sync"), started.getSerializableExtra("arguments"))
        assertEquals(true, call("isRunningService").value)
        assertEquals(true, call("updateService", hashMapOf("title" to "Done")).value)
        assertEquals(hashMapOf("title" to "Done"), runStartedService().getSerializableExtra("arguments"))
        // A restart replaces the task and sets the running flag again, so the next query still
        // replies true.
        assertEquals(true, call("restartService").value)
        assertEquals("restartService", runStartedService().action)
        assertEquals(true, call("isRunningService").value)
        assertEquals(true, call("stopService").value)
        assertEquals("stopService", runStartedService().action)
        // onStartCommand for stopService cleared the flag, so the query now replies false.
        assertEquals(false, call("isRunningService").value)
    }

    @Test
    fun serviceCallsReplyAnErrorWhenTheServiceIsNotDeclared() {
        // Without the service declared, the call is expected to reply the NameNotFoundException
        // code and queue no intent at all.
        shadowOf(context.packageManager).removeService(ComponentName(context, ForegroundService::class.java))
        assertEquals("NameNotFoundException", call("startService").errorCode)
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun sendDataReachesTheRunningTaskOnly() {
        call("startService")
        runStartedService()
        // Taken while running, because stopping sets ForegroundService.z to null while this
        // reference can still show what the task received.
        val task = ForegroundService.z!!
        call("sendData", mapOf("count" to 1))
        call("sendData", null)
        call("stopService")
        runStartedService()
        call("sendData", mapOf("count" to 2))
        // Only the first send arrives, recorded under the method name onReceiveData; null data and
        // data sent after the stop are expected to reach nothing.
        assertEquals(listOf("onReceiveData" to mapOf("count" to 1)), task.received)
    }

    @Test
    fun deviceQueriesReplyWhatTheSystemSays() {
        val powerManager = context.getSystemService(PowerManager::class.java)
        // Each query is run expecting true and then false, so a handler replying a constant fails
        // one round.
        for (answer in listOf(true, false)) {
            val process = ActivityManager.RunningAppProcessInfo(context.packageName, 1, null)
            // 100 is ActivityManager's IMPORTANCE_FOREGROUND and 200 its IMPORTANCE_VISIBLE; only
            // the first is expected to count as foreground.
            process.importance = if (answer) 100 else 200
            shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
            ShadowSettings.setCanDrawOverlays(answer)
            ShadowAlarmManager.setCanScheduleExactAlarms(answer)
            shadowOf(powerManager).setIgnoringBatteryOptimizations(context.packageName, answer)
            val queries = listOf("isAppOnForeground", "canDrawOverlays", "canScheduleExactAlarms", "isIgnoringBatteryOptimizations")
            assertEquals(queries.map { answer }, queries.map { call(it).value })
        }
        assertEquals(false, call("attachedActivity").value)
    }

    @Test
    fun wakeUpScreenAcquiresAndReleasesAWakeLock() {
        call("wakeUpScreen")
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // timesHeld of 1 with isHeld false means one acquire followed by a release.
        assertEquals(1, shadowOf(wakeLock).timesHeld)
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun launchAppStartsTheLauncherActivityAsANewTask() {
        call("launchApp", "/settings")
        val launch = shadowOf(context).nextStartedActivityForResult
        assertEquals(FlutterActivity::class.java.name, launch.intent.component!!.className)
        // Exactly FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from
        // a non-Activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.intent.flags)
        assertEquals("/settings", launch.intent.getStringExtra("route"))
        val options = ActivityOptions.fromBundle(launch.options)
        // The launch must allow a background start, as OptionsHelper.allowBackgroundLaunch sets
        // it.
        assertEquals(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED, options.pendingIntentBackgroundActivityStartMode)
        shadowOf(context).clearNextStartedActivities()
        call("launchApp", null)
        assertFalse(shadowOf(context).nextStartedActivity.hasExtra("route"))
        call("launchApp", 5)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun activityCallsAndUnknownMethodsAreRefused() {
        val activityCalls = listOf(
            "setOnLockScreenVisibility", "requestIgnoreBatteryOptimization", "requestNotificationPermission",
            "checkNotificationPermission", "openSystemAlertWindowSettings", "minimizeApp",
            "openIgnoreBatteryOptimizationSettings", "openAlarmsAndRemindersSettings"
        )
        for (method in activityCalls) {
            assertEquals(method, "ActivityNotAttachedException", call(method).errorCode)
        }
        assertTrue(call("unknown").isNotImplemented)
        // A null method name is refused as not implemented instead of throwing.
        assertTrue(call(null).isNotImplemented)
        // "nJnimizeApp" has the hash of "minimizeApp", so only the name check turns it away.
        assertTrue(call("nJnimizeApp").isNotImplemented)
    }
}
