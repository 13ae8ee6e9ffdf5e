/*
 * Finds the IMS server's base URL by sending an account GET and reading the 401 reply. The request
 * goes through HttpRequestManager.makeRequest with ServerUrlResponseHandler in place of the usual
 * body handler, so the response body is ignored. The result is taken from the auth_url element of
 * the WWW-Authenticate header.
 */
package com.adobe.revel.oz;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.BasicResponseHandler;

public class GetIMSServerRequest extends BaseGetRequest<String> {
    private final static String TAG = "GetIMSServerRequest";
    /**
     * The handler keeps no state between calls, so one instance serves every doRequest on this
     * object.
     */
    private final ServerUrlResponseHandler mHandler = new ServerUrlResponseHandler();

    public GetIMSServerRequest() {
        super("");
        setURIString(GET_ACCOUNT_URI);
    }

    // pick up the IMS server from the 401 authentication challenge
    @Override
    public String doRequest() throws OzException {
        // makeRequest still runs the network check and drains the entity after the handler
        // returns; connection errors surface as OzException.
        String imsServer = HttpRequestManager.getInstance().makeRequest(mRequest, mHandler);
        return imsServer;
    }

    // Expects a single WWW-Authenticate header with an auth_url element;
    // only the part of that URL before its path is kept.
    private class ServerUrlResponseHandler extends BasicResponseHandler {
        @Override
        public String handleResponse(HttpResponse response) {
            // Stays empty unless the reply is a 401 with exactly one WWW-Authenticate header that
            // has an auth_url element.
            String retVal = "";
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                Header[] headers = response.getHeaders("WWW-Authenticate");
                if (headers.length == 1) {

                    HeaderElement[] elements = headers[0].getElements();
                    for (HeaderElement elem : elements) {
                        // Names must match exactly, including case, and the first auth_url element
                        // wins.
                        if (elem.getName().compareTo("auth_url") == 0) {
                            retVal = elem.getValue();
                            int pos = retVal.indexOf("/", 10);
                            retVal = retVal.substring(0, pos);
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "unexpected response");
                }
            } else {
                Log.e(TAG, "unexpected response");
            }
            return retVal;
        }
    }

    private static final String GET_ACCOUNT_URI = "accounts/00000000000000000000000000000000";
}
