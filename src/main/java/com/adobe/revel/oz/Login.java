/*
 * Runs the sign-in web flow: a WebView shows the IMS authorize page, and when a page navigates to
 * the server's redirect URL the authorization code is taken from it and handled on a single
 * background thread. That thread sets up the account's next step, which is creating a first
 * catalog, loading the default catalog or opening AccountIssues. It reports back by posting
 * messages to mHandler, whose callback runs on the UI thread to set the activity result, load a
 * URL or show the error dialog. mErrorString is shared between the two threads and is set before
 * SHOW_ERROR_DIALOG_MSG is sent. In onCreate the WebViewClient and content view are installed
 * before the start URL is requested, so the redirect is intercepted from the first page on.
 */
package com.adobe.revel.oz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.revel.importer.R;
import com.adobe.revel.importer.WichiCamApp;
import com.adobe.revel.importer.util.CaptureDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Web viewer to log in user
 */
public class Login extends Activity {

    private final static String TAG = "Login";

    public final static String REQUIRE_LOGIN = "Login";

    /**
     * Marks where the authorization code begins in the redirect URL; checkAccount takes everything
     * after it.
     */
    private final static String CODESTR = "code=";

    /**
     * Dialog id for the server picker built in onCreateDialog.
     */
    private final static int MENU_ID_SERVER = 732;

    private static final int LOAD_WEB_VIEW_MSG = 2;

    private static final int RETURN_RESULT_MSG = 1;

    private static final int SHOW_ERROR_DIALOG_MSG = 3;

    /**
     * Dialog id for the error dialog that cancels and closes the activity.
     */
    private static final int PS_REAL_BAD_ERROR_DIALOG = 733;

    private Handler mHandler;

    private View mProgress;

    private WebView mWebView;

    /**
     * Text for the error dialog, written on the background thread just before
     * SHOW_ERROR_DIALOG_MSG is posted.
     */
    private String mErrorString;

    // Handle message on the UI thread
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // RETURN_RESULT_MSG carries the result code in arg1 and a finish flag in arg2, where
            // non-zero closes the activity; LOAD_WEB_VIEW_MSG carries the URL in obj.
            switch (msg.what) {
            case RETURN_RESULT_MSG:
                Login.this.setResult(msg.arg1);
                if (msg.arg2 != 0) {
                    Log.d(TAG, "finishing login activity");
                    Login.this.finish();
                }
                break;
            case LOAD_WEB_VIEW_MSG:
                // The null check drops a URL that arrives after onDestroy has cleared mWebView.
                if (mWebView != null) {
                    mWebView.loadUrl((String) msg.obj);
                }
                break;
            case SHOW_ERROR_DIALOG_MSG:
                showDialog(PS_REAL_BAD_ERROR_DIALOG);
                break;
            }
            return true;
        }
    };

    /**
     * One worker thread, so the network steps (building the start URL, checking the account) run
     * in submission order and off the UI thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created here on the main thread, so the callback runs on the UI thread even when
        // messages come from mExecutor.
        mHandler = new Handler(mHandlerCallback);

        mWebView = new WebView(this);

        // Ensure keyboard input is usable
        mWebView.requestFocus(View.FOCUS_DOWN);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);

        // Put the progress spinner on top
        LayoutInflater inflate = LayoutInflater.from(getBaseContext());
        if (inflate != null) {
            // Inflating with mWebView as root attaches the spinner to the WebView and returns the
            // WebView, so findViewById searches inside it.
            mProgress = inflate.inflate(R.layout.progress_spinner, mWebView).findViewById(
                    R.id.progress_spinner);
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }

        // Must come before setContentURL so the client that intercepts the redirect is in place
        // before any page loads.
        createWebContent();

        // This is a fresh login so set the URL
        if (savedInstanceState == null) {
            // On a restore the URL is not set again; onRestoreInstanceState brings back the
            // WebView's saved state instead.
            setContentURL();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attached only while resumed and removed again in onPause.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // Give the touched view focus so the onscreen keyboard can appear
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.setOnTouchListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (mWebView != null) {
            mWebView.restoreState(savedState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference turns a late LOAD_WEB_VIEW_MSG into a no-op; shutdown refuses new
        // tasks but lets a queued one finish.
        mWebView = null;
        mExecutor.shutdown();
    }

    private void createWebContent() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // show the progress spinner while loading the page
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL; false lets it load the
                // URL.
                boolean retVal = false;

                // See if this is a redirect URL
                if (url.startsWith(Oz.getInstance().getOzServer().getRedirect())) {
                    // show the spinner so the user knows something is still happening
                    if (mProgress != null) {
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    // Leave the UI thread
                    if (!mExecutor.isShutdown()) {
                        // Check whether the user has an account
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // A failure here ends in the error dialog: NoNetworkError gets the
                                // network message and any other error gets the generic one.
                                try {
                                    checkAccount(url);
                                } catch (OzException e) {
                                    e.printStackTrace();
                                    if (e.mError == OzException.Error.NoNetworkError) {
                                        mErrorString = getString(R.string.error_network_friendly);
                                    } else {
                                        mErrorString = getString(R.string.error_unknown);
                                    }
                                    mHandler.sendEmptyMessage(SHOW_ERROR_DIALOG_MSG);
                                }
                            }
                        });
                        // True only when the check was queued; once the executor is shut down the
                        // WebView loads the redirect URL itself.
                        retVal = true;
                    }
                } else {
                    // See if this URL comes from the server we prompted to
                    // If it does, continue with the sign in. If it doesn't
                    // let the default browser handle it.
                    try {
                        // A URL whose text contains the IMS host anywhere stays in the WebView;
                        // any other link opens as an ACTION_VIEW intent and is not loaded here.
                        Uri uri = Uri.parse(Oz.getInstance().getOzServer().getImsServerUrl());
                        if (url.contains(uri.getHost())) {
                            // show the spinner so the user knows something is still happening
                            if (mProgress != null) {
                                mProgress.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Overriding this behavior by opening it as an intent.
                            Uri toLaunchUri = Uri.parse(url);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, toLaunchUri);
                            startActivity(launchBrowser);
                            retVal = true;
                        }
                    } catch (OzException e) {
                        // If the IMS URL can't be read, retVal stays false and the WebView loads
                        // the URL.
                        e.printStackTrace();
                    }
                }
                return retVal;
            }
        });

        setContentView(mWebView);
    }

    /**
     * Runs on mExecutor. It takes everything after the first "code=" as the authorization, so
     * ".../cb?code=abc" gives "abc", and stores the resulting access in Oz. An account with status
     * CREATED gets a default catalog named from its first name; a valid account loads the default
     * catalog; any other status opens AccountIssues with RESULT_CANCELED; with no account
     * RESULT_OK is still returned. Only a failed catalog creation keeps the activity open, leaving
     * the error dialog to close it.
     */
    private void checkAccount(String url) throws OzException {
        int idx = url.indexOf(CODESTR) + CODESTR.length();
        String sub = url.substring(idx);
        Access access = Access.fromAuthorization(sub);

        Oz oz = Oz.getInstance();
        oz.setOzAccess(access);

        int result = RESULT_OK;
        boolean finish = true;
        Account acct = oz.getAccount();

        if (acct != null) {
            if (acct.getStatus() == Account.Status.CREATED) {
                // Create a catalog.
                String name = getResources().getString(R.string.default_carousel_name);
                // The resource string is a format pattern filled in with the account's first name.
                name = String.format(name, acct.getFirstName());
                CreateCatalogRequest ccr = new CreateCatalogRequest(
                        access.getAccessToken(), name);
                if (!ccr.doRequest()) {
                    mErrorString = getString(R.string.error_unknown_unrecoverable);
                    // The dialog has to be shown on the UI thread
                    mHandler.sendEmptyMessage(SHOW_ERROR_DIALOG_MSG);
                    // The activity stays open with RESULT_OK set; the error dialog's OK button
                    // then replaces the result with RESULT_CANCELED and finishes.
                    finish = false;
                    Log.e(TAG, "Create catalog failed");
                } else {
                    // Refresh the account
                    oz.getAccount(true);

                    // Now reach out for the default catalog to make sure it is created and ready
                    oz.getDefaultCatalog();
                    WichiCamApp app = (WichiCamApp) getApplication();
                    app.startMediaObserverService();
                }
            } else if (acct.isAccountValid()) {
                // Now reach out for the default catalog to make sure it is created and ready
                oz.getDefaultCatalog();
                WichiCamApp app = (WichiCamApp) getApplication();
                app.startMediaObserverService();
            } else {
                startAccountIssues(acct);
                finish = true;
                result = RESULT_CANCELED;
            }
        }
        // The finish flag travels in arg2 as 1 or 0 for the handler to read.
        Message msg = mHandler.obtainMessage(RETURN_RESULT_MSG, result, finish ? 1 : 0);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's page history before leaving the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens AccountIssues, passing the account's status under the "AccountStatus" extra.
     */
    private void startAccountIssues(Account account) {
        Intent intent = new Intent();
        intent.setClass(this, AccountIssues.class);
        intent.putExtra("AccountStatus", account.getStatus());
        startActivity(intent);
    }

    /**
     * Builds the authorize URL on mExecutor from the IMS server URL, the server's client id and
     * its redirect URI, then posts it to be loaded on the UI thread.
     */
    private void setContentURL() {
        final Oz oz = Oz.getInstance();
        final Oz.Server server = oz.getOzServer();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    if (oz.getImsServerUrl().length() > 0) {
                        url = oz.getImsServerUrl() +
                                "/ims/authorize?client_id=" + server.getClientId() +
                                "&scope=openid,AdobeID&redirect_uri=" + server.getRedirect();

                    }
                } catch (OzException e) {
                    e.printStackTrace();
                    url = null;
                } finally {
                    // Reached when the IMS URL is empty or reading it threw, so the WebView always
                    // gets a page to load.
                    if (url == null) { // fall back to the local asset page
                        url = "file:///android_asset/nodomain.html";
                    }
                    Message msg = mHandler.obtainMessage(LOAD_WEB_VIEW_MSG, url);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case MENU_ID_SERVER:
                // Lists the servers with the current one checked by its ordinal; a choice picks
                // the server at the same index of Oz.Server.values(), logs out and reloads the
                // sign-in page.
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.effects)
                    .setSingleChoiceItems(Oz.Server.toStringArray(), Oz.getInstance().getOzServer().ordinal(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Oz.getInstance().setOzServerAndLogout(Oz.Server.values()[whichButton]);
                            } catch (OzException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            setContentURL();
                        }
                    })
                    .create();
                break;
            case PS_REAL_BAD_ERROR_DIALOG:
                // Activity-managed dialogs are built once per id and then reused, so this dialog
                // shows mErrorString as it was when the dialog was first built.
                CaptureDialog.Builder dialogBuilder = new CaptureDialog.Builder(this);
                dialogBuilder.setMessage(mErrorString);
                dialogBuilder.setPositiveButton(R.string.ok,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Login.this.setResult(RESULT_CANCELED);
                        Login.this.finish();
                    }
                });
                result = dialogBuilder.create();
                break;
        }
        return result;
    }
}
