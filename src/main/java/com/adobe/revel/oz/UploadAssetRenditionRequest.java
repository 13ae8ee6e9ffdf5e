package com.adobe.revel.oz;

import android.net.Uri;

import com.adobe.revel.importer.data.Photo;
import com.adobe.revel.importer.service.UploadService;
import com.adobe.revel.importer.util.ProgressFileEntity;

/**
 *  Issue a request to upload one rendition to the OZ server. 
 */
public class UploadAssetRenditionRequest extends BasePutRequest implements ProgressFileEntity.FileProgressListener {
    private final UploadService.RequestProgressListener mRequestProgressListener;
    private final Uri mMediaUri;

    /**
     * Request to upload one asset's rendition to the user's catalog.
     * @param authToken the OAuth token string
     * @param rendition the rendition type that is to be uploaded
     * @param asset     the asset that contains the rendition
     * @param catalogId the destination catalog ID
     */
    public UploadAssetRenditionRequest(final String authToken, Photo.Rendition rendition, OzAsset asset, String catalogId, UploadService.RequestProgressListener progressListener) {
        super(authToken);
        // This runs before the final fields are set, so buildRequest must not read the URI or
        // listener. The entity receives this request as its listener.
        buildRequest(rendition, asset, catalogId);
        mMediaUri = asset.mMediaUri;
        mRequestProgressListener = progressListener;
    }

    /**
     * Builds the request. Sets the URI, headers and payload.
     * @param rendition
     * @param asset
     * @param catalogId
     */
    void buildRequest(Photo.Rendition rendition, OzAsset asset, String catalogId) {
        // The last path segment comes from ozUUID() and is evaluated once per request built.
        final String uriStr = "catalogs/" + catalogId + "/assets/" + asset.mId + "/revisions/" + asset.mRevision + "/renditions/" + Oz.getInstance().ozUUID();
        setURIString(uriStr);
        mRequest.addHeader("Content-Type", "image/jpeg");
        // The header and the uploaded file both come from the same rendition argument, so the
        // declared type matches the payload.
        mRequest.addHeader("X-Rendition-Type", rendition.getXRenditionType());

        // use ProgressFileEntity instead of FileEntity
        ProgressFileEntity entity = new ProgressFileEntity(asset.getRenditionFile(rendition), "image/jpeg", this);
        mRequest.setEntity(entity);
    }

    @Override
    public void onBytesSent(long bytesSent) {
        // The listener is optional, and without it progress is dropped. The byte count is passed
        // with the asset's media URI.
        if (mRequestProgressListener != null) {
            mRequestProgressListener.onRequestProgress(mMediaUri, bytesSent);
        }
    }
}
