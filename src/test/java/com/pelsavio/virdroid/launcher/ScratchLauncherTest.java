package com.pelsavio.virdroid.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchLauncherTest {
    @Test
    public void start() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PagedLauncher.class).putExtra("manual_login", true);
        PagedLauncher a = Robolectric.buildActivity(PagedLauncher.class, i).setup().get();
        for (int k = 0; k < 20; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        print(a.getWindow().getDecorView(), "");
    }
    static void print(View view, String indent) {
        String id = "";
        try { id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId()); } catch (Resources.NotFoundException e) {}
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.getVisibility()==View.VISIBLE?"":" [hidden]"));
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  "); }
    }
}
