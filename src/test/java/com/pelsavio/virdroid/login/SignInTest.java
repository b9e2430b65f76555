/*
 * Runs the sign-in flow through the app's real screens against a StubServer. It covers the config
 * fetch and licence on the server screen, and sign-in and launcher start on the account screen. It
 * also covers forced and cancelled password changes, certificate trust, client-version checks and
 * the progress dots' teardown. Screens are built with Robolectric: when one screen starts another,
 * the test takes the started intent, builds the next activity from it and feeds results back with
 * receiveResult. Background work is awaited with waitFor, and every test begins with
 * TestKit.resetApp and uniaService.
 */
package com.pelsavio.virdroid.login;

import static com.pelsavio.virdroid.TestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.db.AccountDatabase;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.ui.ChangePasswordActivity;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.ui.NewEulaActivity;
import com.pelsavio.virdroid.ui.UpdateProductActivity;
import com.pelsavio.virdroid.widget.DotProgressBar;
import com.pelsavio.vmi.android.R;

import com.pelsavio.stubserver.StubServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The sign-in jobs of issue 5, through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        TestKit.resetApp();
        TestKit.uniaService();
    }

    /**
     * Returns null while the error view is hidden, so waitFor can detect the moment a message
     * appears.
     */
    private static String errorText(Activity a) {
        TextView v = a.findViewById(R.id.tv_error_message);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The ServerRecord the app saved for the stand-in (waits for the background write). */
    private static ServerRecord savedRecord() {
        // A one-element array lets the lambda hand out the record it found. The assignment inside
        // the condition keeps the lookup that finally succeeded.
        ServerRecord[] saved = new ServerRecord[1];
        waitFor("the saved server", () -> (saved[0] = TestKit.offMain(() -> AccountDatabase
                .getInstance(RuntimeEnvironment.getApplication()).getAccountDao()
                .getAccountByServerPort("127.0.0.1", TestKit.server().httpsPort()))) != null);
        return saved[0];
    }

    /**
     * Robolectric removes the intent it returns, so each call yields the next start, and null once
     * none is left.
     */
    private static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // job 1: Continue fetches the config; a new server's licence: Close stays, Accept leads on
    @Test
    public void serverScreenFetchesConfigAndAsksForTheLicenceOfANewServer() {
        LoginServerActivity sa = TestKit.continueOnServerScreen(false).get();
        // Once Continue has fetched the config, it is held in a static field on the application.
        assertNotNull(SafeMobileApplication.config);
        Intent eula = nextStarted(sa);
        assertEquals(NewEulaActivity.class.getName(), eula.getComponent().getClassName());

        NewEulaActivity close = Robolectric.buildActivity(NewEulaActivity.class, eula).setup().get();
        // The licence page is loaded over HTTPS from the server address that was entered.
        assertEquals("https://" + TestKit.address() + "/license/eula.html",
                shadowOf((android.webkit.WebView) close.findViewById(R.id.webview)).getLastLoadedUrl());
        close.findViewById(R.id.btn_close).performClick();
        // Close is delivered to the server screen as an activity result. The screen starts nothing
        // and stays open, so the user can still accept.
        shadowOf(sa).receiveResult(eula, shadowOf(close).getResultCode(), null);
        assertNull(nextStarted(sa));
        assertFalse(sa.isFinishing());

        // The same licence intent builds a second instance for the Accept path.
        NewEulaActivity accept = Robolectric.buildActivity(NewEulaActivity.class, eula).setup().get();
        accept.findViewById(R.id.btn_accept).performClick();
        shadowOf(sa).receiveResult(eula, shadowOf(accept).getResultCode(), null);
        assertEquals(LoginAccountActivity.class.getName(), nextStarted(sa).getComponent().getClassName());
    }

    // job 1: no address: Continue stays off; a server that does not answer: the network error
    @Test
    public void serverScreenRefusesAnEmptyAddressAndReportsAServerThatDoesNotAnswer() throws Exception {
        LoginServerActivity sa = Robolectric.buildActivity(LoginServerActivity.class).setup().get();
        EditText edit = sa.findViewById(R.id.server_edit_text);
        edit.setText("");
        // An empty address disables the button rather than showing an error.
        assertFalse(sa.findViewById(R.id.continue_button).isEnabled());

        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so the connection attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        edit.setText("127.0.0.1:" + closedPort);
        sa.findViewById(R.id.continue_button).performClick();
        waitFor("the error text", () -> errorText(sa) != null);
        assertEquals(string(R.string.network_error), errorText(sa));
        // A failed fetch leaves no config behind.
        assertNull(SafeMobileApplication.config);
    }

    // job 2: sign in: record saved, apps stored, UniaService started, launcher opened
    @Test
    public void accountScreenSignsInAndOpensTheLauncher() throws Exception {
        LoginAccountActivity la = TestKit.openAccountScreen().get();
        // Turns on remember me before signing in.
        la.findViewById(R.id.layout_remeber_me).performClick();
        TestKit.pressLogin(la, "alice", "alice-pass1");
        // The account screen finishing marks the end of a successful sign-in.
        waitFor("sign-in", la::isFinishing);

        assertEquals(PagedLauncher.class.getName(), nextStarted(la).getComponent().getClassName());
        // Which action the service receives depends on whether alice's VM has finished booting
        // when the login completes. Both forms carry the host and the VM port.
        Intent service = TestKit.nextUniaStart();
        // CHECK_UNIA while alice's VM boots; CONNECT_UNIA with the VNC token once it runs
        if ("com.pelsavio.virdroid.action.CONNECT_UNIA".equals(service.getAction())) {
            assertEquals(SafeMobileApplication.vncToken, service.getStringExtra("toke"));
        } else {
            assertEquals("com.pelsavio.virdroid.action.CHECK_UNIA", service.getAction());
        }
        assertEquals("127.0.0.1", service.getStringExtra("host"));
        assertEquals(TestKit.server().vmPort(), service.getIntExtra("port", 0));
        assertEquals("vmi://127.0.0.1:" + TestKit.server().vmPort(), SafeMobileApplication.unia);
        // The app list from the server is stored, so a known package is found in AppInfoDatabase.
        assertTrue(AppInfoDatabase.getInstance().containsPackage("com.example.files"));
        assertNotNull(SafeMobileApplication.credentials.getToken());

        ServerRecord saved = savedRecord();
        assertEquals("alice", saved.getUsername());
        assertEquals("alice-pass1", saved.getPassword());
        // The username lands in the default shared-preferences file, named after the package with
        // the suffix _preferences.
        assertEquals("alice", la.getSharedPreferences(la.getPackageName() + "_preferences", 0)
                .getString("pref_username", null));
    }

    // job 2: refusals: wrong password, expired account
    @Test
    public void accountScreenShowsWhyTheServerRefused() {
        LoginAccountActivity la = TestKit.openAccountScreen().get();
        TestKit.pressLogin(la, "alice", "wrong-pass");
        waitFor("the error text", () -> errorText(la) != null);
        assertEquals(string(R.string.authentication_fail), errorText(la));

        TestKit.pressLogin(la, "carol", "carol-pass1");
        // The error view still shows the first refusal, so the wait also needs the text to change
        // before carol's message is read.
        waitFor("the error text", () -> errorText(la) != null && !string(R.string.authentication_fail).equals(errorText(la)));
        assertTrue(errorText(la), errorText(la).startsWith("Your account has been disabled"));
        // A refusal keeps the account screen open.
        assertFalse(la.isFinishing());
    }

    // jobs 2+3: code 3 opens the password change; its result signs in with the new password
    @Test
    public void forcedPasswordChangeThenSignsIn() {
        LoginAccountActivity la = TestKit.openAccountScreen().get();
        TestKit.pressLogin(la, "dave", "dave-pass1");
        // The server's answer for dave raises a dialog, and its positive button opens the password
        // change.
        waitFor("the change-password dialog", () -> TestKit.showingDialog() != null);
        TestKit.click(TestKit.showingDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent change = nextStarted(la);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());

        ChangePasswordActivity ca = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) ca.findViewById(R.id.old_password_edit_text)).setText("dave-pass1");
        ((EditText) ca.findViewById(R.id.new_password_edit_text)).setText("dave-pass2");
        ((EditText) ca.findViewById(R.id.confirm_new_password_edit_text)).setText("dave-pass2");
        ca.findViewById(R.id.change_password_button).performClick();
        waitFor("the password-changed dialog", () -> TestKit.showingDialog() != null);
        TestKit.click(TestKit.showingDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ca.isFinishing());
        Intent result = shadowOf(ca).getResultIntent();
        // The change screen returns the new password in its result, and the account screen uses it
        // to sign in again.
        assertEquals("dave-pass2", result.getStringExtra("password"));

        // Hands the result to the account screen as onActivityResult would, so the second sign-in
        // runs with dave-pass2.
        shadowOf(la).receiveResult(change, shadowOf(ca).getResultCode(), result);
        waitFor("sign-in with the new password", la::isFinishing);
        assertEquals(PagedLauncher.class.getName(), nextStarted(la).getComponent().getClassName());
    }

    // job 3: the change request cancelled while the spinner shows: the form comes back for a retry
    @Test
    public void cancelledPasswordChangeShowsTheFormAgain() {
        // Prepares the server screen with true, then builds the change screen directly from the
        // user and address extras.
        TestKit.continueOnServerScreen(true);
        ChangePasswordActivity ca = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent()
                .putExtra("com.pelsavio.virdroid.UserName", TestKit.USER)
                .putExtra("com.pelsavio.virdroid.ServerAddress", TestKit.address())).setup().get();
        // a wrong old password: the stand-in refuses the change, so the account stays as it is
        ((EditText) ca.findViewById(R.id.old_password_edit_text)).setText("wrong-pass");
        ((EditText) ca.findViewById(R.id.new_password_edit_text)).setText("alice-pass3");
        ((EditText) ca.findViewById(R.id.confirm_new_password_edit_text)).setText("alice-pass3");
        // Cleared so that its return to non-null marks the moment the request starts, letting the
        // cancel land while it is pending.
        SafeMobileApplication.credentials = null;
        ca.findViewById(R.id.change_password_button).performClick();
        // the credentials are made just before the change request is sent
        waitFor("the change request", () -> SafeMobileApplication.credentials != null);
        // Cancels the pending request while the spinner shows. The screen must then hide the
        // progress layout and show the form again.
        LoginManager.getInstance(ca).cancelRequest();
        waitFor("the form again", () -> ca.findViewById(R.id.ll_password).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ca.findViewById(R.id.layout_progress).getVisibility());
    }

    // job 5: the self-signed certificate is flagged; OK + remember trusts it, and the saved record
    // keeps that trust for the next start of the app
    @Test
    public void rememberedCertificateIsStoredOnTheServerRecord() {
        // The address is new and untrusted, so Continue stops at the certificate dialog.
        LoginServerActivity first = Robolectric.buildActivity(LoginServerActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.server_edit_text)).setText(TestKit.address());
        first.findViewById(R.id.continue_button).performClick();
        waitFor("the certificate dialog", () -> TestKit.certDialog(first) != null);
        AlertDialog d = TestKit.certDialog(first);
        // The CA warning is visible, the name warning hidden, and the name shown matches the host
        // that was typed.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_invalid_ca).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_invalid_cn).getVisibility());
        assertEquals("127.0.0.1", ((TextView) d.findViewById(R.id.tv_cn)).getText().toString());
        // The negative button dismisses the dialog without trusting the certificate.
        TestKit.click(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(TestKit.certDialog(first));

        TestKit.signIn();
        String hash = NetworkClient.certChainHash;
        ServerRecord saved = savedRecord();
        // Signing in with trust stores both the flag and the chain hash on the record.
        assertTrue(saved.isTrusted());
        assertEquals(hash, saved.getCertChainHash());

        // a new start of the app: only the record knows the certificate
        TestKit.resetApp();
        LoginServerActivity again = TestKit.continueOnServerScreen(false).get();
        assertNull(TestKit.certDialog(again));
        assertEquals(LoginAccountActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    // job 5: a certificate that names its host only in the alternative names (no common name)
    // still gets the dialog, its name rows empty
    @Test
    public void certificateWithoutACommonNameStillShowsTheDialog() throws Exception {
        Path keystore = Files.createTempDirectory("nocn").resolve("stubserver.p12");
        // Calls keytool from the running JDK to make a 2048-bit RSA key in PKCS12. Its
        // distinguished name has only an O part, and its host is given only as a subject
        // alternative IP.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "O=Stand-in management server", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "stubserver", "-keypass", "stubserver").start();
        // A non-zero exit means no keystore was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // Reuses the usual account file with the new keystore. The previous server is restored and
        // this one stopped in finally.
        StubServer noCn = StubServer.start(Paths.get("stubs/server/accounts.json"), keystore);
        StubServer old = TestKit.useServer(noCn);
        try {
            LoginServerActivity sa = Robolectric.buildActivity(LoginServerActivity.class).setup().get();
            ((EditText) sa.findViewById(R.id.server_edit_text)).setText(TestKit.address());
            sa.findViewById(R.id.continue_button).performClick();
            waitFor("the certificate dialog", () -> TestKit.certDialog(sa) != null);
            // The name row is present but empty.
            assertEquals("", ((TextView) TestKit.certDialog(sa).findViewById(R.id.tv_cn)).getText().toString());
        } finally {
            TestKit.useServer(old);
            noCn.stop();
        }
    }

    // job 6: a minimum client version above this one: the update dialog, then the update page
    @Test
    public void serverAskingForANewerClientLeadsToTheUpdatePage() {
        // Sets a minimum above the app's own version. The finally block puts back 1.0 even if an
        // assertion fails, so the setting does not leak into other tests.
        TestKit.server().setMinClientVersion("9.0");
        try {
            LoginServerActivity sa = TestKit.continueOnServerScreen(false).get();
            AlertDialog update = TestKit.showingDialog();
            assertEquals(string(R.string.update_needed), shadowOf(update).getMessage().toString());
            TestKit.click(update, AlertDialog.BUTTON_POSITIVE);
            Intent open = nextStarted(sa);
            assertEquals(UpdateProductActivity.class.getName(), open.getComponent().getClassName());

            // Only create() is run. The screen opens the download page with ACTION_VIEW from
            // onCreate and finishes at once.
            UpdateProductActivity ua = Robolectric.buildActivity(UpdateProductActivity.class, open).create().get();
            Intent page = nextStarted(ua);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://" + TestKit.address() + "/download/", page.getDataString());
            assertTrue(ua.isFinishing());
        } finally {
            TestKit.server().setMinClientVersion("1.0");
        }
    }

    // job 1: the progress dots of a server screen that goes away stop ticking with it
    @Test
    public void progressDotsStopWhenTheServerScreenIsDestroyed() {
        ActivityController<LoginServerActivity> c = Robolectric.buildActivity(LoginServerActivity.class).setup();
        ((DotProgressBar) c.get().findViewById(R.id.dot_progress)).start();
        c.pause().stop().destroy();
        // Idling two seconds lets any pending ticks run. A next scheduled time of zero means no
        // task is left queued, so destroying the screen stopped the ticking.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // job 6: a minimum client version below this one ("1.0"), written with more parts: no update
    @Test
    public void serverAskingForAnOlderClientLetsTheSignInGoOn() {
        // 0.9.5 has one more part than 1.0 and is lower, so no update dialog appears and the
        // licence screen comes next.
        TestKit.server().setMinClientVersion("0.9.5");
        try {
            LoginServerActivity sa = TestKit.continueOnServerScreen(false).get();
            assertEquals(NewEulaActivity.class.getName(), nextStarted(sa).getComponent().getClassName());
        } finally {
            TestKit.server().setMinClientVersion("1.0");
        }
    }
}
