/*
 * Retrofit interface that POSTs a refresh token as the body to the token endpoint, with headers
 * from the caller, and returns a call yielding a TokenResponse.
 */
package net.brimeza;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {

    @POST("token")
    Call<TokenResponse> fetchToken(@HeaderMap Map<String, String> query, @Body String refreshToken);
}
