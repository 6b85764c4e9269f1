/*
 * Runs each role of PluginHandler once and prints what comes back rather than asserting: channel
 * calls, cues at one time, a metadata track, a segment name, playlist lines, a scheduler and an
 * email-link request. Inputs mirror RolesTest and ChannelCallsTest, so each printed value matches
 * what those tests expect.
 */
package app.plugin

import apps.AppLookup
import auth.TokenResult
import authimpl.AuthUserImpl
import channel.Channel
import channel.ResultHolder
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.pravera.flutter_foreground_task.service.ForegroundService
import cues.TimedCue
import eventstore.EventStore
import extractor.TrackOutput
import factory.ValueFactory
import format.MediaFormat
import holder.InstanceHolder
import media.SampleBuffer
import media.SampleQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import provider.LazyValue
import scheduling.JobScheduler
import scheduling.SchedulerConfig
import service.ServiceManager
import text.TextCue
import trackid.TrackContext
import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque

/**
 * Does the part of the hosts that call the app's code (the Flutter engine, the player, the sign-in
 * task) and prints what comes back. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val channel = Channel(PluginHandler(context, ServiceManager(context), null))
        fun send(method: String, arguments: Any? = null) {
            val reply = ResultHolder()
            channel.send(method, arguments, reply)
            println("$method -> value=${reply.value} error=${reply.errorCode} notImplemented=${reply.isNotImplemented}")
        }
        // Android runs the service on the intent that the last call started.
        fun runService() = Robolectric.buildService(ForegroundService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)

        send("startService", hashMapOf("title" to "Syncing"))
        runService()
        send("isRunningService")
        send("sendData", mapOf("progress" to 40))
        println("task received: ${ForegroundService.z!!.received}")
        send("launchApp", "/details")
        val launch = shadowOf(context).nextStartedActivity
        println("started: ${launch.component!!.className} flags=${launch.flags} route=${launch.getStringExtra("route")}")
        send("canDrawOverlays")
        // No Activity is attached, so this prints the ActivityNotAttachedException error code.
        send("minimizeApp")
        send("stopService")
        runService()
        send("isRunningService")

        val unset = -3.4028235E38f
        fun cue(text: String, line: Float) = TextCue(text, null, null, null, line, 0, 0, 0.5f, 1, 0, 0f, 1f, 0f, false, 0, 0, 0f, 0)
        // The first longs pair each cue's start and end in list order; the second array holds
        // every distinct change time, sorted.
        val subtitle = PluginHandler(
            listOf(TimedCue(cue("second", unset), 500), TimedCue(cue("first", unset), 0), TimedCue(cue("title", 2f), 0)),
            longArrayOf(500, 2000, 0, 2000, 0, 1000), longArrayOf(0, 500, 1000, 2000)
        )
        println("cues at 700: " + subtitle.getCues(700).map { "${it.text}@${it.line}" })

        val track = PluginHandler("Application/ID3")
        val queue = SampleQueue()
        val output = object : TrackOutput {
            override fun setFormat(format: MediaFormat?) = println("format ${format!!.sampleMimeType} offset ${format.timeOffsetUs}")
            override fun writeData(length: Int, buffer: SampleBuffer) {
                buffer.position += length
            }
            override fun writeMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, extra: Any?) = println("sample at $timeUs, $size bytes")
        }
        track.prepare(queue, { _, _ -> output }, TrackContext())
        // The queue's offset is still unset, so this sample is expected to print nothing.
        track.writeSample(SampleBuffer(ByteArray(4)))
        queue.lastTimestampUs = 1000
        queue.offsetUs = 90
        // Expected to print a format with offset 90 and a sample at 1000 + 90 = 1090 of 8 bytes.
        track.writeSample(SampleBuffer(ByteArray(8)))

        val names = PluginHandler(arrayListOf("", "/seg-", ".ts"), arrayListOf(1, 3), arrayListOf("", "%05d"))
        // Code 1 inserts the name and code 3 the last number as %05d, so this prints
        // 720p/seg-00007.ts.
        println("segment: " + names.formatText("720p", 0, 0, 7))

        val lines = PluginHandler(ArrayDeque(listOf("#EXTM3U")), BufferedReader(StringReader("  #EXT-X-VERSION:3 \n\nseg-00007.ts\n")))
        // Prints #EXTM3U from the queue, then the reader's lines trimmed with the blank one
        // skipped: #EXT-X-VERSION:3 and seg-00007.ts.
        while (lines.hasNextLine()) println("line: " + lines.nextLine())

        val provider = PluginHandler(InstanceHolder(context), LazyValue { EventStore() }, ValueFactory { SchedulerConfig() })
        val scheduler = provider.get() as JobScheduler
        println("scheduler for ${scheduler.context!!.packageName}, new each call: ${scheduler !== provider.get()}")

        PluginHandler(AuthUserImpl("[DEFAULT]"), "ada@example.org", null).then(Tasks.forResult(TokenResult("id-token")))
        // AppLookup gives the same App for the name, so this is the auth the request was expected
        // to reach.
        val (token, email, settings) = FirebaseAuth.getInstance(AppLookup.byName("[DEFAULT]")).e.sent.last()
        // No settings were given, so the language comes from that auth's i, which nothing here
        // sets: it prints null.
        println("sign-in link request: token=$token email=$email language=${settings.languageCode}")
    }
}
