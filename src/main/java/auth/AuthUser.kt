/*
 * Declares the user, token-result and sign-in-link settings types; a LinkSettings' languageCode is
 * null until assigned.
 */
package auth

import settings.EmptyCallback

/** A signed-in user. */
interface AuthUser

/** The result of a token request. */
class TokenResult(val token: String?)

/** Settings of an email sign-in link; default ones are made from an [EmptyCallback]. */
class LinkSettings(val callback: EmptyCallback) {
    var languageCode: String? = null
}
