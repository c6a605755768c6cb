package signin

import android.content.Intent

/**
 * Account sign-in for posting comments (Google or Huawei id): the intent that starts the provider's
 * sign-in screen, its result, sign-out, and the exchange of an authorization code for an id token.
 */
interface SignInClient {

    /** What the provider's sign-in screen answered. */
    class SignInResult(val idToken: String?, val authCode: String?)

    fun getSignInIntent(): Intent

    /** Null when the intent carries no signed-in account. */
    fun getSignInResultFromIntent(data: Intent): SignInResult?

    fun signOut(onComplete: () -> Unit)

    /** Blocking; null when the code could not be exchanged. */
    fun requestIdToken(authCode: String): String?
}
