package app.comments

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import signin.SignInClient

/**
 * Google sign-in through Play services' sign-in client: its sign-in screen's result carries the
 * account's id token, which the comments server takes as the commenter's Google token.
 */
class GoogleSignInHelper(private val activity: Activity) : SignInClient {
    private val client = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(SERVER_CLIENT_ID).requestEmail().build()
    )

    override fun getSignInIntent(): Intent = client.signInIntent

    /** Null when the sign-in was cancelled or failed. */
    override fun getSignInResultFromIntent(data: Intent): SignInClient.SignInResult? {
        return try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java) ?: return null
            SignInClient.SignInResult(account.idToken, account.serverAuthCode)
        } catch (e: ApiException) {
            null
        }
    }

    override fun signOut(onComplete: () -> Unit) {
        client.signOut().addOnCompleteListener(activity) { onComplete() }
    }

    /** No server auth code is asked for, so there is none to exchange. */
    override fun requestIdToken(authCode: String): String? = null

    companion object {
        /** The comments server's client id, the audience of the id token. */
        private const val SERVER_CLIENT_ID = "comments"
    }
}
