/*
 * Only kind 22 compares, by startTimeUs ascending; any other kind throws on its first comparison,
 * not when constructed.
 */
package sorting

import cues.TimedCue

/** The order [kind] names: 22, the one used, is by start time. */
class CueOrder(private val kind: Int) : Comparator<TimedCue> {
    override fun compare(first: TimedCue, second: TimedCue): Int = when (kind) {
        22 -> first.startTimeUs.compareTo(second.startTimeUs)
        else -> throw UnsupportedOperationException("No cue order $kind")
    }
}
