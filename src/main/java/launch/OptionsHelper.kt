/*
 * Lets a PendingIntent sent with these options start an activity while the sender is in the
 * background.
 */
package launch

import android.app.ActivityOptions

object OptionsHelper {

    /** From Android 14 a launch from the background must be allowed in its options. */
    fun allowBackgroundLaunch(options: ActivityOptions) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }
}
