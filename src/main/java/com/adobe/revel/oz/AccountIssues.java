/*
 * Ends the session, then shows a dialog saying the trial or subscription has expired and offering
 * a learn-more page. The activity finishes whichever way the dialog closes.
 */
package com.adobe.revel.oz;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.adobe.revel.importer.R;
import com.adobe.revel.importer.util.CaptureDialog;

/**
 * Tells the user why the account can't be used (the extra "AccountStatus", an Account.Status) and
 * offers to learn more. The session of that account is ended.
 */
public class AccountIssues extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs out first, so the session ends even if the user just leaves the dialog.
        Oz.getInstance().logOut(false);

        Account.Status status = (Account.Status) getIntent().getSerializableExtra("AccountStatus");
        CaptureDialog.Builder builder = new CaptureDialog.Builder(this);
        // Only SUBSCRIPTION_EXPIRED gets its own text; any other status, or a missing extra, shows
        // the trial message.
        builder.setMessage(getString(status == Account.Status.SUBSCRIPTION_EXPIRED
                ? R.string.account_subscription_expired : R.string.account_trial_expired));
        builder.setPositiveButton(R.string.learn_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.go_learn_more))));
                finish();
            }
        });
        builder.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Dialog dialog = builder.create();
        // Back or a dismiss by any other path also finishes, so no empty activity is left behind.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
