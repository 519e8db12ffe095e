// Stand-in for Google Sign-In's GoogleSignInClient, over the local account of GoogleSignIn.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /** Starts SignInHubActivity, which signs the local account in and answers RESULT_OK. */
    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java)
            .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, ArrayList(options.scopes.map { it.scopeUri }))

    /** Succeeds only when the account is already signed in with every scope asked for. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        return if (account != null && account.grantedScopes.containsAll(options.scopes)) Tasks.forResult(account)
        else Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
    }

    fun signOut(): Task<Void> {
        GoogleSignIn.signOut(context)
        return Tasks.forResult(null)
    }
}
