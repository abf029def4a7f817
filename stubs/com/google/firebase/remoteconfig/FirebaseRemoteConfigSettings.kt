// Stand-in for firebase-config's FirebaseRemoteConfigSettings (no registry here serves firebase-config):
// only the members that the app calls, written from its callers.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val isDeveloperModeEnabled: Boolean) {

    class Builder {
        private var developerModeEnabled = false

        fun setDeveloperModeEnabled(enabled: Boolean): Builder {
            developerModeEnabled = enabled
            return this
        }

        fun build() = FirebaseRemoteConfigSettings(developerModeEnabled)
    }
}
