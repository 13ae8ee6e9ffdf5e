/*
 * Stand-in for the IMS sign-in server, on this machine (http://localhost:18766). It has no sign-in
 * page: /ims/authorize signs in the account named by signInAs and redirects to redirect_uri with a
 * new code; /ims/token exchanges a code or a refresh token for tokens; /ims/logout ends a token.
 */
package com.adobe.revel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImsStandIn implements HttpHandler {
    public static final int PORT = 18766;

    /** The account id that the next authorize signs in. */
    public volatile String signInAs;
    /** Lifetime of new access tokens. */
    public volatile long tokenLifetimeSeconds = 3600;

    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> mExpiry = new ConcurrentHashMap<>();

    /** The account id of a valid access token, or null. */
    public String accountOf(String accessToken) {
        Long expires = accessToken == null ? null : mExpiry.get(accessToken);
        return expires != null && expires > System.currentTimeMillis() ? mAccessTokens.get(accessToken) : null;
    }

    /** Refuses every refresh token issued so far. */
    public void revokeRefreshTokens() {
        mRefreshTokens.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/ims/authorize") && signInAs != null) {
            String code = UUID.randomUUID().toString();
            mCodes.put(code, signInAs);
            // Unlike an OAuth 2.0 server, this always appends ?code even when redirect_uri already
            // has a query, passes no state back, and checks neither client_id nor redirect_uri.
            exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + code);
            Http.send(exchange, 302, null);
        } else if (path.equals("/ims/token")) {
            params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String account = "authorization_code".equals(params.get("grant_type")) ? mCodes.remove("" + params.get("code"))
                    : "refresh_token".equals(params.get("grant_type")) ? mRefreshTokens.remove("" + params.get("refresh_token"))
                    : null;
            try {
                if (account == null) {
                    // A bad code and an unknown grant_type both get access_denied here, whereas
                    // OAuth 2.0 token endpoints answer invalid_grant or unsupported_grant_type.
                    Http.send(exchange, 400, new JSONObject().put("error", "access_denied"));
                } else {
                    String access = UUID.randomUUID().toString();
                    String refresh = UUID.randomUUID().toString();
                    mAccessTokens.put(access, account);
                    mExpiry.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
                    mRefreshTokens.put(refresh, account);
                    Http.send(exchange, 200, new JSONObject().put("access_token", access)
                            .put("refresh_token", refresh).put("expires_in", tokenLifetimeSeconds));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/ims/logout")) {
            mExpiry.remove("" + params.get("access_token"));
            Http.send(exchange, 200, null);
        } else {
            Http.send(exchange, 404, null);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
