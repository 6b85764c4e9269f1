package authimpl

import auth.AuthUser

/** A user of the Firebase app named [appName]. */
class AuthUserImpl(val appName: String) : AuthUser
