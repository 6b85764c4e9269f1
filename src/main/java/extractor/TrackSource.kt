/*
 * A reader asks a TrackSource for a TrackOutput by id and type, then gives that output the format,
 * sample bytes and each sample's metadata.
 */
package extractor

import format.MediaFormat
import media.SampleBuffer

/** Gives the output of a track; handed in by whoever prepares a reader. */
fun interface TrackSource {
    fun track(id: Int, type: Int): TrackOutput
}

/** Receives a track's format and samples. */
interface TrackOutput {
    fun setFormat(format: MediaFormat?)

    /** Reads [length] bytes from [buffer]. */
    fun writeData(length: Int, buffer: SampleBuffer)

    fun writeMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, extra: Any?)
}
