/*
 * Checks the About screen and the Settings preference screen. The Settings tests cover the account
 * summary and logout, the auto-upload switch that starts and stops MediaObserverService, and the
 * carousel picker, including its network-error dialog. Items are clicked by position through
 * getPreferenceScreen().onItemClick, so the tests rely on the screen's order: position 1 brings up
 * the logout confirmation, 3 the auto-upload checkbox and 4 the carousel chooser. The tests that
 * stop the Http server restart it in a finally block, so later tests always find it running.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.revel.importer.service.MediaObserverService;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.OzStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /**
     * The summary leaves the default carousel text once the carousels have been fetched. Callers
     * that read that summary or open the picker rely on this wait.
     */
    private Settings openSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        waitFor("the carousel summary", () -> !settings.findPreference("carousel_chooser").getSummary()
                .toString().contains(app.getString(R.string.default_carousel)));
        return settings;
    }

    @Test
    public void aboutShowsTheVersionBuildAndCreditsWithLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView content = (TextView) about.findViewById(R.id.aboutContent);
        // Only the start of the text is checked, so the rest of the version line and the credits
        // may change without failing the test.
        assertTrue(content.getText().toString(), content.getText().toString().startsWith("Version 1.0.824381"));
        // getSpans collects the URLSpan objects across the whole text; the first one must be the
        // first credit's link.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals("http://hc.apache.org/", links[0].getURL());
    }

    @Test
    public void settingsShowTheAccountAndLogOutAfterConfirming() throws Exception {
        signIn(OzStandIn.VALID);
        app.setAutoUpload(true);
        // The token is kept before logout so the server can be asked afterwards whether it still
        // maps to an account.
        String token = Oz.getInstance().getAccess().getAccessToken();
        Settings settings = openSettings();
        Preference account = settings.findPreference("account");
        assertEquals("valid@example.com, Subscribed", account.getSummary());

        // Position 1 on the preference screen opens the logout confirmation dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_logout_confirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout does not finish inside the click, so the test polls until the activity is
        // finishing.
        waitFor("the logout", settings::isFinishing);

        assertFalse(Oz.getInstance().isLoggedIn());
        // A null account for the old token shows that logout also ended the session on the server,
        // not just locally.
        assertNull(Http.IMS.accountOf(token));
        assertFalse(app.getAutoUpload());
        assertEquals(MediaObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Logout also resets the selected album to all photos, as well as clearing the session,
        // turning auto upload off and stopping the observer service.
        assertTrue(app.getSelectedAlbum().isAllPhotos());
    }

    @Test
    public void autoUploadStartsAndStopsTheObserver() throws Exception {
        signIn(OzStandIn.VALID);
        Settings settings = openSettings();
        CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference(app.getString(R.string.settings_auto_upload_key));
        // Each click at position 3 flips both the checkbox and the app's auto-upload setting.
        settings.getPreferenceScreen().onItemClick(null, null, 3, 0);
        assertTrue(auto.isChecked() && app.getAutoUpload());
        // getNextStartedService and getNextStoppedService each take the next recorded intent in
        // order, so one start and then one stop must follow the two clicks.
        assertEquals(MediaObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settings.getPreferenceScreen().onItemClick(null, null, 3, 0);
        assertFalse(app.getAutoUpload());
        assertEquals(MediaObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theCarouselPickerListsTheUsersCarouselsAndStoresThePick() throws Exception {
        signIn(OzStandIn.VALID);
        Settings settings = openSettings();
        Preference chooser = settings.findPreference("carousel_chooser");
        // The summary names the account's default catalog; openSettings has already waited for it
        // to load.
        assertEquals("Uploads go to Val's Carousel", chooser.getSummary());

        settings.getPreferenceScreen().onItemClick(null, null, 4, 0);
        // The picker opens only after the catalogs arrive, so the wait looks for a dialog with the
        // picker's title rather than any dialog.
        waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(app.getString(R.string.catalog_picker_title)));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        assertEquals(List.of("Val's Carousel", "Trips"), names);
        // The current auto-import catalog is listed first and is the one already checked.
        assertEquals(0, list.getCheckedItemPosition());
        // The assertions follow the click with no wait, so the pick is stored and the summary
        // updated within the click.
        shadowOf(picker).clickOnItem(1);

        assertEquals("Trips", Oz.getInstance().getAutoImportCatalog().getName());
        assertEquals("Uploads go to Trips", chooser.getSummary());
    }

    @Test
    public void thePickerShowsTheNetworkErrorWhenTheServiceIsDown() throws Exception {
        signIn(OzStandIn.VALID);
        Http.stop();
        try {
            // openSettings is not used here because its wait needs the carousels to load, and that
            // needs the server that was just stopped.
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            settings.getPreferenceScreen().onItemClick(null, null, 4, 0);
            // The wait looks for a dialog that has a message view, so a dialog without one does
            // not end it.
            waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        } finally {
            // Restarting in finally keeps later tests working even if the wait times out.
            Http.start();
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_network_friendly),
                ((TextView) error.findViewById(R.id.message)).getText().toString());
    }
}
