package app.comments

import android.app.Activity
import android.content.Intent
import signin.SignInClient

/**
 * Google sign-in. Google Play services sign-in is not available in this build, so this stand-in
 * always answers as signed out: its sign-in intent comes back with no account, and no code can be
 * exchanged for a token.
 */
class GoogleSignInHelper(private val activity: Activity) : SignInClient {

    override fun getSignInIntent(): Intent {
        return Intent(ACTION_SIGN_IN).setPackage(activity.packageName)
    }

    override fun getSignInResultFromIntent(data: Intent): SignInClient.SignInResult? {
        val idToken = data.getStringExtra(EXTRA_ID_TOKEN)
        val authCode = data.getStringExtra(EXTRA_AUTH_CODE)
        if (idToken == null && authCode == null) {
            return null
        }
        return SignInClient.SignInResult(idToken, authCode)
    }

    override fun signOut(onComplete: () -> Unit) {
        activity.runOnUiThread { onComplete() }
    }

    override fun requestIdToken(authCode: String): String? {
        return null
    }

    companion object {
        const val ACTION_SIGN_IN = "app.comments.action.GOOGLE_SIGN_IN"
        const val EXTRA_ID_TOKEN = "idToken"
        const val EXTRA_AUTH_CODE = "authCode"
    }
}
