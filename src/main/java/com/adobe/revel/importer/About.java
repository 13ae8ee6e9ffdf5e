/*
 * Shows an about screen without a title bar and fills its text view with HTML built from string
 * resources. When the package info for this app can be read, the text starts with the version
 * name, a dot and BuildNumber.number. Otherwise it starts with a plain prefix instead. Links in
 * the resulting text are made tappable.
 */
package com.adobe.revel.importer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.adobe.revel.importer.util.BuildNumber;

/**
 * This class renders a screen to the user describing the importer.
 */
public class About extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.about);

    TextView message = (TextView) findViewById(R.id.aboutContent);

    PackageInfo pi = null;
    try {
      // A lookup failure is swallowed and leaves pi null, which selects the shorter text without a
      // version.
      pi = getPackageManager().getPackageInfo("com.adobe.revel.importer", 0);
    } catch (PackageManager.NameNotFoundException nope) {}

    StringBuffer contentSB = new StringBuffer();
    if (pi != null) {
      // Version name followed by a fixed build number.
      contentSB
        .append(getString(R.string.about_version_prefix))
        .append(pi.versionName)
        .append(".")
        .append(BuildNumber.number)
        .append(getString(R.string.about_credits))
        .append(getString(R.string.about_content));
    } else {
      contentSB
        .append(getString(R.string.about_prefix))
        .append(getString(R.string.about_credits))
        .append(getString(R.string.about_content));
    }
    message.setText(Html.fromHtml(contentSB.toString()));
    // Html.fromHtml alone only styles anchors, and this movement method is what makes them respond
    // to taps.
    message.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
