// Stand-in for Firebase Remote Config's (old API) FirebaseRemoteConfigSettings.
package com.google.firebase.remoteconfig

// Developer mode only changes fetch throttling, which a local fetch does not have.
class FirebaseRemoteConfigSettings private constructor() {

    class Builder {
        fun setDeveloperModeEnabled(enabled: Boolean): Builder = this

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
