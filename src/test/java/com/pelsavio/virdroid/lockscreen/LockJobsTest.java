/*
 * Runs each screen-lock job through the app's own activities: choosing, confirming and unlocking
 * with a password, PIN, pattern or fingerprint, plus syncing the lock to the StubServer and the
 * VM. Before each test freshApp resets the app and replaces the LockManager singleton, and
 * endSession closes the session service. The static helpers are shared with LockRulesTest: next
 * builds the activity another one started, back hands a finished screen's result back, type and
 * draw enter a password or pattern, and serverLock and vmScreenLock read what the server and the
 * VM received. Tests that check syncing sign in first with signInAndConnect, while the unlock
 * tests need only a lock stored on the device.
 */
package com.pelsavio.virdroid.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.vmi.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screen-lock jobs of issue 7, each driven through the app's own screens. Bob is the user whose
 * lock goes to the stand-in server, so other tests signing in as alice get no lock from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * Every sign-in here is as bob, the account whose lock the server keeps.
     */
    static final String USER = "bob";

    /**
     * Read on each call, so the helpers see the application Robolectric created for the current
     * test.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new LockSettings is made on each call, so the checks go through whatever the earlier steps
     * stored for the application.
     */
    static LockSettings settings() {
        return new LockSettings(app());
    }

    /** LockManager is a process singleton; give it this test's application, as the app's onCreate does. */
    @Before
    public void freshApp() {
        // Resets the app before the LockManager is rebuilt, so the new instance is initialised
        // with a fresh application.
        TestKit.resetApp();
        TestKit.uniaService();
        // Clearing the private static instance makes getInstance build a new LockManager, so no
        // lock state carries over from an earlier test.
        ReflectionHelpers.setStaticField(LockManager.class, "instance", null);
        LockManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void endSession() {
        // Closes the session service the test used, so the next test starts without a running
        // session.
        TestKit.uniaService().destroy();
    }

    /** Signs in as bob and runs the session service the sign-in started until it is connected to the VM. */
    static void signInAndConnect() {
        Intent service = TestKit.signIn(USER, "bob-pass1");
        TestKit.uniaService().withIntent(service).startCommand(0, 1);
        // the token check polls on the main looper's clock until the VM has booted
        TestKit.waitFor("the session", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return UniaManager.getInstance(app()).isConnected();
        });
    }

    /** Bob's lock as the stand-in holds it (type and hash), once it has one. */
    static Object[] serverLock() {
        // The server's account data is private, so reflection finds bob's record and reads its
        // lock type and hash fields directly.
        Object data = ReflectionHelpers.getField(TestKit.server(), "data");
        Object account = ReflectionHelpers.callInstanceMethod(data, "find", ClassParameter.from(String.class, USER));
        return new Object[] {ReflectionHelpers.getField(account, "lock_pw_type"),
                ReflectionHelpers.getField(account, "lock_pw_hash")};
    }

    static void waitForServerLock(int type) {
        // Compares with a boxed Integer, so a null type before any sync is a mismatch rather than
        // an error.
        TestKit.waitFor("syncpwd", () -> Integer.valueOf(type).equals(serverLock()[0]));
    }

    /** The screen-lock line the VM received (the settings JSON, its screen_lock part decoded). */
    static String vmScreenLock() throws Exception {
        List<String> lines = TestKit.server().vm().received();
        // Scans from the newest line backwards, so a later screen-lock setting is the one
        // returned; null means none has arrived yet.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.startsWith("SETTING ") && line.contains("screen_lock")) {
                // Skips the eight characters of "SETTING " and turns each backslash-n pair into a
                // real newline before parsing, then decodes the screen_lock value from Base64.
                String b64 = new org.json.JSONObject(line.substring(8).replace("\\n", "\n")).getString("screen_lock");
                return new String(Base64.decode(b64, Base64.DEFAULT));
            }
        }
        return null;
    }

    /** Starts the activity that the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails with the starting activity's name when nothing was started, which is clearer than
        // a null pointer.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        // Builds the new activity from the very intent that was sent, so it sees the same extras
        // it would see on a device.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void back(Activity to, Activity finished) {
        // A result can only be handed back from a screen that has finished; the finished screen's
        // own intent is passed so the receiver can match it.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * Sets the text directly and then clicks the given button, which is what starts the screen's
     * checks.
     */
    static void type(Activity a, String text, int button) {
        ((TextView) a.findViewById(R.id.password_entry)).setText(text);
        a.findViewById(button).performClick();
    }

    static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.headerText)).getText().toString();
    }

    /** Draws the cells (digits 1-9, row by row) on the activity's pattern view. */
    static void draw(Activity a, String cells) {
        LockPatternView v = a.findViewById(R.id.lockPattern);
        // An activity that has not been laid out has zero width; laying the view out at 300 by 300
        // gives each cell 100 pixels, so the touch points land on cells.
        if (v.getWidth() == 0) {
            v.layout(0, 0, 300, 300);
        }
        float w = v.getWidth() / 3f;
        float h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Sends one more event than there are cells: DOWN on the first, MOVE on each of the rest,
        // and UP repeated on the last cell. For "1478" this is DOWN at (50,50), MOVEs at (50,150),
        // (50,250) and (150,250), then UP at (150,250).
        for (int i = 0; i <= cells.length(); i++) {
            // Digit 1 maps to index 0; the column is index % 3 and the row is index / 3, so 8
            // gives index 7, column 1, row 2. The Math.min keeps the final UP on the last cell.
            int c = cells.charAt(Math.min(i, cells.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each event is one millisecond after the previous one, so the view sees them in time
            // order.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Sets a PIN the way the PIN screen stores it. */
    static void givenPin(String pin) {
        LockSettings s = settings();
        // Stores the hash as the PIN screen would, with numeric quality, so the unlock screens
        // treat it as a PIN.
        s.saveLockPassword(new String(s.hashPassword(pin)), DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        s.setPasswordLevel(2);
    }

    @Test
    public void job1_menuOpensTheChooserWhichConfirmsTheCurrentLockAndOffersWhatTheServerAllows() {
        signInAndConnect();
        LockSettings s = settings();
        // Bob's current lock is an alphabetic password at level 3, while the server config set on
        // the next line requires level 2.
        s.saveLockPassword(new String(s.hashPassword("open4me")), DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        s.setPasswordLevel(3);
        SafeMobileApplication.config.setPasswordLevel(2); // the server asks for a PIN or better
        // The manual_login extra opens the launcher without a lock check, so the menu can be
        // reached directly.
        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class,
                new Intent().putExtra("manual_login", true)).setup().get();
        assertEquals("Password", ((TextView) launcher.findViewById(R.id.lock_selection)).getText().toString());
        launcher.findViewById(R.id.rl_screenlock).performClick();
        ChooseLockGeneric chooser = next(launcher, ChooseLockGeneric.class);

        // Opening the chooser asks for the current lock before anything else; a wrong password
        // leaves the confirm screen open with the error in its header.
        ConfirmLockPassword confirm = next(chooser, ConfirmLockPassword.class);
        type(confirm, "open4you", R.id.next_button);
        assertEquals("Wrong password", header(confirm));
        type(confirm, "open4me", R.id.next_button);
        // The confirm screen's result goes back to the chooser, which then enables the options the
        // server level allows.
        back(chooser, confirm);

        // None and pattern are below the required level and stay disabled, while PIN, which meets
        // it, is enabled.
        assertFalse(chooser.findViewById(R.id.chooseNoneButton).isEnabled());
        assertFalse(chooser.findViewById(R.id.choosePatternButton).isEnabled());
        assertTrue(chooser.findViewById(R.id.choosePinButton).isEnabled());
        chooser.findViewById(R.id.choosePasswordButton).performClick();
        Intent i = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ChooseLockPassword.class.getName(), i.getComponent().getClassName());
        // Choosing password passes the alphabetic quality on to ChooseLockPassword through the
        // intent.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, i.getIntExtra("lockscreen.password_type", 0));
    }

    @Test
    public void job2_passwordIsEnteredTwiceSavedReportedAndSyncedToTheVm() throws Exception {
        signInAndConnect();
        // Passing confirm_credentials as false skips asking for the current lock, so the screen
        // starts directly at entry.
        ChooseLockPassword a = Robolectric.buildActivity(ChooseLockPassword.class, new Intent()
                .putExtra("lockscreen.password_type", DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)
                .putExtra("confirm_credentials", false)).setup().get();
        // The first entry changes the header to a confirmation prompt; the second, matching entry
        // saves the password.
        type(a, "open4me", R.id.next_button);
        assertEquals("Confirm your password", header(a));
        type(a, "open4me", R.id.next_button);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(settings().checkPassword("open4me"));
        waitForServerLock(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        // The VM copy arrives as a separate setting line, and the decoded value is expected to
        // contain the password.
        TestKit.waitFor("the VM's lock", () -> {
            try {
                String s = vmScreenLock();
                return s != null && s.contains("open4me");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the salted hash goes to the server with its salt, so the next sign-in can check the password
        LockSettings s = settings();
        // The server keeps the hash and salt joined by a semicolon, made with the same salt the
        // device used.
        assertEquals(new String(s.hashPassword("open4me")) + ";" + s.getSalt(), serverLock()[1]);
    }

    @Test
    public void job3_patternIsDrawnTwiceSavedAndReported() throws Exception {
        signInAndConnect();
        ChooseLockPattern a = Robolectric.buildActivity(ChooseLockPattern.class,
                new Intent().putExtra("confirm_credentials", false)).setup().get();
        // Draws 1-4-7-8 and moves on with the footer button, then draws it again to confirm.
        draw(a, "1478");
        a.findViewById(R.id.footerRightButton).performClick();
        draw(a, "1478");
        a.findViewById(R.id.footerRightButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1478", shadowOf(a).getResultIntent().getStringExtra("password"));
        assertTrue(settings().isLockPatternEnabled());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, settings().getUnlockType());
        waitForServerLock(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        // Cells (0,0), (1,0), (2,0) and (2,1) are the digits 1, 4, 7 and 8 drawn above; their
        // hash, Base64 without line wrapping, must equal what the server stored.
        assertEquals(Base64.encodeToString(LockSettings.patternToHash(
                java.util.Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 0),
                        LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1))), Base64.NO_WRAP),
                serverLock()[1]);
    }

    @Test
    public void job4_launcherLocksUntilTheRightPatternIsDrawn() {
        // No sign-in is needed: the pattern is stored on the device, and that alone makes the
        // launcher lock.
        ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class,
                new Intent().putExtra("confirm_credentials", false)).setup().get();
        draw(choose, "7415");
        choose.findViewById(R.id.footerRightButton).performClick();
        draw(choose, "7415");
        choose.findViewById(R.id.footerRightButton).performClick();

        // Starting the launcher with a stored pattern opens the pattern unlock screen straight
        // away.
        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class).setup().get();
        PatternUnlockActivity unlock = next(launcher, PatternUnlockActivity.class);
        assertTrue(LockManager.getInstance().getHasLock());
        draw(unlock, "1236");
        // One wrong pattern leaves four of the five tries.
        assertEquals("Wrong entry. 4 tries left.", header(unlock));
        assertFalse(unlock.isFinishing());
        draw(unlock, "7415");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(LockManager.getInstance().getHasLock());
    }

    @Test
    public void job5_enrolledFingerprintUnlocksThePinScreen() {
        givenPin("2468");
        // Fingerprint unlock needs the preference on, hardware reported present and at least one
        // enrolled finger, all set through the fingerprint shadow.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("IsFingerprintAuthEnabled", true).apply();
        FingerprintManager fm = (FingerprintManager) app().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager fp = Shadow.extract(fm);
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);

        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class).setup().get();
        PasswordUnlockActivity unlock = next(launcher, PasswordUnlockActivity.class);
        // The fingerprint prompt is shown through posted work, so the looper runs before the
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment prompt = (DialogFragment) unlock.getFragmentManager().findFragmentByTag("fingerprint_auth");
        assertNotNull(prompt);
        assertTrue(prompt.getDialog().isShowing());
        // A failed scan keeps the unlock screen open; only a successful scan finishes it with
        // RESULT_OK and clears the lock.
        fp.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertFalse(unlock.isFinishing());
        fp.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(LockManager.getInstance().getHasLock());
    }
}
