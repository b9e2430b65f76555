package com.pelsavio.virdroid.launcher;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Scratch (launcher2): prints a view tree. To be removed; BrandingTest uses it for debugging. */
public class ScratchLauncherTest {
    public static void print(View view, String indent) {
        String id = "";
        try { id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId()); } catch (Resources.NotFoundException e) {}
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.getVisibility()==View.VISIBLE?"":" [hidden]"));
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  "); }
    }
}
