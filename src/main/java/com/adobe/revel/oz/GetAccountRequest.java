package com.adobe.revel.oz;

import org.json.JSONObject;

/**
 * Fetches a single account, either by id or through the all-zero account id
 * that the server resolves for the given access token.
 */
public class GetAccountRequest extends BaseGetRequest<Account> {

    private static final String GET_ACCOUNT_URI = "accounts/00000000000000000000000000000000";

    public GetAccountRequest(final String accessToken, final String accountId) {
        super(accessToken);
        // The id is concatenated as is, so it must already be a valid path segment; a null id
        // gives "accounts/null".
        setURIString("accounts/" + accountId);
    }

    public GetAccountRequest(final String accessToken) {
        super(accessToken);
        setURIString(GET_ACCOUNT_URI);
    }

    @Override
    public Account doRequest() throws OzException {
        // Any failure inside internalDoRequest propagates before an Account is built.
        JSONObject response = internalDoRequest();
        Account account = new Account(response);
        return account;
    }
}
