package com.pelsavio.virdroid.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.vmi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen-lock jobs of issue 7, each driven through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** LockManager is a process singleton; give it this test's application, as the app's onCreate does. */
    @Before
    public void freshLockManager() {
        ReflectionHelpers.setStaticField(LockManager.class, "instance", null);
        LockManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity that the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static void type(Activity a, String text, int button) {
        ((TextView) a.findViewById(R.id.password_entry)).setText(text);
        a.findViewById(button).performClick();
    }

    static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.headerText)).getText().toString();
    }

    /** Draws the cells (digits 1-9, row by row) on the activity's pattern view. */
    static void draw(Activity a, String cells) {
        LockPatternView v = a.findViewById(R.id.lockPattern);
        if (v.getWidth() == 0) {
            v.layout(0, 0, 300, 300);
        }
        float w = v.getWidth() / 3f;
        float h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length(); i++) {
            int c = cells.charAt(Math.min(i, cells.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void scratch() {
        ChooseLockPattern a = Robolectric.buildActivity(ChooseLockPattern.class,
                new Intent().putExtra("confirm_credentials", false)).setup().get();
        LockPatternView v = a.findViewById(R.id.lockPattern);
        System.out.println("W=" + v.getWidth() + " H=" + v.getHeight());
        draw(a, "1478");
        System.out.println("H: " + header(a));
        a.findViewById(R.id.footerRightButton).performClick();
        draw(a, "1478");
        System.out.println("H: " + header(a));
        a.findViewById(R.id.footerRightButton).performClick();
        System.out.println("finished " + a.isFinishing() + " " + shadowOf(a).getResultCode());
        Activity l = Robolectric.buildActivity(PagedLauncher.class).setup().get();
        PatternUnlockActivity u = next(l, PatternUnlockActivity.class);
        draw(u, "1478");
        System.out.println("unlock finished " + u.isFinishing() + " " + shadowOf(u).getResultCode());
    }
}
