package com.pelsavio.virdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.pelsavio.stubserver.StubServer;
import com.pelsavio.virdroid.db.AccountDatabase;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.protocol.AppListResponse;
import com.pelsavio.virdroid.protocol.LocaleRequest;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.vmi.android.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test kit: the stand-in server of stubs/server, started once
 * per JVM on free loopback ports, and a sign-in through the app's own screens and LoginManager.
 */
public final class TestKit {
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-pass1";

    private static StubServer server;
    private static Application uniaApp;
    private static ServiceController<UniaService> unia;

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

    /**
     * Makes s the stand-in that server(), address() and signIn() use (a test with other data);
     * returns the one it replaces, to be given back afterwards.
     */
    public static synchronized StubServer useServer(StubServer s) {
        StubServer old = server;
        server = s;
        return old;
    }

    /** "127.0.0.1:port", the address a user types on the server screen. */
    public static String address() {
        return "127.0.0.1:" + server().httpsPort();
    }

    /**
     * Runs the main looper until cond holds (real sockets and threads: up to 10 s); its clock is
     * moved on 10 ms per round, about as fast as real time.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // the main looper's clock moves with the real one, so delayed posts (retries) come due
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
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

    /** Whether the stand-in server answers the user's app list, i.e. the user has a live session there. */
    public static boolean appListAllowed() {
        AtomicInteger result = new AtomicInteger();
        LocaleRequest request = new LocaleRequest(2);
        request.setUsername(USER);
        RequestManager.getInstance().send(request, new RequestCallback<AppListResponse>() {
            public void onSuccess(AppListResponse r) { result.set(1); }
            public void onFailure(AppListResponse r) { result.set(2); }
            public void onError() { result.set(3); }
        });
        waitFor("the app list request", () -> result.get() != 0);
        return result.get() == 1;
    }

    /**
     * Forgets what earlier tests of this JVM left in the app's singletons and statics (Robolectric
     * gives each test a new Application, but keeps the classes), so the app starts as if new.
     */
    public static void resetApp() {
        // requests an earlier test left in flight answer before the state they answer is cleared
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("requests left in flight", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // and so do the saved-server lookups, which post their answer from AccountRepository's thread
        drainAccountLookups();
        ShadowLooper.idleMainLooper();
        set(LoginManager.class, "instance", null);
        set(AccountRepository.class, "instance", null);
        set(AccountDatabase.class, "instance", null);
        set(AppInfoDatabase.class, "instance", null);
        set(UniaManager.class, "instance", null);
        set(HybridActivity.class, "sRunning", false);
        set(com.pelsavio.virdroid.vds.VirtualDeviceManager.class, "instance", null);
        set(com.pelsavio.virdroid.imageloader.AsyncImageLoader.class, "instance", null);
        set(com.pelsavio.virdroid.imageloader.ImageInfoDatabase.class, "instance", null);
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
        // a new process has no pooled TLS connection (the certificate is checked again)
        NetworkClient.initClient();
        clearStarted();
    }

    /** Forgets the activities and services that earlier steps of this test started. */
    public static void clearStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        while (app.getNextStartedActivityForResult() != null) {
            // drained
        }
        while (app.getNextStartedService() != null) {
            // drained
        }
    }

    /**
     * The next UniaService start intent (action CONNECT_UNIA or CHECK_UNIA) that the app started,
     * or null; Robolectric records bindService intents in the same list, those are skipped.
     */
    public static Intent nextUniaStart() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (i.getAction() != null) {
                return i;
            }
        }
        return null;
    }

    private static void drainAccountLookups() {
        try {
            Field f = AccountRepository.class.getDeclaredField("executors");
            f.setAccessible(true);
            com.pelsavio.virdroid.util.ExecutorPair executors = (com.pelsavio.virdroid.util.ExecutorPair) f.get(null);
            if (executors != null) {
                java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
                executors.getBackgroundExecutor().execute(drained::countDown);
                if (!drained.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                    throw new AssertionError("saved-server lookups still running");
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * The app's UniaService, created for this test's Application and handed to bindService calls
     * (Robolectric creates no service on bindService/startService by itself). Deliver a recorded
     * start intent with uniaService().withIntent(intent).startCommand(0, 1).
     */
    public static ServiceController<UniaService> uniaService() {
        Application app = RuntimeEnvironment.getApplication();
        if (unia == null || uniaApp != app) {
            uniaApp = app;
            unia = Robolectric.buildService(UniaService.class);
            // registered before onCreate, which already binds (UniaManager)
            Intent bind = new Intent(app, UniaService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, UniaService.class), unia.get().onBind(bind));
            unia.create();
        }
        return unia;
    }

    /** Turns auto-rotate on and collects the rotations that the session broadcasts. */
    public static List<Integer> autoRotateReports() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        final List<Integer> rotations = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rotations.add(intent.getIntExtra("extra.ROTATION", -1));
            }
        }, new IntentFilter("action.ROTATE"));
        return rotations;
    }

    /** The dialog shown last, if it is still showing, else null. */
    public static AlertDialog showingDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a dialog button (AlertDialog.BUTTON_...); its listener runs through the main looper. */
    public static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs a Room DAO call off the main thread (Room refuses the main thread), and returns its result. */
    public static <T> T offMain(java.util.concurrent.Callable<T> call) {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The certificate dialog currently shown by activity, or null. */
    public static AlertDialog certDialog(Activity activity) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertErrorFragment");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** True once the server screen has done what Continue leads to (another screen, a dialog, an error). */
    private static boolean settled(LoginServerActivity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null
                || (d != null && d.isShowing() && certDialog(a) == null)
                || a.findViewById(R.id.tv_error_message).getVisibility() == android.view.View.VISIBLE;
    }

    /**
     * The server screen part of a sign-in: types the stand-in's address, Continue, accepts the
     * certificate dialog if it comes (OK, "remember" ticked as the user chooses) and waits until the
     * screen leads on (to NewEulaActivity for a server first seen, else LoginAccountActivity; or
     * the update dialog, or an error text). Returns the screen's controller; the intent it started
     * is shadowOf(activity).getNextStartedActivity().
     */
    public static ActivityController<LoginServerActivity> continueOnServerScreen(boolean rememberCert) {
        ActivityController<LoginServerActivity> c = Robolectric.buildActivity(LoginServerActivity.class).setup();
        LoginServerActivity a = c.get();
        ((EditText) a.findViewById(R.id.server_edit_text)).setText(address());
        a.findViewById(R.id.continue_button).performClick();
        waitFor("a result of the server screen", () -> certDialog(a) != null || settled(a));
        if (certDialog(a) != null) {
            AlertDialog d = certDialog(a);
            if (rememberCert) {
                d.findViewById(R.id.cb_remember_cert).performClick();
            }
            click(d, AlertDialog.BUTTON_POSITIVE);
            waitFor("the server screen to lead on", () -> settled(a));
        }
        return c;
    }

    /**
     * Opens the account screen the way a user gets there: the server screen (certificate accepted
     * with "remember"), the licence of a server first seen accepted (its result RESULT_OK), then
     * LoginAccountActivity from the intent the server screen started.
     */
    public static ActivityController<LoginAccountActivity> openAccountScreen() {
        resetApp();
        uniaService();
        LoginServerActivity sa = continueOnServerScreen(true).get();
        Intent next = shadowOf(sa).getNextStartedActivity();
        if (next != null && !next.getComponent().getClassName().equals(LoginAccountActivity.class.getName())) {
            // NewEulaActivity (the licence of a server first seen): accepted
            shadowOf(sa).receiveResult(next, Activity.RESULT_OK, new Intent());
            next = shadowOf(sa).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(LoginAccountActivity.class.getName())) {
            throw new AssertionError("the server screen did not lead to the account screen: " + next);
        }
        clearStarted();
        ActivityController<LoginAccountActivity> ac = Robolectric.buildActivity(LoginAccountActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return ac;
    }

    /** Fills the account screen's user name and password and presses its login button. */
    public static void pressLogin(LoginAccountActivity la, String user, String password) {
        ((EditText) la.findViewById(R.id.username_edit_text)).setText(user);
        ((EditText) la.findViewById(R.id.password_edit_text)).setText(password);
        la.findViewById(R.id.login_button).performClick();
    }

    /**
     * Signs in as user through the real screens against the stand-in: openAccountScreen(), the
     * form filled and its login button pressed, until the screen finishes (launcher opened).
     * SafeMobileApplication then holds config, server, credentials, unia, densityRange, vncToken as
     * after a real sign-in; the saved ServerRecord is written. Returns the UniaService intent the
     * account screen started (Robolectric records it; nothing runs it).
     */
    public static Intent signIn(String user, String password) {
        LoginAccountActivity la = openAccountScreen().get();
        pressLogin(la, user, password);
        waitFor("the account screen to sign in", la::isFinishing);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // bindService (UniaManager) is recorded there too, as an intent without an action
        while (service != null && service.getAction() == null) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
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
