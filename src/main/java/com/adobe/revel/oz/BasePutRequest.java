/*
 * Base for PUT requests on server paths where only the status code matters: the body is not read,
 * and any 2xx status counts as accepted.
 */
package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A PUT on a path of the Oz server. doRequest is true when the server accepted it (a 2xx status).
 */
public abstract class BasePutRequest implements BaseRequest<Boolean> {
    protected final HttpPut mRequest = new HttpPut();

    /**
     * Holds no state, so one shared handler serves every request; it ignores the response body.
     */
    private static final ResponseHandler<Integer> STATUS_HANDLER = new ResponseHandler<Integer>() {
        @Override
        public Integer handleResponse(HttpResponse response) {
            return response.getStatusLine().getStatusCode();
        }
    };

    public BasePutRequest(final String accessToken) {
        mRequest.addHeader("Authorization", "Bearer " + accessToken);
    }

    /**
     * Appends the path to the server URL; it must be set before doRequest.
     */
    protected void setURIString(final String uri) {
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + uri));
    }

    @Override
    public Boolean doRequest() throws OzException {
        // A request aborted before sending returns false without reaching the network.
        return !mRequest.isAborted() && accepted(mRequest);
    }

    /**
     * Sends the request; true when the server answers with a 2xx status.
     */
    static boolean accepted(final HttpUriRequest request) throws OzException {
        int status = HttpRequestManager.getInstance().makeRequest(request, STATUS_HANDLER);
        // Example: 204 gives true, while 304 or 401 gives false.
        return status >= 200 && status < 300;
    }

    @Override
    public void cancelRequest() {
        mRequest.abort();
    }
}
