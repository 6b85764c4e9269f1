/*
 * Builds PluginHandler through its other constructors and checks each role directly: a subtitle
 * over timed cues, an ID3 metadata track, segment-name formatting, a line source, a scheduler
 * provider and an email-link request. Inputs are small so each expected value traces by hand.
 */
package app.plugin

import apps.AppLookup
import auth.LinkSettings
import auth.TokenResult
import authimpl.AuthUserImpl
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import cues.TimedCue
import eventstore.EventStore
import extractor.TrackOutput
import factory.ValueFactory
import format.MediaFormat
import holder.InstanceHolder
import media.SampleBuffer
import media.SampleQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provider.LazyValue
import scheduling.JobScheduler
import scheduling.SchedulerConfig
import settings.EmptyCallback
import text.TextCue
import trackid.TrackContext
import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque

/** The roles of PluginHandler other than the channel's, each made by its constructor. */
@RunWith(RobolectricTestRunner::class)
class RolesTest {

    /**
     * Anchor 2 and z-index 3 are fixed for every cue, so the copies asserted below show getCues
     * changes only line and lineType.
     */
    private fun cue(text: String, line: Float) =
        TextCue(text, null, null, null, line, 0, 2, 0.5f, 1, 0, 0f, 1f, 0f, false, 0, 0, 0f, 3)

    @Test
    fun subtitleGivesItsTimesAndPlacesCuesWithoutALine() {
        val unset = -3.4028235E38f
        val late = TimedCue(cue("late", unset), 2000)
        val early = TimedCue(cue("early", unset), 1000)
        val placed = TimedCue(cue("placed", 3f), 1500)
        // The first longs pair each cue's start and end in list order; the second array holds
        // every distinct time, sorted.
        val subtitle = PluginHandler(
            listOf(late, early, placed),
            longArrayOf(2000, 4000, 1000, 4000, 1500, 3000),
            longArrayOf(1000, 1500, 2000, 3000, 4000)
        )
        assertEquals(5, subtitle.size())
        assertEquals(1500L, subtitle.getTimeUs(1))
        assertThrows(IllegalArgumentException::class.java) { subtitle.getTimeUs(5) }
        assertThrows(IllegalArgumentException::class.java) { subtitle.getTimeUs(-1) }
        // Index 2 is 2000, the first time above 1500, so a time equal to the argument is skipped.
        assertEquals(2, subtitle.findIndex(1500))
        assertEquals(-1, subtitle.findIndex(4000))
        // Cues without a line get lineType 1 and lines -1, -2 in start order: early starts first,
        // so it takes -1 though listed second.
        val earlyOnTop = early.cue.copy(line = -1f, lineType = 1)
        val lateBelow = late.cue.copy(line = -2f, lineType = 1)
        assertEquals(listOf(placed.cue, earlyOnTop, lateBelow), subtitle.getCues(2500))
        // An end time is exclusive.
        assertEquals(listOf(earlyOnTop, lateBelow), subtitle.getCues(3000))
    }

    @Test
    fun metadataTrackSendsItsFormatAndWritesSamplesOnceTimed() {
        val formats = ArrayList<MediaFormat?>()
        val samples = ArrayList<List<Long>>()
        val output = object : TrackOutput {
            override fun setFormat(format: MediaFormat?) {
                formats.add(format)
            }

            override fun writeData(length: Int, buffer: SampleBuffer) {
                buffer.position += length
            }

            override fun writeMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, extra: Any?) {
                samples.add(listOf(timeUs, flags.toLong(), size.toLong()))
            }
        }
        val track = PluginHandler("Application/ID3")
        // Samples written before lastTimestampUs is set are timed at this 10.
        val queue = SampleQueue(firstTimestamp = 10)
        val trackContext = TrackContext()
        assertThrows(IllegalStateException::class.java) { trackContext.checkReady() }
        var trackType = 0
        track.prepare(queue, { id, type -> trackType = type + id; output }, trackContext)
        assertEquals(5, trackType)
        // Exactly one format is sent on prepare: the TS container type and the lowercased ID3
        // type.
        assertEquals(listOf("video/mp2t", "application/id3"), formats.map { listOf(it!!.containerMimeType, it.sampleMimeType) }.single())

        track.writeSample(SampleBuffer(ByteArray(1)))
        queue.offsetUs = 50
        // With an offset but no last timestamp, the sample is timed at 10, the offset not added.
        track.writeSample(SampleBuffer(ByteArray(2)))
        queue.lastTimestampUs = 100
        track.writeSample(SampleBuffer(ByteArray(3)))
        queue.offsetUs = 60
        track.writeSample(SampleBuffer(ByteArray(4)))
        assertEquals(listOf(listOf(10L, 1L, 2L), listOf(150L, 1L, 3L), listOf(160L, 1L, 4L)), samples)
        // Later samples are timed at last timestamp plus offset, 150 then 160; a format is sent
        // only when the offset changes, so at 50 and at 60.
        assertEquals(listOf(50L, 60L), formats.drop(1).map { it!!.timeOffsetUs })
    }

    @Test
    fun formatTextFillsEachIdentifier() {
        val names = PluginHandler(arrayListOf("seg-", ".ts"), arrayListOf(3), arrayListOf("%05d"))
        assertEquals("seg-00007.ts", names.formatText("x", 0, 0, 7))
        val all = PluginHandler(
            arrayListOf("", "/", "-", "-", "/", ".m4s"), arrayListOf(1, 2, 4, 3, 9), arrayListOf("", "%d", "%d", "%03d", "")
        )
        // video, /, 10, -, 20, -, 7 as 007, /, nothing for code 9, then .m4s.
        assertEquals("video/10-20-007/.m4s", all.formatText("video", 10, 20, 7))
    }

    @Test
    fun linesComeFromTheQueueThenTrimmedFromTheReader() {
        // Queued lines come out as they are; reader lines are trimmed, and empty or all-space ones
        // are skipped.
        val lines = PluginHandler(ArrayDeque(listOf("queued")), BufferedReader(StringReader("  first \n\n   \nsecond\n")))
        assertEquals(listOf("queued", "first", "second"), List(3) { lines.nextLine() })
        assertFalse(lines.hasNextLine())
        assertThrows(NoSuchElementException::class.java) { lines.nextLine() }
    }

    @Test
    fun schedulerProviderBuildsANewSchedulerOnEachCall() {
        val context = RuntimeEnvironment.getApplication()
        val provider = PluginHandler(InstanceHolder(context), LazyValue { EventStore() }, ValueFactory { SchedulerConfig() })
        val first = provider.get() as JobScheduler
        val second = provider.get() as JobScheduler
        // Each get() gives a new scheduler sharing the context and the once-made EventStore, with
        // a new config from the factory.
        assertNotSame(first, second)
        assertSame(context, second.context)
        assertSame(first.eventStore, second.eventStore)
        assertNotSame(first.config, second.config)
    }

    @Test
    fun emailLinkHandsTheRequestToTheUsersAuth() {
        // AppLookup keeps one App per name, so this is the auth that AuthUserImpl for links is
        // expected to reach.
        val auth = FirebaseAuth.getInstance(AppLookup.byName("links"))
        // Auths are kept in a static map, so the language code is cleared before use.
        auth.i = null
        val given = LinkSettings(EmptyCallback())
        given.languageCode = "fr"
        PluginHandler(AuthUserImpl("links"), "ada@example.org", given).then(Tasks.forResult(TokenResult("token")))
        assertEquals(Triple("token", "ada@example.org", given), auth.e.sent.last())
        assertEquals("fr", given.languageCode)
        auth.i = "de"
        // With null settings, the handler's own settings are expected to take the auth's language
        // code, i.
        PluginHandler(AuthUserImpl("links"), "ada@example.org", null).then(Tasks.forResult(TokenResult("token")))
        assertEquals("de", auth.e.sent.last().third.languageCode)
    }

    @Test
    fun emailLinkRejectsAMissingTokenOrEmail() {
        val user = AuthUserImpl("links")
        // An empty token fails the argument check, and a null email throws NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { PluginHandler(user, "ada@example.org", null).then(Tasks.forResult(TokenResult(""))) }
        assertThrows(NullPointerException::class.java) { PluginHandler(user, null, null).then(Tasks.forResult(TokenResult("token"))) }
    }
}
