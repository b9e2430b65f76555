/*
 * Checks local sign-in rules that need no server: the password form's validation messages,
 * Utils.getErrorMessage's mapping of server codes to texts, and encrypt/decrypt round trips in
 * CryptoUtil. The form checks drive a real ChangePasswordActivity built by Robolectric and read
 * back its error view after each click.
 */
package com.pelsavio.virdroid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.ui.ChangePasswordActivity;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the sign-in jobs rest on: password checks, error-code texts, the ciphers. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * Fills the three fields, presses change and returns the error text shown. The progress layout
     * staying GONE shows that validation rejected the input before any request began.
     */
    private static String tryChange(ChangePasswordActivity a, String old, String pw, String confirm) {
        ((EditText) a.findViewById(R.id.old_password_edit_text)).setText(old);
        ((EditText) a.findViewById(R.id.new_password_edit_text)).setText(pw);
        ((EditText) a.findViewById(R.id.confirm_new_password_edit_text)).setText(confirm);
        a.findViewById(R.id.change_password_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layout_progress).getVisibility());
        return ((TextView) a.findViewById(R.id.tv_error_message)).getText().toString();
    }

    @Test
    public void newPasswordMustMatchBeLongEnoughAndDiffer() {
        TestKit.resetApp();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("com.pelsavio.virdroid.UserName", "alice")
                .putExtra("com.pelsavio.virdroid.ServerAddress", "127.0.0.1:1");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, in).setup().get();
        Context c = a;
        // Each call breaks exactly one rule. "new-pass" against "new-pasz" fails the match, the
        // three-character "abc" is too short, and reusing the old password is refused.
        assertEquals(c.getString(R.string.new_password_do_not_match), tryChange(a, "old-pass", "new-pass", "new-pasz"));
        assertEquals(c.getString(R.string.at_least_4_chars), tryChange(a, "old-pass", "abc", "abc"));
        assertEquals(c.getString(R.string.use_diff_password), tryChange(a, "old-pass", "old-pass", "old-pass"));
        // None of the rejected attempts opened another screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void serverCodesGetTheirTexts() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.authentication_fail), Utils.getErrorMessage(c, 4000, "unknown user"));
        assertEquals(c.getString(R.string.salt_timeout), Utils.getErrorMessage(c, 4001, "stale"));
        assertEquals(c.getString(R.string.update_pwd_needed), Utils.getErrorMessage(c, 4004, "change"));
        // For 4017 the message "30" fills the retry_later template, giving the same text as
        // formatting it with the number 30.
        assertEquals(String.format(c.getString(R.string.retry_later), 30), Utils.getErrorMessage(c, 4017, "30"));
        // An unknown code falls back to the server's message as written. The one exception is the
        // message below, which is replaced by the network error text.
        assertEquals("server's own words", Utils.getErrorMessage(c, 4999, "server's own words"));
        assertEquals(c.getString(R.string.network_error),
                Utils.getErrorMessage(c, 4999, "Authentication credentials were not provided."));
    }

    @Test
    public void eachCipherDecryptsWhatItEncrypts() {
        for (int mode = 0; mode <= 2; mode++) {
            // All three modes get the same user, password, salt and final argument, so only the
            // mode differs between rounds.
            CryptoUtil cu = CryptoUtil.create(mode, "alice", "alice-pass1", "5a1f0c93d2b7e846", "1700000000");
            String sealed = cu.encrypt("3f2a9c0d5e");
            assertEquals("mode " + mode, "3f2a9c0d5e", cu.decrypt(sealed));
            // Mode 0 may return its input unchanged, but modes 1 and 2 must actually alter the
            // text.
            if (mode != 0) {
                assertNotEquals("mode " + mode, "3f2a9c0d5e", sealed);
            }
        }
        // The password helpers take only the password itself and must round-trip as well.
        assertEquals("alice-pass1", CryptoUtil.decryptPassword(CryptoUtil.encryptPassword("alice-pass1")));
    }
}
