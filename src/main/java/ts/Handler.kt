/*
 * prepare hands a handler the stream's timestamps, its track source and the id counter;
 * writeSample then runs once per sample.
 */
package ts

import extractor.TrackSource
import media.SampleBuffer
import media.SampleQueue
import trackid.TrackContext

/** Writes the samples of one stream to a track. */
interface Handler {
    fun prepare(timestampQueue: SampleQueue, trackSource: TrackSource, trackContext: TrackContext)
    fun writeSample(sample: SampleBuffer)
}
