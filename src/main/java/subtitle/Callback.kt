/*
 * A subtitle as its sorted change times, found by index or by time, and the cues shown at a time.
 */
package subtitle

import text.TextCue

/** A subtitle: cues and the times at which they change. */
interface Callback {
    fun findIndex(timeUs: Long): Int
    fun getTimeUs(index: Int): Long
    fun getCues(timeUs: Long): List<TextCue>
    fun size(): Int
}
