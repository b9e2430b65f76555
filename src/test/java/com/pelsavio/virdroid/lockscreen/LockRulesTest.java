/*
 * Checks the rules the lock screens keep: which PINs and passwords are accepted, the salted hash
 * and its check, five tries before a forced sign-out, what back does on the unlock and chooser
 * screens, and how a pattern turns into a digit string. It reuses LockJobsTest's setup and
 * helpers, so each test starts with a new LockManager and drives the real activities. choose opens
 * the password screen at a given quality without asking for the current lock, and typed reads back
 * the error a partial entry produces.
 */
package com.pelsavio.virdroid.lockscreen;

import static com.pelsavio.virdroid.lockscreen.LockJobsTest.app;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.draw;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.givenPin;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.header;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.next;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.settings;
import static com.pelsavio.virdroid.lockscreen.LockJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.vmi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The rules the lock jobs rest on: what a PIN or password may be, the salted hash, five tries, the
 * pattern as a string.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    @Before
    public void freshApp() {
        // Reuses LockJobsTest's setup on a new instance, so both classes reset the app and the
        // LockManager in the same way.
        new LockJobsTest().freshApp();
    }

    static ChooseLockPassword choose(int quality) {
        return Robolectric.buildActivity(ChooseLockPassword.class, new Intent()
                .putExtra("lockscreen.password_type", quality)
                .putExtra("confirm_credentials", false)).setup().get();
    }

    static String typed(Activity a, String text) {
        ((TextView) a.findViewById(R.id.password_entry)).setText(text);
        // Returns null when the entry is accepted, which is shown by the next button being
        // enabled; otherwise it returns the header holding the error.
        return a.findViewById(R.id.next_button).isEnabled() ? null : header(a);
    }

    @Test
    public void pinAndPasswordRules() {
        ChooseLockPassword pin = choose(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        // A PIN is checked for length first and digits second: 3 digits is too short, 17 too long,
        // and 16 digits is accepted.
        assertEquals("PIN must be at least 4 digits", typed(pin, "123"));
        assertEquals("PIN must be fewer than 17 digits", typed(pin, "12345678901234567"));
        assertEquals("PIN must contain only digits 0-9", typed(pin, "12a4"));
        assertNull(typed(pin, "1234567890123456"));

        ChooseLockPassword password = choose(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        // A password made only of digits lacks a letter, and a space counts as an illegal
        // character, while a hyphen is accepted.
        assertEquals("Password must contain at least one letter", typed(password, "12345"));
        assertEquals("Password contains an illegal character", typed(password, "ab c1"));
        type(password, "ab-c1", R.id.next_button);
        type(password, "ab-c2", R.id.next_button);
        // Mismatched entries keep the screen open and store nothing.
        assertEquals("Passwords don't match", header(password));
        assertFalse(password.isFinishing());
        assertFalse(settings().isLockPasswordSet());
    }

    @Test
    public void passcodeChecksAgainstItsHashWithTheSaltItWasMadeWith() {
        LockSettings s = settings();
        String hash = new String(s.hashPassword("2468"));
        String salt = s.getSalt();
        // The stored hash does not contain the plain PIN.
        assertFalse(hash.contains("2468"));
        // After reset the same PIN hashes differently because a new salt is used, so a hash is
        // only useful together with its salt.
        s.reset(); // as on sign-out: the next hash gets a new salt
        assertNotEquals(hash, new String(s.hashPassword("2468")));
        // as the sign-in stores the server's copy
        s.saveLockPassword(hash, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        s.saveLockSalt(salt);
        // Once the old hash and its salt are restored, the right PIN matches and a wrong PIN or
        // any pattern does not.
        assertTrue(s.checkPassword("2468"));
        assertFalse(s.checkPassword("2469"));
        assertFalse(s.checkPattern(Arrays.asList(LockPatternView.Cell.of(0, 0))));
    }

    @Test
    public void fiveWrongEntriesSignOutAndTheNextSignInIsAskedFor() {
        givenPin("2468");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // A saved password and the signed-in flag are stored so the test can show that the forced
        // sign-out clears them.
        prefs.edit().putString("pref_password", "saved").putBoolean("pref_has_signed", true).apply();
        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class).setup().get();
        PasswordUnlockActivity unlock = next(launcher, PasswordUnlockActivity.class);
        // Each wrong PIN lowers the count in the header: 4, 3, 2 and then 1 try left.
        for (int i = 1; i <= 4; i++) {
            type(unlock, "1111", R.id.btn_unlock);
            assertEquals("Wrong entry. " + (5 - i) + " tries left.", header(unlock));
        }
        // The last dialog is saved before the fifth try, so the assert below proves a new dialog
        // appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(unlock, "1111", R.id.btn_unlock);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertEquals("Too many wrong entries. You will be signed out.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the sign-out work the dialog button posted, before the screens are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(unlock.isFinishing());
        assertTrue(launcher.isFinishing());
        // The unlock screen ends as cancelled and sends the user to the account sign-in screen,
        // with the lock and the saved password cleared.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        assertEquals(LoginAccountActivity.class.getName(),
                shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LockManager.getInstance().getHasLock());
        assertFalse(settings().isLockPasswordSet());
        assertFalse(prefs.contains("pref_password"));
    }

    @Test
    public void backFromTheUnlockScreenLocksAgainNextTime() {
        givenPin("2468");
        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class).setup().get();
        // Back clears the lock flag for now, yet a new launcher start still opens the unlock
        // screen, because the PIN is still stored.
        next(launcher, PasswordUnlockActivity.class).onBackPressed();
        assertFalse(LockManager.getInstance().getHasLock());
        next(Robolectric.buildActivity(PagedLauncher.class).setup().get(), PasswordUnlockActivity.class);
    }

    @Test
    public void withoutPasswordLoginNoneIsNotOfferedAndBackSignsOutToTheServerScreen() {
        ChooseLockGeneric first = Robolectric.buildActivity(ChooseLockGeneric.class).setup().get();
        // With no preference set, password login counts as on and None is offered.
        assertTrue(first.findViewById(R.id.chooseNoneButton).isEnabled()); // password login is the default
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_password_login", false).apply();
        // from_launcher makes back on the chooser sign out to the server screen rather than just
        // closing.
        ChooseLockGeneric chooser = Robolectric.buildActivity(ChooseLockGeneric.class,
                new Intent().putExtra("from_launcher", true)).setup().get();
        assertFalse(chooser.findViewById(R.id.chooseNoneButton).isEnabled());
        chooser.onBackPressed();
        assertEquals(LoginServerActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void patternIsKeptAsItsCellDigitsWithSkippedCellsFilledIn() {
        ChooseLockPattern a = Robolectric.buildActivity(ChooseLockPattern.class,
                new Intent().putExtra("confirm_credentials", false)).setup().get();
        // Three cells are too few; the header asks for at least four.
        draw(a, "158");
        assertEquals("Connect at least 4 dots. Try again.", header(a));
        // Each jump passes a cell in between, so the recorded pattern includes the passed cells,
        // giving 1-2-3-6-9-8-7.
        draw(a, "1397"); // 1-3, 3-9 and 9-7 jump over 2, 6 and 8
        a.findViewById(R.id.footerRightButton).performClick();
        // The confirming draw names every cell, so it matches the first pattern with its passed
        // cells filled in.
        draw(a, "1236987");
        a.findViewById(R.id.footerRightButton).performClick();
        assertEquals("1236987", shadowOf(a).getResultIntent().getStringExtra("password"));
        // The same seven cells given as row and column pairs turn into the same digit string.
        assertEquals("1236987", LockSettings.patternToString(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2),
                LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1), LockPatternView.Cell.of(2, 0))));
    }
}
