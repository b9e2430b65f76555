/*
 * Checks AppInfoDatabase.replaceAppInfos against a list stored under the user named by the
 * LastLoggedUser preference. A second list keeps each known app's badge and grid place, drops
 * hidden entries from the visible set and puts new apps last. Changing the preference switches to
 * another user's list, which starts empty.
 */
package com.pelsavio.virdroid.launcher;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rule under the grid: a new app list from the server keeps each known app's badge and place. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoDatabaseTest {

    @Before
    public void freshDatabase() {
        // Clears the AppInfoDatabase singleton along with the app's other statics, so the test
        // begins with no list.
        com.pelsavio.virdroid.TestKit.resetApp();
    }

    /**
     * Package and icon URL come from the lower-cased name, e.g. "Browser" gives
     * "com.example.browser".
     */
    private static AppInfo app(int id, String name) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.name = name;
        a.packageName = "com.example." + name.toLowerCase();
        a.iconUrl = "https://127.0.0.1/static/icons/" + a.packageName + ".png";
        return a;
    }

    /**
     * Reads one column in the visible order; getString gives null where the badge column holds
     * nothing.
     */
    private static List<String> visible(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = AppInfoDatabase.getInstance().getVisibleApps()) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndex(column)));
            }
        }
        return values;
    }

    @Test
    public void replaceAppInfosKeepsBadgesAndOrderAndPutsNewAppsLast() {
        // commit() writes at once, so the database sees this user on its next call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LastLoggedUser", "alice").commit();
        AppInfoDatabase db = AppInfoDatabase.getInstance();
        db.replaceAppInfos(Arrays.asList(app(1, "Mail"), app(2, "Browser"), app(3, "Files")));
        assertEquals(Arrays.asList("Mail", "Browser", "Files"), visible("name"));

        db.updateBadge("com.example.browser", 5);
        // Mail, Browser, Files becomes Browser, Files, Mail.
        db.rearrange(1, 3); // Mail dragged to the end

        // Built as "Browser" before the rename, so the package is still com.example.browser and
        // its badge stays with it.
        AppInfo renamed = app(2, "Browser");
        renamed.name = "Web";
        AppInfo hidden = app(9, "Store");
        // Type 1 keeps this entry out of getVisibleApps.
        hidden.type = 1;
        db.replaceAppInfos(Arrays.asList(app(1, "Mail"), renamed, app(3, "Files"), app(4, "Notes"), hidden));

        // Known apps keep their arranged order, Notes is added last, and Store is absent.
        assertEquals(Arrays.asList("Web", "Files", "Mail", "Notes"), visible("name"));
        assertEquals(Arrays.asList("5", null, null, null), visible("badge"));

        // Another user's list lives beside alice's and does not see it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LastLoggedUser", "bob").commit();
        assertEquals(0, visible("name").size());
    }
}
