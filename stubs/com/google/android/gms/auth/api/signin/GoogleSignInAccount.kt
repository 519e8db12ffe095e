// Stand-in for Google Sign-In's GoogleSignInAccount: the account the local sign-in stand-in signs in.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInAccount internal constructor(val grantedScopes: Set<Scope>)
