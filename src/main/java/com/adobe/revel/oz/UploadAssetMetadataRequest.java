package com.adobe.revel.oz;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload a new asset to OZ
 */
public class UploadAssetMetadataRequest implements BaseRequest<UploadAssetMetadataRequest.MetaDataResponse>, ResponseHandler<Integer>   {
    private final HttpPut mRequest;
    private static final String TAG = "UploadAssetMetadataRequest";
    /**
     * Set only by handleResponse, for a 412 whose body parses, and stays null otherwise.
     */
    private JSONObject mResponse;

    /**
     * The response type from creating metadata
     */
    public static class MetaDataResponse {
        public static enum ResponseCode { SUCCESS, FAIL, ALREADY_EXISTS }
        /**
         * How many upload steps the server already holds, in order: 0 none, 1 metadata, 2 plus
         * 144h thumb, 3 plus 1024 rendition, 4 plus master.
         */
        public int state; 
        public ResponseCode response = ResponseCode.SUCCESS;

        /**
         * These members are only valid if the response is
         * ResponseCode.ALREADY_EXISTS
         */
        public String assetId;

        /**
         * These members are only valid if the response is
         * ResponseCode.ALREADY_EXISTS
         */
        public String revisionId;
    }

    /**
     * Constructor
     * @param authToken the OAuth token string
     * @param asset the asset to be uploaded
     * @param catalogId the catalog ID that the asset should be associated with
     * @throws OzException  an error occurred while creating the request
     */
    public UploadAssetMetadataRequest(final String authToken, OzAsset asset, String catalogId) throws OzException{
        mRequest = new HttpPut();
        mRequest.addHeader("Authorization", "Bearer " + authToken);
        buildRequest(asset, catalogId);
    }

    /**
     * Build the request. Set the URI and add the payload.
     * @param asset
     * @param catalogId
     * @throws OzException 
     */
    void buildRequest(OzAsset asset, String catalogId) throws OzException {
        final String uriStr = "catalogs/" + catalogId + "/assets/" + asset.mId + "/revisions/" + asset.mRevision ;
        mRequest.setURI(URI.create(Oz.getInstance().getOzServerUrl() + uriStr));
        final JSONObject root = new JSONObject();
        try {
            root.put("payload", asset.toJSON());
            final StringEntity se = new StringEntity(root.toString());
            mRequest.setEntity(se);
            mRequest.addHeader("Content-Type", "application/json");
            // Sends the asset's SHA-256 as If-None-Match. A server that already holds a matching
            // revision answers 412, which doRequest treats as ALREADY_EXISTS.
            mRequest.addHeader("If-None-Match", asset.mSha256);
        } catch (UnsupportedEncodingException e) {
            throw new OzException(OzException.Error.UnknownError, e.getMessage());
        } catch (JSONException e) {
            throw new OzException(OzException.Error.JSONParseError,  e.getMessage());
        }
    }

    /**
     * Execute the request
     */
    @Override
    public MetaDataResponse doRequest() throws OzException {
        MetaDataResponse retVal = new MetaDataResponse();
        // Once cancelRequest has aborted the request, nothing is sent and the default SUCCESS
        // response with state 0 is returned.
        if (!mRequest.isAborted()) {
            int result = 0;
            if (!mRequest.isAborted()) {
                result = HttpRequestManager.getInstance().makeRequest(mRequest, this);
            }
            if (result == HttpStatus.SC_CREATED) {
                retVal.state = 1;
            } else if (result == HttpStatus.SC_PRECONDITION_FAILED && mResponse != null) {
                // Reads the body that handleResponse stored during makeRequest. A 412 without one
                // fails below.
                retVal = assetResponseFrom412Response(mResponse);
            } else {
                retVal.response = MetaDataResponse.ResponseCode.FAIL;
                Log.e(TAG, "request failed, status=" + result);
            }
        }

        return retVal;
    }

    /**
     * Asset already exists. Parse the response to find out which components
     * have been uploaded to the OZ server.
     * @param response
     * @return an MetaDataResponse structure with the response code and
     *         the already uploaded assets synced state.
     */
    private MetaDataResponse assetResponseFrom412Response(JSONObject response) {
        MetaDataResponse retVal = new MetaDataResponse();
        final String revKey="revisions";
        final String relKey = "links";
        int curState = 0;
        try {
            // Only the first entry of "revisions" is examined.
            final Object revisionArray = response.get(revKey);
            JSONObject revision =(JSONObject)((JSONArray)revisionArray).get(0);

            // Each later getJSONObject throws when its link is missing, so the state counts
            // consecutive components present in order. For example, 144h and 1024 without master
            // gives 3, and 1024 without 144h gives 1.
            curState = 1;
            retVal.response = MetaDataResponse.ResponseCode.ALREADY_EXISTS;

            // For an id "x:asset:A1:revision:R7" this yields assetId "A1" and revisionId "R7". The
            // asset part needs a following ':'.
            String id = revision.getString("id");
            String token = ":asset:";
            int curIdx = id.indexOf(token);
            curIdx += token.length();
            int nextIdx = id.indexOf(':', curIdx);
            retVal.assetId = id.substring(curIdx, nextIdx);

            token = ":revision:";
            curIdx = id.indexOf(token);
            curIdx += token.length();
            retVal.revisionId = id.substring(curIdx);

            // if we have a 144h rendition in the response that indicates the thumb was already uploaded
            final JSONObject links =revision.getJSONObject(relKey);
            links.getJSONObject("/rels/rendition_type/144h");
            curState = 2;

            // if we have a 1024 rendition in the response that indicates it was already uploaded
            links.getJSONObject("/rels/rendition_type/1024");
            curState = 3;

            // if we have a "/rels/master" tag in the revision that indicates the master was uploaded
            links.getJSONObject("/rels/master");
            curState = 4;
        }

        catch (JSONException e) {
            // a missing field leaves the state at the last component found
         }

        retVal.state = curState;
        return retVal;
    }
    @Override
    public void cancelRequest() {
        mRequest.abort();
    }

    @Override
    public Integer handleResponse(HttpResponse response) throws IOException {
        // The status is returned to doRequest, which is the caller of makeRequest. The entity is
        // read for every status, but kept only for 412.
        int retVal = response.getStatusLine().getStatusCode();
        final HttpEntity entity = response.getEntity();
        String respString = null;
        if (entity != null) {
            respString = EntityUtils.toString(entity);
        }
        if (retVal == HttpStatus.SC_PRECONDITION_FAILED && respString != null) {
            // Everything up to and including the first '}' is dropped before parsing. If there is
            // no '}', indexOf gives -1 and the whole body is parsed.
            respString = respString.substring(respString.indexOf('}')+1);
            try {
                mResponse = new JSONObject(respString);
            } catch (JSONException e) {
            }
        }
        return retVal;
    }
}
