/*
 * Prepares a PUT to catalogs/<id>, where the id is made here with ozUUID rather than by the
 * server, and the JSON body carries only the name.
 */
package com.adobe.revel.oz;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a catalog with the given name under a new id.
 */
public class CreateCatalogRequest extends BasePutRequest {

    public CreateCatalogRequest(final String accessToken, final String name) throws OzException {
        super(accessToken);
        setURIString("catalogs/" + Oz.getInstance().ozUUID());
        try {
            JSONObject catalog = new JSONObject();
            catalog.put("name", name);
            mRequest.setEntity(new StringEntity(catalog.toString(), "UTF-8"));
            mRequest.addHeader("Content-Type", "application/json");
        } catch (JSONException e) {
            // A JSONException from put is rethrown as an OzException, so callers see a single
            // failure type.
            throw new OzException(OzException.Error.JSONParseError, e.getMessage());
        }
    }
}
