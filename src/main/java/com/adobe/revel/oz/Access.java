/*
 * Holds a session's access and refresh tokens and their expiry time. An instance is built from an
 * IMS answer or from the JSON that toJSON saved, and it swaps in new tokens once the access token
 * has expired.
 */
package com.adobe.revel.oz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IMS tokens of a session: the access token that Oz requests carry, and the refresh token
 * that renews it once it has expired.
 */
public class Access {
    private String mAccessToken;
    private String mRefreshToken;
    /**
     * Time in ms when the access token expires.
     */
    private long mExpires;

    Access(final JSONObject tokens) throws JSONException {
        mAccessToken = tokens.getString("access_token");
        mRefreshToken = tokens.getString("refresh_token");
        // Saved JSON holds the absolute expires value. A server answer gives expires_in in
        // seconds, so 3600 at time T gives T + 3,600,000 ms. A missing token or time field throws
        // JSONException.
        mExpires = tokens.has("expires") ? tokens.getLong("expires")
                : System.currentTimeMillis() + tokens.getLong("expires_in") * 1000;
    }

    /**
     * Exchanges the authorization code of the sign-in redirect for tokens.
     */
    public static Access fromAuthorization(final String code) throws OzException {
        return fromTokens(new RefreshIMSAccessTokenRequest(code, false).doRequest());
    }

    private static Access fromTokens(final JSONObject tokens) throws OzException {
        try {
            return new Access(tokens);
        } catch (JSONException e) {
            // The parser's message is dropped; callers see only JSONParseError.
            throw new OzException(OzException.Error.JSONParseError, "bad IMS token");
        }
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Exchanges the refresh token for new tokens when the access token has expired. A refused
     * refresh throws InvalidTicketError.
     */
    public synchronized void renew() throws OzException {
        // Synchronized, so concurrent callers refresh only once: the next caller sees the new
        // mExpires and skips the request.
        if (System.currentTimeMillis() >= mExpires) {
            Access renewed = fromTokens(new RefreshIMSAccessTokenRequest(mRefreshToken, true).doRequest());
            mAccessToken = renewed.mAccessToken;
            mRefreshToken = renewed.mRefreshToken;
            mExpires = renewed.mExpires;
            // The new tokens are saved through Oz, so they outlive this object.
            Oz.getInstance().saveAccess(this);
        }
    }

    /**
     * Writes expires as the absolute time, the form the constructor reads first.
     */
    synchronized JSONObject toJSON() throws JSONException {
        return new JSONObject().put("access_token", mAccessToken)
                .put("refresh_token", mRefreshToken).put("expires", mExpires);
    }
}
