package cues

import text.TextCue

/** A cue and the start time it is ordered by. */
class TimedCue(val cue: TextCue, val startTimeUs: Long)
