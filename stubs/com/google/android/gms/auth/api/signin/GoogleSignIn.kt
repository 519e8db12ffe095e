// Stand-in for Google Sign-In's GoogleSignIn entry point. There is no Google account on this
// machine: one local account is "signed in" by recording its scopes in a private preferences file.
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.common.api.Scope

object GoogleSignIn {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("gms_signin", Context.MODE_PRIVATE)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val scopes = prefs(context).getStringSet("scopes", null) ?: return null
        return GoogleSignInAccount(scopes.map { Scope(it) }.toSet())
    }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context.applicationContext, options)

    internal fun signIn(context: Context, scopes: Set<Scope>): GoogleSignInAccount {
        prefs(context).edit().putStringSet("scopes", scopes.map { it.scopeUri }.toSet()).apply()
        return getLastSignedInAccount(context)!!
    }

    internal fun signOut(context: Context) {
        prefs(context).edit().remove("scopes").apply()
    }
}
