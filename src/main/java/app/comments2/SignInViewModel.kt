/*
 * Connects a sign-in client to the hosting screen through callback properties. startSignIn passes
 * the client's intent and a fixed request code to signInLauncher, and the host must route the
 * activity result back into handleActivityResult. That result either hands an id token straight to
 * tokenListener, exchanges an auth code for one off the main thread, or reports an error.
 * signInClient must be set before either call, since both pass it through checkNotNull. onCleared
 * cancels a pending exchange and drops all callbacks and the client.
 */
package app.comments2

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.logging.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import signin.SignInClient

class SignInViewModel: ViewModel() {
    var signInLauncher: ((Intent, Int) -> Unit)? = null
    var errorListener: ((String, Int) -> Unit)? = null
    var loadingListener: ((Boolean) -> Unit)? = null
    var tokenListener: ((String?) -> Unit)? = null
    var signOutListener: (() -> Unit)? = null
    var signInClient: SignInClient? = null

    /**
     * Returns false only for another request code, so the caller can handle that result itself;
     * any matching result counts as consumed, even a null intent, which ends with no callback at
     * all.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Logger.logDebug(TAG, "onActivityResult: resultCode=$resultCode")
        if (requestCode != SIGN_IN_REQUEST_CODE) return false
        if (data == null) return true
        val signInResult = checkNotNull(signInClient).getSignInResultFromIntent(data)
        val idToken = signInResult?.idToken
        Logger.logDebug(TAG, "onActivityResult: received idToken ${idToken != null}")
        if (idToken != null) {
            tokenListener?.let { it(idToken) }
            return true
        }
        // Without an id token the auth code is exchanged for one
        val authCode = signInResult?.authCode
        if (authCode != null) {
            // requestAccessToken returns at once, and the token reaches tokenListener later.
            requestAccessToken(authCode)
            return true
        }
        errorListener?.let { it("Sign In Error!", 1) }
        return true
    }

    fun startSignIn() {
        Logger.logDebug(TAG, "onSignIn:")
        val sigInIntent = checkNotNull(signInClient).getSignInIntent()
        signInLauncher?.let { it(sigInIntent, SIGN_IN_REQUEST_CODE) }
    }

    fun signOut() {
        Logger.logDebug(TAG, "onSignOut:")
        loadingListener?.let { it(true) }
        signInClient?.signOut {
            loadingListener?.let { it(false) }
            signOutListener?.let { it() }
        }
    }

    private var accessTokenJob: Job? = null

    private fun requestAccessToken(authCode: String) {
        Logger.logDebug(TAG, "requestAccessToken:")
        // On failure the handler turns loading off and sends a null token, so listeners always get
        // a final token callback.
        val jobExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable -> throwable.printStackTrace()
            loadingListener?.let { it(false) }
            tokenListener?.let { it(null) }
        }
        // This scope is not tied to the ViewModel, so the job only stops through
        // cancelAccessTokenRequest or onCleared.
        accessTokenJob = CoroutineScope(jobExceptionHandler + Dispatchers.Main).launch {
            loadingListener?.let { it(true) }
            val client = checkNotNull(signInClient)
            // Only the exchange runs on IO; the listeners are called on the main thread.
            val idToken = withContext(Dispatchers.IO) {
                client.requestIdToken(authCode)
            }
            loadingListener?.let { it(false) }
            tokenListener?.let { it(idToken) }
        }
    }

    fun cancelAccessTokenRequest() {
        accessTokenJob?.let {
            // Loading is switched off only while the job still runs, because a finished job has
            // already done so.
            if (it.isActive) loadingListener?.let { listener -> listener(false) }
            it.cancel()
            accessTokenJob = null
        }
    }

    override fun onCleared() {
        accessTokenJob?.cancel()
        accessTokenJob = null
        signInLauncher = null
        errorListener = null
        loadingListener = null
        tokenListener = null
        signOutListener = null
        signInClient = null
    }

    companion object {
        private val TAG = "SignInViewModel"
        private const val SIGN_IN_REQUEST_CODE = 111
    }
}
