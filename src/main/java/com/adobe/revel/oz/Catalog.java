/*
 * Turns one catalog entry of a server JSON answer into a fixed id, name and sharing state. A
 * missing id or name throws from getString, and an unrecognised share_state is also reported as a
 * JSONException, so callers handle every malformed entry the same way.
 */
package com.adobe.revel.oz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's catalogs (carousels).
 */
public class Catalog {
    public enum ShareState {
        PRIVATE, SHARED, INVITED
    }

    private final String mId;
    private final String mName;
    private final ShareState mShareState;

    /**
     * @throws JSONException when the object is not a catalog
     */
    public Catalog(final JSONObject catalog) throws JSONException {
        mId = catalog.getString("id");
        mName = catalog.getString("name");
        try {
            // The value is upper-cased before valueOf, so "shared" or "Shared" both give SHARED; a
            // missing key gives PRIVATE.
            mShareState = ShareState.valueOf(catalog.optString("share_state", "private").toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown share_state");
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ShareState getShareState() {
        return mShareState;
    }
}
