/*
 * Checks that signing in stores the server's product name and the SHA-256 sums of two images in
 * the default shared preferences, and that the login server screen then shows that name, an image
 * above the version text and a bitmap logo in the action bar with its title hidden. It also checks
 * that logo.png and banner.png in the files directory are downloaded again only for the image
 * whose stored sum no longer matches. Both tests drive sign-in and the server screen through
 * TestKit, so they depend on the preferences and files that TestKit leaves behind.
 */
package com.pelsavio.virdroid.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.vmi.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    /**
     * Returns the file's SHA-256 as lower-case hex, two digits per byte. Masking with 255 turns a
     * negative byte such as -1 into 255, so it prints as ff instead of a sign-extended value.
     */
    private static String sha256(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }

    @Test
    public void serverBrandingIsDownloadedAndShownOnTheScreens() throws Exception {
        TestKit.signIn();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("VirDroid Stand-in", prefs.getString("product_name", null));
        // the stored sums (the config's) are those of the files downloaded
        assertEquals(sha256(new File(app.getFilesDir(), "logo.png")), prefs.getString("logo_img_sha256", null));
        assertEquals(sha256(new File(app.getFilesDir(), "banner.png")), prefs.getString("banner_img_sha256", null));

        LoginServerActivity screen = Robolectric.buildActivity(LoginServerActivity.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_description)).getText().toString().contains("VirDroid Stand-in"));
        // Index 1 of getCompoundDrawables is the top drawable, so an image must be set above the
        // version text.
        assertNotNull(((TextView) screen.findViewById(R.id.versionView)).getCompoundDrawables()[1]);
        // The platform action bar is looked up by the framework id action_bar in the android
        // package, by name, because that id is not in the app's R class.
        Toolbar bar = screen.findViewById(screen.getResources().getIdentifier("action_bar", "id", "android"));
        assertTrue(bar.getLogo() instanceof BitmapDrawable);
        // The title display flag must be cleared, so the bar shows the logo and no product name
        // text.
        assertFalse((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
    }

    @Test
    public void imagesAreFetchedAgainOnlyWhenTheirSumChanges() {
        TestKit.resetApp();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File logo = new File(app.getFilesDir(), "logo.png");
        File banner = new File(app.getFilesDir(), "banner.png");
        // The first pass downloads both images. Deleting them straight after means that any file
        // existing later can only come from a new download.
        TestKit.continueOnServerScreen(true);
        assertTrue(logo.delete() && banner.delete());

        TestKit.continueOnServerScreen(true);
        // The sums are unchanged, so nothing is fetched and both files stay deleted.
        assertFalse(logo.exists() || banner.exists());

        // A four-character value can never equal a 64-digit hex sum, so only the logo is stale
        // while the banner's sum still matches.
        prefs.edit().putString("logo_img_sha256", "0123").commit();
        TestKit.continueOnServerScreen(true);
        assertTrue(logo.exists());
        assertFalse(banner.exists());
    }
}
