// Stand-in for Google Sign-In's SignInHubActivity (declared by the library's manifest): signs the
// local account in with the scopes it was asked for and finishes with RESULT_OK.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope

class SignInHubActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scopes = intent.getStringArrayListExtra(EXTRA_SCOPES).orEmpty().map { Scope(it) }.toSet()
        GoogleSignIn.signIn(this, scopes)
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_SCOPES = "scopes"
    }
}
