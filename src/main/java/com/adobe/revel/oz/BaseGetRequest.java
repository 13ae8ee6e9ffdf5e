/*
 * Base for GET requests that subclasses point at a server path and whose answer body is parsed as
 * a JSON object.
 */
package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET on a path of the Oz server whose answer is a JSON object.
 */
public abstract class BaseGetRequest<T> implements BaseRequest<T> {
    protected final HttpGet mRequest = new HttpGet();

    public BaseGetRequest() {
    }

    /**
     * An empty token sends no Authorization header.
     */
    public BaseGetRequest(final String accessToken) {
        if (accessToken != null && accessToken.length() > 0) {
            mRequest.addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * Appends the path to the server URL from Oz. Subclasses must call this before sending,
     * because the HttpGet starts without a URI.
     */
    protected void setURIString(final String uri) {
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + uri));
    }

    protected JSONObject internalDoRequest() throws OzException {
        // The response body as text; text that is not JSON becomes a JSONParseError carrying the
        // parser's message.
        String response = HttpRequestManager.getInstance().makeRequest(mRequest);
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new OzException(OzException.Error.JSONParseError, e.getMessage());
        }
    }

    @Override
    public void cancelRequest() {
        // Aborts the HttpGet, which can also stop a request already in progress.
        mRequest.abort();
    }
}
