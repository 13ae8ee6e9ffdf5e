/*
 * Sends a DELETE with the bearer token for catalogs/<catalogId>/assets/<asset id>. The Boolean
 * result is whatever BasePutRequest.accepted reports for the request, and cancelRequest aborts the
 * same HttpDelete.
 */
package com.adobe.revel.oz;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;

/**
 * Deletes an asset, with all its revisions, from a catalog.
 */
public class DeleteAssetRequest implements BaseRequest<Boolean> {
    private final HttpDelete mRequest = new HttpDelete();

    public DeleteAssetRequest(final String accessToken, final OzAsset asset, final String catalogId) {
        mRequest.addHeader("Authorization", "Bearer " + accessToken);
        // The URL uses the server that is current when the request is built, so a later server
        // switch does not change it.
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + "catalogs/" + catalogId
                + "/assets/" + asset.mId));
    }

    @Override
    public Boolean doRequest() throws OzException {
        return BasePutRequest.accepted(mRequest);
    }

    @Override
    public void cancelRequest() {
        mRequest.abort();
    }
}
