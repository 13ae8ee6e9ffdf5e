package com.adobe.revel.oz;

import android.net.Uri;

import com.adobe.revel.importer.data.Photo;
import com.adobe.revel.importer.service.UploadService;
import com.adobe.revel.importer.util.ProgressFileEntity;

/**
 * Uploads a full resolution master image of the given asset to the OZ service
 */
class UploadAssetMasterRequest extends BasePutRequest implements ProgressFileEntity.FileProgressListener {
    private final Uri mMediaUri;
    private final UploadService.RequestProgressListener mRequestProgressListener;
    
    /**
     * Constructor
     * @param authToken the OAuth token string
     * @param asset the asset to be uploaded
     * @param catalogId the catalog ID that the asset should be associated with
     * @param progressListener (optional) listener to trigger updates of the request progress
     */
    public UploadAssetMasterRequest(final String authToken, final OzAsset asset, final String catalogId, 
            UploadService.RequestProgressListener progressListener) {
        super(authToken);

        // This runs before the final fields are assigned, so buildRequest must not read mMediaUri
        // or the listener. The entity gets this request as its progress listener.
        buildRequest(asset, catalogId);

        mMediaUri = asset.mMediaUri;
        mRequestProgressListener = progressListener;
    }

    
    /**
     * Build the request. Set the URI/headers and the payload entity.
     * @param asset
     * @param catalogId
     */
    void buildRequest(OzAsset asset, String catalogId) {
        // Path relative to the service, e.g. catalog "c1", asset "a1", revision "r1" gives
        // "catalogs/c1/assets/a1/revisions/r1/master".
        final String uriStr = "catalogs/" + catalogId + "/assets/" + asset.mId + "/revisions/" + asset.mRevision + "/master";
        setURIString(uriStr);
        mRequest.addHeader("Content-Type", "image/jpeg");

        // use ProgressFileEntity
        ProgressFileEntity entity = new ProgressFileEntity(asset.getRenditionFile(Photo.Rendition.FULL_RES_RENDITION), "image/jpeg", this);
        mRequest.setEntity(entity);
    }


    @Override
    public void onBytesSent(long amountSent) {
        // The listener is optional, and without it progress is dropped. The byte count is
        // forwarded unchanged with the asset's media URI.
        if (mRequestProgressListener != null) {
            mRequestProgressListener.onRequestProgress(mMediaUri, amountSent);
        }
    }
}
