// Stand-in for the app's Flutter screen, which launchApp opens: a plain activity.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Unlike Flutter's FlutterActivity, this empty body starts no Flutter engine or view.
 */
class FlutterActivity : Activity()
