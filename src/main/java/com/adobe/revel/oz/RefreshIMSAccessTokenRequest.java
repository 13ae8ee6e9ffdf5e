package com.adobe.revel.oz;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the request and response for retrieving the OAuth token or a 
 * refresh token from an authorization code.
 */
public class RefreshIMSAccessTokenRequest implements BaseRequest<JSONObject> {
    /**
     * The handler is an inner class that records the status and token validity on this instance,
     * and doRequest reads both only after makeRequest returns.
     */
    private final TokenResponseHandler mHandler = new TokenResponseHandler();
    private final HttpPost mRequest;
    private int mResponseCode;
    /**
     * Starts true, and only an HTTP 400 whose "error" is "access_denied" clears it. Any other
     * failed status is therefore reported as NoNetworkError.
     */
    private boolean mIsTokenValid = true;
    
    /**
     * Sets up the request to refresh an OAuth token or retrieve the tokens for the 
     * first time with an authorization code.
     * 
     * @param tokenOrCode the refresh token or authorization code 
     * @param isRefresh   true if we are refreshing an OAuth token, false if we 
     *                    are obtaining a new OAuth token with an authorization code
     * 
     * @throws OzException thrown if an error occurs.
     */
    public RefreshIMSAccessTokenRequest(final String tokenOrCode, boolean isRefresh) throws OzException {
        mRequest = new HttpPost();
        mRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        mRequest.setURI(URI.create(Oz.getInstance().getImsServerUrl() + "/ims/token"));
        try {
            // The token or code is appended directly after the prefix, so both prefixes must keep
            // "code=" or "refresh_token=" as their last parameter.
            HttpEntity postData = new StringEntity((isRefresh ? refreshUrl() : authUrl()) + tokenOrCode);
            mRequest.setEntity(postData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Executes the request.
     */
    @Override
    public JSONObject doRequest() throws OzException {
        String response = HttpRequestManager.getInstance().makeRequest(mRequest, mHandler);
        // A 400 with "access_denied" maps to InvalidTicketError; any other non-200 status maps to
        // NoNetworkError.
        if (mResponseCode != HttpStatus.SC_OK) {
            if (!mIsTokenValid) {
                throw new OzException(OzException.Error.InvalidTicketError, "");
            } else {
                throw new OzException(OzException.Error.NoNetworkError, "");
            }
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            throw new OzException(OzException.Error.JSONParseError, "bad IMS token");
        }
        return obj;
    }

    /**
     * Doesn't do anything now but is required by the interface.
     */
    @Override
    public void cancelRequest() {
    }

    /**
     * Returns the authorization code portion of the url for the request.
     */
    private String authUrl() {
        Oz.Server s = Oz.getInstance().getOzServer(); 
        return "grant_type=authorization_code" + "&client_id=" + s.getClientId()
                + "&client_secret=" + s.getSecret() + "&code=";
    }
    
    /**
     * Returns the refresh token portion of the url for the request.
     */
    private String refreshUrl() {
        Oz.Server s = Oz.getInstance().getOzServer();
        return "grant_type=refresh_token" + "&client_id=" + s.getClientId()
                + "&client_secret=" + s.getSecret() + "&refresh_token=";
    }

    /**
     * Customized handler to properly handle the response.
     *
     */
    private class TokenResponseHandler extends BasicResponseHandler {
        @Override
        public String handleResponse(HttpResponse response) throws IOException  {
            String responseBody = "";
            mResponseCode = response.getStatusLine().getStatusCode();
            // Only a 400 body is inspected here. Other statuses go to BasicResponseHandler, which
            // throws HttpResponseException for any status of 300 or more.
            if (mResponseCode == HttpStatus.SC_BAD_REQUEST) {
                // grab the response body and see if it has a known error status
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    responseBody = EntityUtils.toString(entity); 
                    try {
                        JSONObject obj = new JSONObject(responseBody);
                        if (obj != null) {
                            // getString throws if "error" is absent. That exception is caught
                            // below and leaves the token counted as valid.
                            String error = obj.getString("error");
                            if (error.compareTo("access_denied") == 0) {
                                mIsTokenValid = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                responseBody = super.handleResponse(response);
            }
            // For a 400 the error body is returned, but doRequest throws before parsing it because
            // the status is not 200.
            return responseBody;
        }
    }

}
