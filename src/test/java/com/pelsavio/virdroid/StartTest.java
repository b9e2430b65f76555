/*
 * Two Robolectric smoke tests that bring up the launcher activity and the server screen and check
 * what each one first shows. The first also confirms that Robolectric built the app's own
 * SafeMobileApplication, so the launch really goes through it.
 */
package com.pelsavio.virdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.ui.SplashScreenActivity;
import com.pelsavio.vmi.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityComesUpThroughTheApplicationAndShowsTheSignatureDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SafeMobileApplication);
        // setup() runs the activity through create, start and resume, so any dialog it opens on
        // the way is already showing here.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The expected text is read from the string resource, so the check follows wording changes
        // in the resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.credential_not_compliant),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void serverScreenOpensWithItsFieldAndContinueButton() {
        LoginServerActivity activity = Robolectric.buildActivity(LoginServerActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.server_edit_text));
        Button next = activity.findViewById(R.id.continue_button);
        // isShown() is true only if the button and every ancestor are visible and the view is
        // attached to a window.
        assertTrue(next.isShown());
    }
}
