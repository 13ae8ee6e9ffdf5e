/*
 * Walks the sign-in flow from Launch through the Login web view to its result. It covers a valid
 * account, a newly created one, an expired trial, a server outage and the learn-more button.
 * signInAs waits for the authorize page, gets the redirect for an account from authorize, and
 * passes it to the web view client as if the page had navigated there. After that, Login either
 * finishes or shows a dialog. Account kinds are OzStandIn constants. The server's own records,
 * read through Http.OZ and Http.IMS, show what the sign-in created or ended.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.adobe.revel.importer.service.MediaObserverService;
import com.adobe.revel.oz.Account;
import com.adobe.revel.oz.AccountIssues;
import com.adobe.revel.oz.Login;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.OzStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {

    /** Opens Login, lets its page load and follows the IMS redirect for that account. */
    private Login signInAs(String email) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView web = (WebView) shadowOf(login).getContentView();
        // The page loads asynchronously, so the test polls until the web view has recorded a URL.
        waitFor("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The first page must be the local server's authorize request for the importer client.
        assertTrue(url, url.startsWith("http://localhost:18766/ims/authorize?client_id=importer"));
        String redirect = authorize(url, email);
        // A true result means Login took over the redirect itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // Success finishes the activity and failures show a dialog. Either one ends the wait, so
        // callers check the result code.
        waitFor("the login to end", () -> login.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return login;
    }

    @Test
    public void aValidAccountSignsInFromLaunchAndGoesToThePhotoGrid() throws Exception {
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        launch.findViewById(R.id.signInButton).performClick();
        // The sign-in button starts Login for a result, so Login's result later goes back to
        // Launch.
        Intent forLogin = shadowOf(launch).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), forLogin.getComponent().getClassName());

        Login login = signInAs(OzStandIn.VALID);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(OzStandIn.VALID, Oz.getInstance().getAccount().getEmail());
        // A successful sign-in starts the media observer service.
        assertEquals(MediaObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Handing the OK result back to Launch is what makes it go on to PhotoGrid.
        shadowOf(launch).receiveResult(forLogin, Activity.RESULT_OK, null);
        assertEquals(PhotoGrid.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewAccountGetsItsFirstCarouselNamedAfterTheUser() throws Exception {
        // The CREATED account starts with no catalogs on the server.
        Login login = signInAs(OzStandIn.CREATED);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        List<String> names = new ArrayList<>();
        for (OzStandIn.Catalog catalog : Http.OZ.catalogsOf(OzStandIn.CREATED)) {
            names.add(catalog.name);
        }
        // Sign-in created exactly one catalog for it, named from the user's name.
        assertEquals(List.of("Casey's Carousel"), names);
        assertEquals(Account.Status.TRIAL, Oz.getInstance().getAccount().getStatus());
        // That new catalog also becomes the account's default catalog, and the account is on a
        // trial.
        assertEquals("Casey's Carousel", Oz.getInstance().getDefaultCatalog().getName());
    }

    @Test
    public void anExpiredTrialShowsAccountIssuesAndCancelsTheLogin() throws Exception {
        Login login = signInAs(OzStandIn.EXPIRED);
        // An expired trial cancels Login instead of finishing it with OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        Intent issues = shadowOf(login).getNextStartedActivity();
        assertEquals(AccountIssues.class.getName(), issues.getComponent().getClassName());
        // The status travels to AccountIssues as a serializable extra under "AccountStatus".
        assertEquals(Account.Status.TRIAL_EXPIRED, issues.getSerializableExtra("AccountStatus"));

        // The screen is built from the same intent, so it shows the status that Login passed to
        // it.
        AccountIssues screen = Robolectric.buildActivity(AccountIssues.class, issues).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_trial_expired),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertFalse(Oz.getInstance().isLoggedIn());
        // Pressing OK opens a browser on the learn-more address from the string resources.
        dialog.findViewById(R.id.okButton).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.go_learn_more), browser.getDataString());
    }

    @Test
    public void whenTheServiceIsDownTheErrorDialogsOkCancelsTheLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView web = (WebView) shadowOf(login).getContentView();
        waitFor("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The redirect is fetched while the server is up. Only the work that follows the redirect
        // meets the stopped server.
        String redirect = authorize(shadowOf(web).getLastLoadedUrl(), OzStandIn.VALID);
        Http.stop();
        try {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        } finally {
            Http.start();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This failure shows the generic unknown-error text, not the network-friendly text the
        // Settings picker shows.
        assertEquals(app.getString(R.string.error_unknown), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        // OK on the error dialog finishes Login as cancelled, with no session left behind.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(Oz.getInstance().isLoggedIn());
    }

    @Test
    public void learnMoreOpensTheBrowser() {
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        launch.findViewById(R.id.learnMoreButton).performClick();
        // The learn-more button sends an ACTION_VIEW intent with a fixed address.
        Intent browser = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.adobe.com/go/carousel_learnmore", browser.getDataString());
    }
}
