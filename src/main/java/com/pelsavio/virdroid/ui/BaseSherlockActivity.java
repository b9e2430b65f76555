/*
 * Passes this activity's lifecycle to the LockManager singleton: it registers in onCreate and
 * unregisters in onDestroy. It reports onStart and onResume, and reports onStop through
 * onActivityPaused, so that any subclass is tracked by the lock screen logic.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.os.Bundle;

import com.pelsavio.virdroid.lockscreen.LockManager;

public class BaseSherlockActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //register activity with the lock screen manager
        LockManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LockManager.getInstance().unregisterActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LockManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LockManager.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stopping, not pausing, is what triggers the manager's onActivityPaused call.
        LockManager.getInstance().onActivityPaused(this);
    }
}
