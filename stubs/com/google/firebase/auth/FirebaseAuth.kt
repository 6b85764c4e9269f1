// Stand-in for Firebase Auth: it calls no sign-in service and keeps the requests it is handed.
package com.google.firebase.auth

import apps.App
import auth.LinkSettings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    /** The language code set on this auth, or null. */
    var i: String? = null
    val e = LinkRequests()

    /** Keeps each request for an email sign-in link where the caller can see it. */
    class LinkRequests {
        val sent = ArrayList<Triple<String?, String?, LinkSettings>>()

        fun zza(idToken: String?, email: String?, settings: LinkSettings): Task<Any?> {
            sent.add(Triple(idToken, email, settings))
            return Tasks.forResult(null)
        }
    }

    companion object {
        private val instances = HashMap<App, FirebaseAuth>()

        /** One auth per app. */
        fun getInstance(app: App): FirebaseAuth = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
