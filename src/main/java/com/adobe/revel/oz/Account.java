/*
 * Wraps the account JSON from the Oz server, maps its status text to a Status, and says whether
 * the account can be used.
 */
package com.adobe.revel.oz;

import com.adobe.revel.importer.R;
import com.adobe.revel.importer.WichiCamApp;

import org.json.JSONObject;

/**
 * The Oz account of the signed-in user.
 */
public class Account {
    public enum Status {
        CREATED(R.string.friendly_status_created),
        TRIAL(R.string.friendly_status_trial),
        SUBSCRIBED(R.string.friendly_status_subscribed),
        TRIAL_EXPIRED(R.string.friendly_status_trial_expired),
        SUBSCRIPTION_EXPIRED(R.string.friendly_status_subscription_expired),
        UNKNOWN(R.string.friendly_status_unknown);

        /**
         * String resource id of the text that getFriendlyStatus returns.
         */
        private final int mFriendlyName;

        private Status(final int friendlyName) {
            mFriendlyName = friendlyName;
        }
    }

    private final JSONObject mJSON;
    private final Status mStatus;

    public Account(final JSONObject account) {
        mJSON = account;
        Status status = Status.UNKNOWN;
        // Matching ignores case, so "trial" gives TRIAL. A missing or unknown status leaves
        // UNKNOWN, because optString then returns a string that matches no name.
        for (Status s : Status.values()) {
            if (s.name().equalsIgnoreCase(account.optString("status"))) {
                status = s;
            }
        }
        mStatus = status;
    }

    public String getAccountId() {
        // Returns null when the JSON has no id; getFirstName falls back to an empty string
        // instead.
        return mJSON.optString("id", null);
    }

    public String getEmail() {
        return mJSON.optString("email", null);
    }

    public String getFirstName() {
        return mJSON.optString("first_name", "");
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getFriendlyStatus() {
        return WichiCamApp.getInstance().getString(mStatus.mFriendlyName);
    }

    /**
     * True for a running trial or subscription.
     */
    public boolean isAccountValid() {
        // CREATED, both expired states and UNKNOWN all count as invalid.
        return mStatus == Status.TRIAL || mStatus == Status.SUBSCRIBED;
    }

    JSONObject toJSON() {
        // Returns the stored object itself, the same one the constructor received.
        return mJSON;
    }
}
