/*
 * Logs an access token out of the IMS server with a plain GET to the server URL held by Oz, with
 * the token appended. The class is its own ResponseHandler and returns the raw status code, and
 * doRequest counts only 200 as success.
 */
package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

public class IMSLogoutRequest implements BaseRequest<Boolean>, ResponseHandler<Integer> {

    private final static String FINAL_URI = "/ims/logout?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&access_token=";

    private final HttpGet mRequest;

    public IMSLogoutRequest(final String accessToken) throws OzException {
        mRequest = new HttpGet();
        // The token is appended unencoded after "access_token=", so a token with characters
        // illegal in a URI makes URI.create throw IllegalArgumentException.
        String imsURLStr = Oz.getInstance().getImsServerUrl() + FINAL_URI + accessToken;
        URI url = URI.create(imsURLStr);
        mRequest.setURI(url);
    }

    @Override
    public Boolean doRequest() throws OzException {
        Integer statusCode = HttpRequestManager.getInstance().makeRequest(mRequest, this);
        // Any other status, including redirects, gives false; no-network, protocol and I/O
        // failures come out of makeRequest as OzException.
        return statusCode == HttpStatus.SC_OK;
    }

    @Override
    public Integer handleResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode;
    }

    @Override
    public void cancelRequest() {

    }
}
