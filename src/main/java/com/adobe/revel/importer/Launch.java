/*
 * Entry screen for the importer. When Oz reports a logged-in user it opens PhotoGrid and closes
 * itself at once. Otherwise it waits for the sign-in button, which starts Login for a result, or
 * the learn-more button, which opens a web page. Only a RESULT_OK from Login moves on to the grid;
 * any other result leaves this screen showing.
 */
package com.adobe.revel.importer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.adobe.revel.oz.Login;
import com.adobe.revel.oz.Oz;

public class Launch extends Activity {
  private static final String TAG = "Launch";

  /**
   * Tags the Login launch so onActivityResult can tell its result apart from others.
   */
  private static final int LOGIN_REQUEST = 493;

  private static final Uri sLearnMoreUri =
    Uri.parse("http://www.adobe.com/go/carousel_learnmore");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.launch);

    if (Oz.getInstance().isLoggedIn()) {
      startPhotoGrid();
      // Finishing removes this screen from the back stack, so pressing back in the grid does not
      // return to it.
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case LOGIN_REQUEST:
        if (resultCode == RESULT_OK) {
          startPhotoGrid();
          finish();
        }
        break;
      default:
    }
  }

  public void onSignInButton(View v) {
    Intent intent = new Intent();
    intent.setClass(this, Login.class);
    startActivityForResult(intent, LOGIN_REQUEST);
  }

  public void onLearnMoreButton(View v) {
    // An ACTION_VIEW intent with an http URI hands the page to whichever installed app handles web
    // links.
    Intent intent = new Intent(Intent.ACTION_VIEW, sLearnMoreUri);
    startActivity(intent);
  }

  private void startPhotoGrid() {
    Intent intent = new Intent();
    intent.setClass(this, PhotoGrid.class);
    startActivity(intent);
  }

  private String boolString(boolean b) {
    return b ? "true" : "false";
  }

}
