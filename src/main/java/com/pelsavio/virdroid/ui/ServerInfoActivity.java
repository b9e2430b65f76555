/*
 * Edits the stored settings of one server account, picked by the "aid" int extra: it loads the
 * record, shows host, port and username, and lets the user toggle trust and client-side rendering.
 * Changes are saved only when leaving through back or the home button, which both go through
 * saveServerInfo, write the record back and finish with RESULT_OK. Turning trust off also drops
 * the server's certificate hash from the network client's trusted and known sets. The trusted
 * field keeps the value as loaded, so saving can tell whether trust was just revoked.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavio.virdroid.db.AccountCallbacks;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.vmi.android.R;

public class ServerInfoActivity extends Activity {
    private TextView usernameView;
    private CheckBox trustCheckBox, renderCheckBox;
    /**
     * certChainHash is taken from the record and used only to remove that hash from the network
     * client's sets when trust is revoked.
     */
    private String serverHost, certChainHash;
    private int serverPort = 0;

    private boolean trusted;
    private ServerRecord serverEntry;
    /**
     * Account id from the intent; 0 means none was given, and then nothing is loaded.
     */
    private int serverAid;

    private void loadServerInfo() {
        Intent i = getIntent();
        serverAid = i.getIntExtra("aid", 0);

        if(serverAid == 0) {
            Log.e("ServerInfoActivity", "mAid = " + 0);
            return;
        }

        // The record arrives through a callback; until onFound runs, serverEntry stays null and
        // the checkboxes keep their layout defaults, so saving before then stores nothing.
        AccountRepository.getInstance(this).getAccountById(serverAid,
                new AccountCallbacks.SingleAccountCallback() {
                    @Override
                    public void onNotFound() {
                        Log.e("ServerInfoActivity", "Can't find mAid = " + serverAid);
                    }

                    @Override
                    public void onFound(ServerRecord acct) {
                        serverEntry = acct;
                        serverHost = serverEntry.getServer();
                        serverPort = serverEntry.getPort();
                        String address = serverHost;
                        // A port of 0 counts as unset and the address shows the host alone; with
                        // port 8443 the text becomes "host:8443".
                        if (serverPort != 0) {
                            address += ":" + serverPort;
                        }
                        if (serverHost != null) {
                            TextView server = (TextView) findViewById(R.id.server_ip);
                            server.setText(address);
                        }

                        String user = serverEntry.getUsername();
                        if (user != null) {
                            usernameView.setText(user);
                        }

                        trusted = serverEntry.isTrusted();
                        trustCheckBox.setChecked(trusted);

                        // A null hash keeps any earlier certChainHash rather than clearing it.
                        String storedHash = serverEntry.getCertChainHash();
                        if(storedHash != null) {
                            certChainHash = storedHash;
                        }

                        renderCheckBox.setChecked(serverEntry.isClientRender());
                    }
                });
    }

    private void saveServerInfo() {
        boolean render = renderCheckBox.isChecked();
        // This local trusted is the checkbox state and shadows the field, which still holds the
        // value loaded from the record.
        boolean trusted = trustCheckBox.isChecked();
        // Only a change from trusted to untrusted triggers cleanup; granting trust here stores the
        // flag but leaves the hash sets alone.
        if (this.trusted && !trusted) {
            // something changed
            try {
                // initClient runs before the removal, and a failure there is only logged, so the
                // removal and the save still happen.
                NetworkClient.initClient();
            } catch (Exception e) {
                Log.e("ServerInfoActivity", "", e);
            }
            if (certChainHash != null) {
                // Remove the stored certificate hash (certChainHash) from trustedCertHashes and knownCertHashes
                NetworkClient.trustedCertHashes.remove(certChainHash);
                NetworkClient.knownCertHashes.remove(certChainHash);
            }
        }
        // Both checkbox states are written back to the entry, whether they changed or not, before
        // it is stored.
        // Without a loaded entry there is nothing to store.
        if (serverEntry != null) {
            serverEntry.setClientRender(render);
            serverEntry.setTrusted(trusted);

            AccountRepository.getInstance(this)
                    .insertAccount(serverEntry);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        saveServerInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_info);
        CustomBrandingUtil.applyBannerWithTitle(this, getString(R.string.server_info_title));

        usernameView = (TextView) findViewById(R.id.username);
        trustCheckBox = (CheckBox) findViewById(R.id.trust_checkbox);
        renderCheckBox = (CheckBox) findViewById(R.id.render_checkbox);

        findViewById(R.id.trust_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the checkbox as if it were tapped directly.
                trustCheckBox.performClick();
            }
        });
        findViewById(R.id.client_render_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderCheckBox.performClick();
            }
        });

        loadServerInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            // The home button saves and finishes like back, then still passes the item on to the
            // base class.
            saveServerInfo();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}
