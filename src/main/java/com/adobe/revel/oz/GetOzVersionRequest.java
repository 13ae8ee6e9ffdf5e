/*
 * Returns the server's version string by GETting "version" and reading the "version" field of the
 * JSON reply; a missing field becomes an OzException with JSONParseError that carries the parser's
 * message.
 */
package com.adobe.revel.oz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the version string of the Oz server.
 */
public class GetOzVersionRequest extends BaseGetRequest<String> {
    public GetOzVersionRequest() {
        setURIString("version");
    }

    @Override
    public String doRequest() throws OzException {
        JSONObject response = internalDoRequest();
        String version;
        try {
            version = response.getString("version");
        } catch (JSONException e) {
            throw new OzException(OzException.Error.JSONParseError, e.getMessage());
        }
        return version;
    }
}
