/*
 * Covers the saved-server list and the Room DAO that stores it. One test signs in so that a
 * ServerRecord is written in the background. It then uses ChooseServerActivity to pick that
 * server, opens ServerInfoActivity to change its trust and rendering flags, and deletes it after a
 * confirmation dialog. Each database change is polled through offMain until it shows up. Another
 * test opens the info screen with no record, and the last exercises the DAO's queries and updates
 * directly on two records.
 */
package com.pelsavio.virdroid.login;

import static com.pelsavio.virdroid.TestKit.offMain;
import static com.pelsavio.virdroid.TestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.db.AccountDao;
import com.pelsavio.virdroid.db.AccountDatabase;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.ui.ChooseServerActivity;
import com.pelsavio.virdroid.ui.ServerInfoActivity;
import com.pelsavio.vmi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4 of issue 5 (saved servers), and the Room DAO under it. */
@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {

    @Before
    public void setUp() {
        TestKit.resetApp();
    }

    /**
     * Each call asks the AccountDatabase singleton for its DAO. Every DAO call in these tests is
     * wrapped in offMain.
     */
    private static AccountDao dao() {
        return AccountDatabase.getInstance(RuntimeEnvironment.getApplication()).getAccountDao();
    }

    /**
     * Rows are filled asynchronously, so the list is returned only once at least one child view
     * exists.
     */
    private static RecyclerView listOf(ChooseServerActivity a) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("the saved servers", () -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void pickInspectAndDeleteASavedServer() {
        TestKit.signIn();
        String address = TestKit.address();
        int port = TestKit.server().httpsPort();
        // Captured before the inspect step, so the test can later check that this hash is gone
        // from both trust sets.
        String hash = NetworkClient.certChainHash;
        // The record is written in the background after sign-in, so the lookup by host and HTTPS
        // port is repeated until it finds it.
        waitFor("the saved server", () -> offMain(() -> dao().getAccountByServerPort("127.0.0.1", port)) != null);

        // pick: the row returns its address
        ChooseServerActivity pick = Robolectric.buildActivity(ChooseServerActivity.class).setup().get();
        RecyclerView list = listOf(pick);
        assertEquals(address, ((TextView) list.getChildAt(0).findViewById(R.id.server_address)).getText().toString());
        // Tapping the row content ends the chooser with RESULT_OK and puts the address in the
        // "server" extra.
        list.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(address, shadowOf(pick).getResultIntent().getStringExtra("server"));

        // inspect: trust off, client rendering on, saved on back
        ChooseServerActivity choose = Robolectric.buildActivity(ChooseServerActivity.class).setup().get();
        list = listOf(choose);
        list.getChildAt(0).findViewById(R.id.info).performClick();
        // The info button launches ServerInfoActivity, and its intent is replayed into a
        // Robolectric-built instance.
        Intent info = shadowOf(choose).getNextStartedActivity();
        ServerInfoActivity sa = Robolectric.buildActivity(ServerInfoActivity.class, info).setup().get();
        CheckBox trust = sa.findViewById(R.id.trust_checkbox);
        // The checkbox turns on once the saved, trusted record has loaded, which is what this
        // waits for.
        waitFor("the record on screen", trust::isChecked);
        assertEquals("alice", ((TextView) sa.findViewById(R.id.username)).getText().toString());
        // Two taps flip the flags: trust from on to off, and client rendering from off to on.
        // onBackPressed then saves them.
        sa.findViewById(R.id.trust_layout).performClick();
        sa.findViewById(R.id.client_render_layout).performClick();
        sa.onBackPressed();
        // These are asserted with no wait, so the hash leaves NetworkClient's sets during
        // onBackPressed itself. The stored record, in contrast, is polled below.
        assertFalse(NetworkClient.trustedCertHashes.contains(hash));
        assertFalse(NetworkClient.knownCertHashes.contains(hash));
        waitFor("the changed record", () -> !offMain(() -> dao().getAccountByServerPort("127.0.0.1", port)).isTrusted());
        // Client rendering was saved by the same back press as the trust flag.
        assertTrue(offMain(() -> dao().getAccountByServerPort("127.0.0.1", port)).isClientRender());

        // delete, after confirming
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        TestKit.click(TestKit.showingDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the record gone", () -> offMain(() -> dao().getAllAccounts()).isEmpty());
    }

    // opened with no server to show: back closes the screen, nothing is stored
    @Test
    public void backOnAnEmptyServerInfoScreenCloses() {
        // Built without intent extras, so there is no server to load.
        ServerInfoActivity sa = Robolectric.buildActivity(ServerInfoActivity.class).setup().get();
        sa.onBackPressed();
        assertTrue(sa.isFinishing());
        // Closing this way must not insert an empty record.
        assertTrue(offMain(() -> dao().getAllAccounts()).isEmpty());
    }

    @Test
    public void daoFindsUpdatesAndDeletesRecords() {
        AccountDao dao = dao();
        offMain(() -> {
            // Two records that differ in host, port, user, password, hash and their last two
            // fields.
            dao.insertAccount(new ServerRecord("a.example", 443, "alice", "p1", false, "HASH1", false, 1));
            dao.insertAccount(new ServerRecord("b.example", 8443, "bob", "p2", false, "HASH2", true, 2));
            return null;
        });
        ServerRecord b = offMain(() -> dao.getAccountByServerPort("b.example", 8443));
        assertEquals("bob", b.getUsername());
        assertEquals(b.getServer(), offMain(() -> dao.getAccountById(b.getId())).getServer());
        // A lookup needs both host and port to match, so the right host with another port finds
        // nothing.
        assertNull(offMain(() -> dao.getAccountByServerPort("b.example", 443)));

        offMain(() -> {
            // updateTrusted selects by certificate hash, so only the HASH2 record changes.
            // updatePassword with null clears a's password.
            dao.updateTrusted("HASH2", true);
            dao.updatePassword("a.example", 443, null);
            dao.updateGraphicQuality("b.example", 8443, 3);
            return null;
        });
        ServerRecord a = offMain(() -> dao.getAccountByServerPort("a.example", 443));
        ServerRecord b2 = offMain(() -> dao.getAccountByServerPort("b.example", 8443));
        // a keeps its false trust flag because its hash is HASH1.
        assertFalse(a.isTrusted());
        assertNull(a.getPassword());
        assertTrue(b2.isTrusted());
        assertEquals(3, b2.getGraphicQuality());

        // insert with an existing id replaces that record
        b2.setPassword("p3");
        offMain(() -> {
            dao.insertAccount(b2);
            dao.deleteAccount(a.getId());
            return null;
        });
        // After the replace and the delete, only b remains, holding the password p3 set before the
        // replacing insert.
        assertEquals(1, offMain(() -> dao.getAllAccounts()).size());
        assertEquals("p3", offMain(() -> dao.getAccountById(b2.getId())).getPassword());
    }
}
