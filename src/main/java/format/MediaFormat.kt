/*
 * MediaFormatBuilder gathers container type, sample type and time offset; a MediaFormat copies
 * them once and never changes, so a changed format is made by buildUpon, editing that builder and
 * building again.
 */
package format

import java.util.Locale

/** Collects the values of a [MediaFormat]; -9223372036854775807L marks an unset offset. */
class MediaFormatBuilder {
    var containerMimeType: String? = null
    var sampleMimeType: String? = null
    var timeOffsetUs = -9223372036854775807L
}

/** A track's format, fixed once built. */
class MediaFormat(builder: MediaFormatBuilder) {
    val containerMimeType = builder.containerMimeType
    val sampleMimeType = builder.sampleMimeType
    val timeOffsetUs = builder.timeOffsetUs

    /** A builder that starts from this format's values. */
    fun buildUpon() = MediaFormatBuilder().also {
        it.containerMimeType = containerMimeType
        it.sampleMimeType = sampleMimeType
        it.timeOffsetUs = timeOffsetUs
    }
}

object MimeTypeUtil {
    /**
     * Lowercases with the root locale, so the result does not depend on the device's language;
     * null stays null.
     */
    fun normalize(mimeType: String?): String? = mimeType?.lowercase(Locale.ROOT)
}
