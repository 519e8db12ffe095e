// Stand-in for Google Sign-In's GoogleSignInOptions: which scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {

    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)

        fun requestScopes(scope: Scope): Builder = apply { scopes.add(scope) }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes)
    }

    companion object {
        /**
         * DEFAULT_SIGN_IN holds no scopes in this stub, while the library's default also asks for
         * the user's ID and basic profile.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptySet())
    }
}
