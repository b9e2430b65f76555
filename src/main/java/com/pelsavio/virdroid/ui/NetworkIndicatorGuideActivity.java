package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.vmi.android.R;

/**
 * First-run guide explaining the network-quality indicator. HybridActivity opens it on the first
 * entries while "ShowNetworkIndicator" is on and counts the entries itself; a tap closes it.
 */
public class NetworkIndicatorGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        guide.setText(R.string.network_indicator_guide);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(guide);
    }
}
