package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.vmi.android.R;

/**
 * First-run guide for the quick QR scan mode, opened by HybridActivity while the "ShowQrScanGuide"
 * preference is true. Opening it once clears the preference; a tap closes it.
 */
public class QrScanGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        guide.setText(R.string.qr_scan_guide);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(guide);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("ShowQrScanGuide", false).apply();
    }
}
