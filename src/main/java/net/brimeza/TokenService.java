package net.brimeza;

import app.net.ApiCall;
import http.Body;
import http.QueryMap;
import http.RequestMethod;

import java.util.Map;

import yo.comments.google.api.model.TokenResponse;

/**
 * HTTP client declaration that requests a token.
 */
public interface TokenService {

    /**
     * Query map entries travel as URL parameters and the refresh token travels as the request
     * body.
     */
    @RequestMethod("token")
    ApiCall<TokenResponse> fetchToken(@QueryMap Map<String, String> query, @Body String refreshToken);
}
