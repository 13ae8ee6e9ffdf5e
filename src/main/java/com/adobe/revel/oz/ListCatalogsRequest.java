/*
 * Lists the user's catalogs with a GET for the user and owner roles, building one Catalog per
 * element of the reply's "catalogs" array. Catalogs whose share state is INVITED are dropped. A
 * missing "catalogs" key raises OzException; a value that is not an array gives an empty list; an
 * element that fails JSON parsing is logged and skipped.
 */
package com.adobe.revel.oz;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request catalog data from the server
 */
public class ListCatalogsRequest extends BaseGetRequest<List<Catalog>> {

    private final static String TAG = "ListCatalogsRequest";

    public ListCatalogsRequest(final String accessToken) {
        super(accessToken);
        setURIString("catalogs?role=user,owner");
    }

    @Override
    public List<Catalog> doRequest() throws OzException {
        List<Catalog> retVal = new ArrayList<Catalog>();
        JSONObject response = internalDoRequest();
        Object catalogs;
        try {
            catalogs = response.get("catalogs");
        } catch (JSONException e) {
            throw new OzException(OzException.Error.JSONParseError, "fetch catalog failure");
        }
        // A "catalogs" value that is present but not a JSONArray gives back the empty list without
        // an error.
        if (catalogs instanceof JSONArray) {
            int count = ((JSONArray) catalogs).length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject catalogObj = (JSONObject) ((JSONArray) catalogs)
                            .get(i);
                    // A JSONException from the Catalog constructor lands in the catch below, so
                    // one malformed catalog does not fail the whole list.
                    Catalog catalog = new Catalog(catalogObj);
                    Catalog.ShareState state = catalog.getShareState();
                    // Only INVITED catalogs are left out; every other state, including null, is
                    // kept in the reply's order.
                    if (state != Catalog.ShareState.INVITED) {
                        retVal.add(catalog);
                    }
                } catch (JSONException e) {
                    // catalog is just ignored
                    Log.e(TAG, "bad catalog");
                }
            }
        }
        return retVal;
    }
}
