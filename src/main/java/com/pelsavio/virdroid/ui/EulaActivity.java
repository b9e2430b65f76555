/*
 * Shows the licence screen with branded strings and records the user's choice. Accept stores
 * IsEulaAccepted as true in the default shared preferences and finishes with RESULT_OK. Close
 * finishes with RESULT_CANCELED, and back sets RESULT_CANCELED after its default handling.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.vmi.android.R;

public class EulaActivity extends Activity
{

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * This class sets no click listener. The public method with a View parameter is the form a
     * layout's onClick attribute can call.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_accept:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // apply() saves the flag without blocking the UI thread, and the activity finishes
                // right after.
                prefs.edit().putBoolean("IsEulaAccepted", true).apply();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_close:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);
        TextView desc = (TextView) findViewById(R.id.eula_welcome);
        desc.setText(CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.eula_welcome));

        desc = (TextView) findViewById(R.id.eula_desc_1);
        desc.setText(CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.eula_desc_1));

        desc = (TextView) findViewById(R.id.tv_desc2);
        // LinkMovementMethod makes the links in the second description tappable.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
