/*
 * Drives LoginManager's sign-in and VNC-token check against a StubServer on a loopback port, with
 * Robolectric supplying the Android application. Each test hands a Heard listener to an
 * asynchronous LoginManager call and polls it with waitFor until a callback lands. It then checks
 * the reported code or result, together with the static state the client leaves in NetworkClient
 * and SafeMobileApplication. Certificate trust is granted by copying NetworkClient.certChainHash
 * into trustedCertHashes after one login attempt has recorded it, so that a later attempt can
 * succeed.
 */
package com.pelsavio.virdroid.login;

import static com.pelsavio.virdroid.TestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsavio.stubserver.StubServer;
import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.protocol.LoginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** Issue 3: the client's real LoginManager against the stand-in server (free loopback port). */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    /** What a LoginListener / UniaListener heard. */
    static class Heard implements LoginManager.LoginListener, LoginManager.UniaListener {
        /**
         * Volatile, so the test thread polling heard() sees writes made by whichever thread
         * delivers the callback. It holds a LoginResponse from a login or a String token from the
         * VNC check, so a test can tell the two apart with instanceof.
         */
        volatile Object result;
        /**
         * Integer.MIN_VALUE marks that no error has arrived. Zero cannot serve as that marker,
         * because a login can report code 0, as the first attempt in the trust test does.
         */
        volatile int code = Integer.MIN_VALUE;

        @Override
        public void onSuccess(LoginResponse response) {
            result = response;
        }

        @Override
        public void onSuccess(String uniaToken) {
            result = uniaToken;
        }

        @Override
        public void onError(int statusCode, String m) {
            code = statusCode;
        }

        @Override
        public void onCancel() {
            // A cancellation is stored as code -100 so that it also counts as heard.
            code = -100;
        }

        /**
         * True once any callback has fired. A success callback carrying null would leave result
         * null and would not count.
         */
        boolean heard() {
            return result != null || code != Integer.MIN_VALUE;
        }
    }

    private LoginManager manager;

    @Before
    public void setUp() {
        TestKit.resetApp();
        TestKit.uniaService();
        manager = LoginManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts a login against the current TestKit server address and blocks until the listener has
     * heard either a result or an error code.
     */
    private Heard login(String user, String password) {
        Heard h = new Heard();
        manager.performLogin(TestKit.address(), user, password, h);
        waitFor("the login result", h::heard);
        return h;
    }

    @Test
    public void signsInAfterTheCertificateIsTrustedAndGetsTheVncTokenOnceTheVmIsUp() {
        Heard first = login("bob", "bob-pass1");
        // Before the certificate is trusted, the attempt ends with error code 0 and sets the low
        // bit of NetworkClient.certErrorFlags.
        assertEquals(0, first.code);
        assertEquals(1, NetworkClient.certErrorFlags & 1);
        // That attempt left the server's chain hash in certChainHash, and trusting it is what lets
        // the second attempt through.
        NetworkClient.trustedCertHashes.add(NetworkClient.certChainHash);

        Heard second = login("bob", "bob-pass1");
        LoginResponse r = (LoginResponse) second.result;
        assertNotNull(r);
        // The unia value is built from the loopback host and the VM port the StubServer listens
        // on.
        assertEquals("vmi://127.0.0.1:" + TestKit.server().vmPort(), r.getUnia());
        assertNotNull(SafeMobileApplication.credentials.getToken());

        Heard unia = new Heard();
        // Runs after a successful login has stored credentials. The token it delivers must equal
        // the one kept in those credentials.
        manager.startUniaCheck(unia);
        waitFor("the VNC token", unia::heard);
        assertTrue(unia.result instanceof String);
        assertEquals(unia.result, SafeMobileApplication.credentials.getVncToken());
    }

    @Test
    public void theVncTokenCheckGivesUpWhenTheVmNeverComesUp() throws Exception {
        // Raises the VM boot time in a copy of the account file from 2 to 3600 seconds, so the VM
        // stays down for the whole check.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/accounts.json")), StandardCharsets.UTF_8)
                .replace("\"vm_boot_seconds\": 2", "\"vm_boot_seconds\": 3600");
        Path dir = Files.createTempDirectory("slowvm");
        Files.write(dir.resolve("accounts.json"), data.getBytes(StandardCharsets.UTF_8));
        // A second server on its own temporary files. useServer swaps it in and returns the
        // previous one, which the finally block restores before stopping this server, even when an
        // assertion fails.
        StubServer slowVm = StubServer.start(dir.resolve("accounts.json"), dir.resolve("stubserver.p12"));
        StubServer previous = TestKit.useServer(slowVm);
        try {
            // This server's certificate hash has to be read and trusted afresh before the login
            // can succeed.
            NetworkClient.trustedCertHashes.add(certHashOfTheStandIn());
            assertNotNull(login("bob", "bob-pass1").result);
            Heard unia = new Heard();
            manager.startUniaCheck(unia);
            // each round moves the clock past the next retry's delay
            waitFor("the end of the VNC token check", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
                return unia.heard();
            });
            // Once the retries run out, the listener hears error code 6.
            assertEquals(6, unia.code);
        } finally {
            TestKit.useServer(previous);
            slowVm.stop();
        }
    }

    @Test
    public void refusalsCarryTheServersCodes() {
        NetworkClient.trustedCertHashes.add(certHashOfTheStandIn());
        // The wrong password comes back as code 4000 and erin's login as code 4012, both passed
        // through unchanged from the server.
        assertEquals(4000, login("bob", "not-bobs").code);
        assertEquals(4012, login("erin", "erin-pass1").code);

        Heard noAddress = new Heard();
        // An empty address fails inside performLogin itself. The code is asserted with no waitFor,
        // so onError has already run when the call returns.
        manager.performLogin("", "bob", "bob-pass1", noAddress);
        assertEquals(8, noAddress.code);
    }

    /**
     * Runs a throwaway login only for its side effect: the certificate check leaves the chain hash
     * of the current TestKit server in NetworkClient.certChainHash. The outcome heard by h is
     * ignored.
     */
    private static String certHashOfTheStandIn() {
        Heard h = new Heard();
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).performLogin(TestKit.address(), "bob", "bob-pass1", h);
        waitFor("the certificate check", h::heard);
        return NetworkClient.certChainHash;
    }
}
