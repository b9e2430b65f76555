/*
 * Lists the saved server accounts from AccountRepository in a RecyclerView. Tapping a row returns
 * its address, with ":port" when the port is nonzero, and its account id as RESULT_OK. Each row
 * can also open ServerInfoActivity for its id. After a confirmation, a row can delete its account,
 * which also drops the account's certificate hash from the two hash sets in NetworkClient.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.virdroid.db.AccountCallbacks;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.vmi.android.R;

import java.util.List;

public class ChooseServerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);
        CustomBrandingUtil.applyBannerWithTitle(this, getString(R.string.change_server_title));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ServerAdapter());
    }

    /**
     * The result of ServerInfoActivity (request 1) is not handled, so the list is not reloaded
     * after it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes the activity, but the return value still comes from the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A raw adapter type, so onBindViewHolder casts each holder to ServerViewHolder.
     */
    private class ServerAdapter extends RecyclerView.Adapter
    {
        private List<ServerRecord> servers;

        /**
         * The load is requested when the adapter is built. Until onLoaded supplies a list, servers
         * stays null and no rows are shown. onEmpty leaves it null.
         */
        public ServerAdapter()
        {
            AccountRepository repository = AccountRepository.getInstance(ChooseServerActivity.this);
            repository.getAllAccounts(new AccountCallbacks.AccountListCallback()
            {
                @Override
                public void onEmpty()
                {
                }

                @Override
                public void onLoaded(List<ServerRecord> list)
                {
                    servers = list;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return servers == null ? 0 : servers.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindServer((ServerViewHolder) holder, position);
        }

        public void bindServer(final ServerViewHolder holder, int position)
        {
            // Guards against a bind call made before the account list has arrived.
            if (servers == null)
            {
                return;
            }
            final ServerRecord server = servers.get(position);
            String tempAddress = server.getServer();
            // A port of 0 means no suffix. For example, host "example" with port 8443 is shown as
            // "example:8443".
            if (server.getPort() != 0)
            {
                String portStr = null;
                try
                {
                    portStr = String.valueOf(server.getPort());
                }
                catch (Exception e)
                {
                    Log.d("ChooseServerActivity", "", e);
                }
                if (portStr != null)
                {
                    tempAddress += (":" + portStr);
                }
            }
            // Final copies for the listeners below. The listeners are set again on every bind, so
            // a reused holder acts on its current record.
            final String address = tempAddress;
            final int aid = server.getId();
            holder.contentView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.putExtra("server", address);
                    intent.putExtra("aid", aid);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            holder.addressView.setText(address);
            holder.infoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ChooseServerActivity.this, ServerInfoActivity.class);
                    intent.putExtra("aid", aid);
                    // Request code 1 goes to onActivityResult, which ignores it.
                    startActivityForResult(intent, 1);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final String formatString = getString(R.string.remove_server, address);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChooseServerActivity.this);
                    builder.setMessage(formatString)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    AccountRepository repository = AccountRepository.getInstance(ChooseServerActivity.this);
                                    // The certificate cleanup and the account deletion happen only
                                    // when the id is found. If it is not found, the miss is only
                                    // logged.
                                    repository.getAccountById(aid, new AccountCallbacks.SingleAccountCallback()
                                    {
                                        @Override
                                        public void onNotFound()
                                        {
                                            Log.e("ChooseServerActivity", "Can't find aid = " + String.valueOf(aid));
                                        }

                                        @Override
                                        public void onFound(ServerRecord record)
                                        {
                                            String host = record.getServer();
                                            // For a non-empty host, the record's certificate hash
                                            // is dropped from both sets. Removal runs
                                            // even if initClient throws, since the failure is only
                                            // logged.
                                            if (!host.isEmpty())
                                            {
                                                try
                                                {
                                                    NetworkClient.initClient();
                                                }
                                                catch (Exception e)
                                                {
                                                    Log.e("ChooseServerActivity", "", e);
                                                }
                                                NetworkClient.trustedCertHashes.remove(record.getCertChainHash());
                                                NetworkClient.knownCertHashes.remove(record.getCertChainHash());
                                            }

                                            // The account is deleted even when the host is empty
                                            // and no hash was removed.
                                            AccountRepository.getInstance(ChooseServerActivity.this).deleteAccount(aid);
                                        }
                                    });

                                    // The row is removed from the local list right after the
                                    // lookup is requested, without waiting for onFound. The
                                    // position is read from the holder at click time, and
                                    // NO_POSITION skips the removal.
                                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                                    {
                                        servers.remove(holder.getAdapterPosition());
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                    builder.show();
                }
            });
        }

        public ServerViewHolder inflateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(ChooseServerActivity.this);
            View view = inflater.inflate(R.layout.server_item, parent, false);
            return new ServerViewHolder(view);
        }
    }

    /**
     * Holds the four child views of a server_item row. The info button is looked up by the support
     * library's info id, not the app's own R.
     */
    public class ServerViewHolder extends RecyclerView.ViewHolder
    {
        public View contentView;
        public TextView addressView;
        public TextView infoButton;
        public TextView deleteButton;

        public ServerViewHolder(View itemView)
        {
            super(itemView);
            contentView = itemView.findViewById(R.id.content);
            addressView = (TextView) itemView.findViewById(R.id.server_address);
            infoButton = (TextView) itemView.findViewById(android.support.v4.R.id.info);
            deleteButton = (TextView) itemView.findViewById(R.id.delete);
        }
    }
}
