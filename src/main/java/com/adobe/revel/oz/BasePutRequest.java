package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;

/**
 * A PUT on a path of the Oz server. doRequest is true when the server accepted it (a 2xx status).
 */
public abstract class BasePutRequest implements BaseRequest<Boolean>, ResponseHandler<Integer> {
    protected final HttpPut mRequest = new HttpPut();

    public BasePutRequest(final String accessToken) {
        mRequest.addHeader("Authorization", "Bearer " + accessToken);
    }

    protected void setURIString(final String uri) {
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + uri));
    }

    @Override
    public Boolean doRequest() throws OzException {
        if (mRequest.isAborted()) {
            return false;
        }
        int status = HttpRequestManager.getInstance().makeRequest(mRequest, this);
        return status >= 200 && status < 300;
    }

    @Override
    public Integer handleResponse(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public void cancelRequest() {
        mRequest.abort();
    }
}
