/*
 * Holds a binary search over sorted timestamps, the stream timestamps a reader updates, and a byte
 * buffer whose position readers advance.
 */
package media

object SampleUtil {

    /**
     * Index of the first element of [sorted] greater than [value], or equal to it when [inclusive];
     * the array's size when there is none.
     */
    fun ceilingIndex(sorted: LongArray, value: Long, inclusive: Boolean): Int {
        var low = 0
        var high = sorted.size
        while (low < high) {
            // ushr halves the sum as unsigned, so a sum above Int.MAX_VALUE still gives the right
            // middle.
            val middle = (low + high) ushr 1
            // For [0, 500, 500, 900] and 500, inclusive gives 1 and exclusive gives 3.
            if (sorted[middle] > value || (inclusive && sorted[middle] == value)) high = middle else low = middle + 1
        }
        return low
    }
}

/**
 * Timestamps of a stream; -9223372036854775807L marks one as unset until the caller sets it.
 * [firstTimestampUs] is the first sample's timestamp.
 */
class SampleQueue(private val firstTimestamp: Long = -9223372036854775807L) {
    var lastTimestampUs = -9223372036854775807L
    var offsetUs = -9223372036854775807L

    fun firstTimestampUs(): Long = firstTimestamp
}

/** A sample's bytes; readers advance [position]. */
class SampleBuffer(val bytes: ByteArray) {
    var position = 0

    fun bytesLeft(): Int = bytes.size - position
}
