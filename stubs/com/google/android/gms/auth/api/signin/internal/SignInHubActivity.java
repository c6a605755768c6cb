// Stand-in for the sign-in screen of Play services: it signs in the device's local test account
// (no Google account service here) and returns it with an id token (header.payload.signature, the
// payload naming the account, its e-mail and the asking server client id), which the comments
// server stand-in accepts.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;

public final class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_EMAIL = "email";

    /** The device's local test account. */
    public static final String TEST_ACCOUNT_EMAIL = "test.user@local.invalid";
    public static final String TEST_ACCOUNT_NAME = "Test User";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        String payload = "{\"iss\":\"local-sign-in\",\"sub\":\"" + TEST_ACCOUNT_EMAIL.hashCode()
                + "\",\"aud\":\"" + (clientId == null ? "" : clientId)
                + "\",\"email\":\"" + TEST_ACCOUNT_EMAIL + "\",\"name\":\"" + TEST_ACCOUNT_NAME + "\"}";
        String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload) + ".local";
        GoogleSignInAccount account = new GoogleSignInAccount(
                String.valueOf(TEST_ACCOUNT_EMAIL.hashCode()), TEST_ACCOUNT_EMAIL, TEST_ACCOUNT_NAME, clientId == null ? null : token);
        Intent result = new Intent();
        GoogleSignInAccount.writeTo(result, account);
        setResult(RESULT_OK, result);
        finish();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
