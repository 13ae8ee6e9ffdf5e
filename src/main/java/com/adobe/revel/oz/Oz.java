/*
 * Holds the process-wide session with the Oz service: the chosen server, the IMS access, the
 * account and the catalog list. The constructor restores access and account from the default
 * preferences. The account and catalogs are fetched lazily on first use and cached in volatile
 * fields. setOzAccess and logOut clear those caches and notify every LogInListener.
 * getCachedCatalogs feeds getDefaultCatalog and getAutoImportCatalog, whose chosen id is stored
 * under its own key and outlives sign-out. The fetching methods block on the network, so
 * getAutoImportCatalogAsync and CatalogChooser call them on their own threads.
 */
package com.adobe.revel.oz;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the Oz photo service: which server, the IMS tokens, the account and the
 * user's catalogs. The tokens, the account and the auto-import catalog are kept in the app's
 * default preferences, so a session lasts over a restart of the app.
 */
public class Oz {
    private static final String TAG = "Oz";

    private static final String ACCESS_KEY = "oz_access";
    private static final String ACCOUNT_KEY = "oz_account";
    private static final String AUTO_IMPORT_CATALOG_KEY = "auto_import_catalog";

    /**
     * The Oz servers the app can use. The IMS server of each is found from its 401 challenge.
     */
    public enum Server {
        PRODUCTION("https://YOUR_OZ_SERVER/", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "https://YOUR_REDIRECT_URI"),
        LOCALHOST("http://localhost:18765/", "importer", "importer-secret", "http://localhost:18765/signed-in");

        private final String mOzServerUrl;
        private final String mClientId;
        private final String mSecret;
        private final String mRedirect;
        /**
         * Filled lazily by getImsServerUrl and then kept for the life of the process, once per
         * enum constant.
         */
        private String mImsServerUrl;

        private Server(String ozServerUrl, String clientId, String secret, String redirect) {
            mOzServerUrl = ozServerUrl;
            mClientId = clientId;
            mSecret = secret;
            mRedirect = redirect;
        }

        public String getClientId() {
            return mClientId;
        }

        public String getSecret() {
            return mSecret;
        }

        public String getRedirect() {
            return mRedirect;
        }

        /**
         * Asked of the server once, then kept. Empty when the server names none.
         */
        public synchronized String getImsServerUrl() throws OzException {
            // An empty answer is stored but counts as unknown, so the next call asks the server
            // again.
            if (mImsServerUrl == null || mImsServerUrl.length() == 0) {
                mImsServerUrl = new GetIMSServerRequest().doRequest();
            }
            return mImsServerUrl;
        }

        public static String[] toStringArray() {
            Server[] servers = values();
            // Names in declaration order, so index i matches values()[i] and valueOf turns a name
            // back into its constant.
            String[] names = new String[servers.length];
            for (int i = 0; i < servers.length; i++) {
                names[i] = servers[i].name();
            }
            return names;
        }
    }

    public interface LogInListener {
        public void onLoginChanged(boolean loggedIn);
    }

    public interface CatalogCallback {
        /**
         * @param catalog null when it could not be had
         */
        public void onCatalog(Catalog catalog);
    }

    private static Oz sInstance;

    private final WichiCamApp mApp;
    private final SharedPreferences mPrefs;
    /**
     * A CopyOnWriteArraySet lets listeners be added or removed while a notification loop is
     * iterating, and it ignores duplicate listeners.
     */
    private final Set<LogInListener> mListeners = new CopyOnWriteArraySet<LogInListener>();
    /**
     * Not stored in preferences, so every new instance starts on PRODUCTION.
     */
    private Server mServer = Server.PRODUCTION;
    /**
     * These are volatile because worker threads read and replace them without locking; methods
     * copy them into locals first, so each call works with one value.
     */
    private volatile Access mAccess;
    private volatile Account mAccount;
    private volatile List<Catalog> mCatalogs;
    private volatile ListCatalogsRequest mCatalogsRequest;

    /**
     * One Oz for each application instance, that is for each process.
     */
    public static synchronized Oz getInstance() {
        // Rebuilt whenever WichiCamApp.getInstance() returns a different object from the one it
        // was built with, so the preferences and the cached session always belong to the current
        // application object.
        if (sInstance == null || sInstance.mApp != WichiCamApp.getInstance()) {
            sInstance = new Oz(WichiCamApp.getInstance());
        }
        return sInstance;
    }

    private Oz(WichiCamApp app) {
        mApp = app;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A bad stored value is logged and skipped. If the access parses but the account does not,
        // the access stays and the account is fetched again on demand.
        try {
            String access = mPrefs.getString(ACCESS_KEY, null);
            if (access != null) {
                mAccess = new Access(new JSONObject(access));
            }
            String account = mPrefs.getString(ACCOUNT_KEY, null);
            if (account != null) {
                mAccount = new Account(new JSONObject(account));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad stored session");
        }
    }

    public Server getOzServer() {
        return mServer;
    }

    public void setOzServer(Server server) {
        mServer = server;
    }

    /**
     * Ends the session on the current server, then switches to the given one and finds its IMS
     * server.
     */
    public void setOzServerAndLogout(Server server) throws OzException {
        // Runs before the switch, while the old server is still current. The IMS lookup that
        // follows throws here if the new server cannot be reached.
        logOut(true);
        setOzServer(server);
        server.getImsServerUrl();
    }

    public String getOzServerUrl() {
        return mServer.mOzServerUrl;
    }

    public String getImsServerUrl() throws OzException {
        return mServer.getImsServerUrl();
    }

    /**
     * Starts a session with new tokens; the account and catalogs of any earlier one are dropped.
     */
    public void setOzAccess(Access access) {
        // The new access is in place before the listeners run, so a listener that calls getAccount
        // fetches the new user's account.
        mAccess = access;
        mAccount = null;
        mCatalogs = null;
        // The stored account is removed as well; otherwise the next process start would pair the
        // old user's account with the new tokens.
        mPrefs.edit().remove(ACCOUNT_KEY).commit();
        saveAccess(access);
        for (LogInListener listener : mListeners) {
            listener.onLoginChanged(true);
        }
    }

    void saveAccess(Access access) {
        try {
            // commit writes synchronously. If serialisation fails, it is only logged and the
            // previously stored access is kept.
            mPrefs.edit().putString(ACCESS_KEY, access.toJSON().toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "could not store the session");
        }
    }

    public Access getAccess() {
        return mAccess;
    }

    public boolean isLoggedIn() {
        return mAccess != null;
    }

    public Account getAccount() {
        return getAccount(false);
    }

    /**
     * @param refetch ask the server again even when the account is known
     * @return the account, or null when signed out or when it could not be fetched
     */
    public Account getAccount(boolean refetch) {
        Access access = mAccess;
        // Fetches only when signed in and either nothing is cached or refetch is set. When signed
        // out, it returns mAccount, which logOut has set to null.
        if (access != null && (mAccount == null || refetch)) {
            try {
                // Renewed first, so an expired access token is refreshed before the account
                // request uses it.
                access.renew();
                Account account = new GetAccountRequest(access.getAccessToken()).doRequest();
                mAccount = account;
                mPrefs.edit().putString(ACCOUNT_KEY, account.toJSON().toString()).commit();
            } catch (OzException e) {
                // On failure, the earlier account (possibly null) is returned unchanged.
                Log.e(TAG, "could not get the account: " + e.getMessage());
            }
        }
        return mAccount;
    }

    /**
     * The user's catalogs, asked of the server the first time in a session.
     */
    public List<Catalog> getCachedCatalogs() throws OzException {
        List<Catalog> catalogs = mCatalogs;
        // Only null triggers a fetch, so an empty list is cached too and the server is asked at
        // most once per session.
        if (catalogs == null) {
            Access access = mAccess;
            if (access == null) {
                // Being signed out is reported as InvalidTicketError, the same kind of error as a
                // refused refresh.
                throw new OzException(OzException.Error.InvalidTicketError, "not signed in");
            }
            access.renew();
            ListCatalogsRequest request = new ListCatalogsRequest(access.getAccessToken());
            // Published so that cancelCatalogsRequest on another thread can abort it. The finally
            // clears it even when the request fails or is aborted, and nothing is cached in that
            // case.
            mCatalogsRequest = request;
            try {
                catalogs = request.doRequest();
            } finally {
                mCatalogsRequest = null;
            }
            mCatalogs = catalogs;
        }
        return catalogs;
    }

    public void cancelCatalogsRequest() {
        ListCatalogsRequest request = mCatalogsRequest;
        if (request != null) {
            request.cancelRequest();
        }
    }

    /**
     * The first of the user's catalogs.
     */
    public Catalog getDefaultCatalog() throws OzException {
        List<Catalog> catalogs = getCachedCatalogs();
        // Throws rather than returning null when the account has no catalogs.
        if (catalogs.isEmpty()) {
            throw new OzException(OzException.Error.CarouselNotFoundError, "no catalog");
        }
        return catalogs.get(0);
    }

    /**
     * The catalog that uploads go to: the one set, or the default catalog when none is set or the
     * one set is gone.
     */
    public Catalog getAutoImportCatalog() throws OzException {
        String id = mPrefs.getString(AUTO_IMPORT_CATALOG_KEY, null);
        // A null id (none set) or the id of a catalog that is gone matches nothing, so the loop
        // ends and the default is used.
        for (Catalog catalog : getCachedCatalogs()) {
            if (catalog.getId().equals(id)) {
                return catalog;
            }
        }
        return getDefaultCatalog();
    }

    public void getAutoImportCatalogAsync(final CatalogCallback callback) {
        // The callback runs on this new thread, not the UI thread, and receives null after any
        // OzException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Catalog catalog = null;
                try {
                    catalog = getAutoImportCatalog();
                } catch (OzException e) {
                    Log.e(TAG, "could not get the auto import catalog: " + e.getMessage());
                }
                callback.onCatalog(catalog);
            }
        }, "AutoImportCatalogThread").start();
    }

    /**
     * @param catalog null clears the setting
     */
    public void setAutoImportCatalog(Catalog catalog) {
        if (catalog == null) {
            mPrefs.edit().remove(AUTO_IMPORT_CATALOG_KEY).commit();
        } else {
            mPrefs.edit().putString(AUTO_IMPORT_CATALOG_KEY, catalog.getId()).commit();
        }
    }

    /**
     * @param imsLogout also end the session on the IMS server
     */
    public void logOut(boolean imsLogout) {
        Access access = mAccess;
        // The IMS call is best effort: a failure is logged and the local sign-out still finishes.
        if (imsLogout && access != null) {
            try {
                new IMSLogoutRequest(access.getAccessToken()).doRequest();
            } catch (OzException e) {
                Log.e(TAG, "IMS logout failed: " + e.getMessage());
            }
        }
        mAccess = null;
        mAccount = null;
        mCatalogs = null;
        // Only the session keys are removed; the auto-import catalog setting stays.
        mPrefs.edit().remove(ACCESS_KEY).remove(ACCOUNT_KEY).commit();
        for (LogInListener listener : mListeners) {
            listener.onLoginChanged(false);
        }
    }

    public void addLoginListener(LogInListener listener) {
        mListeners.add(listener);
    }

    public void removeLoginListener(LogInListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A new id for an asset, a revision or a rendition: 32 hex digits.
     */
    public String ozUUID() {
        // A UUID string is 36 characters; removing its four hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True when the Oz server answers.
     */
    public boolean isNetworkReachable() {
        try {
            // Any OzException, whatever its cause, counts as unreachable.
            new GetOzVersionRequest().doRequest();
            return true;
        } catch (OzException e) {
            return false;
        }
    }
}
