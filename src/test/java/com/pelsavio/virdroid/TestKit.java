package com.pelsavio.virdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;

import com.pelsavio.stubserver.StubServer;
import com.pelsavio.virdroid.db.AccountDatabase;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.vmi.android.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test kit (see /work/tools/TESTKIT.md): the stand-in server of stubs/server, started once
 * per JVM on free loopback ports, and a sign-in through the app's own screens and LoginManager.
 */
public final class TestKit {
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-pass1";

    private static StubServer server;

    private TestKit() {
    }

    /** The stand-in server (started on first use, stopped when the JVM ends). */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                Path dir = Files.createTempDirectory("stubserver");
                server = StubServer.start(Paths.get("stubs/server/accounts.json"), dir.resolve("stubserver.p12"));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            final StubServer s = server;
            Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        }
        return server;
    }

    /** "127.0.0.1:port", the address a user types on the server screen. */
    public static String address() {
        return "127.0.0.1:" + server().httpsPort();
    }

    /** Runs the main looper until cond holds (real sockets and threads: up to 10 s). */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Forgets what earlier tests of this JVM left in the app's singletons and statics (Robolectric
     * gives each test a new Application, but keeps the classes), so the app starts as if new.
     */
    public static void resetApp() {
        set(LoginManager.class, "instance", null);
        set(AccountRepository.class, "instance", null);
        set(AccountDatabase.class, "instance", null);
        set(AppInfoDatabase.class, "instance", null);
        set(UniaManager.class, "instance", null);
        SafeMobileApplication.config = null;
        SafeMobileApplication.server = null;
        SafeMobileApplication.credentials = null;
        SafeMobileApplication.unia = null;
        SafeMobileApplication.densityRange = null;
        SafeMobileApplication.vncToken = null;
        SafeMobileApplication.saServer = null;
        NetworkClient.trustedCertHashes.clear();
        NetworkClient.knownCertHashes.clear();
        NetworkClient.certChainHash = null;
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate dialog currently shown by activity, or null. */
    public static AlertDialog certDialog(Activity activity) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertErrorFragment");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /**
     * The server screen part of a sign-in: types the stand-in's address, Continue, accepts the
     * certificate dialog (OK, "remember" ticked as the user chooses) and waits until the screen
     * leads on (to NewEulaActivity for a server first seen, else LoginAccountActivity). Returns the
     * screen's controller; the intent it started is shadowOf(activity).getNextStartedActivity().
     */
    public static ActivityController<LoginServerActivity> continueOnServerScreen(boolean rememberCert) {
        ActivityController<LoginServerActivity> c = Robolectric.buildActivity(LoginServerActivity.class).setup();
        LoginServerActivity a = c.get();
        ((EditText) a.findViewById(R.id.server_edit_text)).setText(address());
        a.findViewById(R.id.continue_button).performClick();
        waitFor("a result of the server screen", () -> certDialog(a) != null || a.isFinishing()
                || shadowOf(a).peekNextStartedActivityForResult() != null);
        if (certDialog(a) != null) {
            AlertDialog d = certDialog(a);
            if (rememberCert) {
                d.findViewById(R.id.cb_remember_cert).performClick();
            }
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the server screen to lead on", () -> a.isFinishing()
                    || shadowOf(a).peekNextStartedActivityForResult() != null);
        }
        return c;
    }

    /**
     * Signs in as user through the real screens against the stand-in: server screen (certificate
     * accepted with "remember"), the licence accepted, the account screen's form filled and its
     * login button pressed, until the launcher is opened. SafeMobileApplication then holds config,
     * server, credentials, unia, densityRange, vncToken as after a real sign-in; the saved
     * ServerRecord is written. Returns the UniaService intent the account screen started (Robolectric
     * records it; nothing runs it).
     */
    public static Intent signIn(String user, String password) {
        resetApp();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LoginServerActivity> sc = continueOnServerScreen(true);
        LoginServerActivity sa = sc.get();
        Intent next = shadowOf(sa).getNextStartedActivity();
        if (next != null && !next.getComponent().getClassName().equals(LoginAccountActivity.class.getName())) {
            // NewEulaActivity (the licence of a server first seen): accepted
            shadowOf(sa).receiveResult(next, Activity.RESULT_OK, new Intent());
            next = shadowOf(sa).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(LoginAccountActivity.class.getName())) {
            throw new AssertionError("the server screen did not lead to the account screen: " + next);
        }
        ActivityController<LoginAccountActivity> ac = Robolectric.buildActivity(LoginAccountActivity.class, next).setup();
        LoginAccountActivity la = ac.get();
        ShadowLooper.idleMainLooper();
        ((EditText) la.findViewById(R.id.username_edit_text)).setText(user);
        ((EditText) la.findViewById(R.id.password_edit_text)).setText(password);
        la.findViewById(R.id.login_button).performClick();
        waitFor("the account screen to sign in", la::isFinishing);
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            throw new AssertionError("signed in, but no UniaService started");
        }
        return service;
    }

    /** signIn(USER, PASSWORD). */
    public static Intent signIn() {
        return signIn(USER, PASSWORD);
    }
}
