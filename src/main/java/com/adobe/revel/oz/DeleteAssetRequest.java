package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;

/**
 * Deletes an asset, with all its revisions, from a catalog.
 */
public class DeleteAssetRequest implements BaseRequest<Boolean>, ResponseHandler<Integer> {
    private final HttpDelete mRequest = new HttpDelete();

    public DeleteAssetRequest(final String accessToken, final OzAsset asset, final String catalogId) {
        mRequest.addHeader("Authorization", "Bearer " + accessToken);
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + "catalogs/" + catalogId
                + "/assets/" + asset.mId));
    }

    @Override
    public Boolean doRequest() throws OzException {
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
