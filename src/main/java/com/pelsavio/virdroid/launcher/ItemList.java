/*
 * Keeps a list of AppInfo entries in which no two share a packageName: addItem skips any entry
 * whose package is already present, found by a linear scan, and clearItems empties the list.
 */
package com.pelsavio.virdroid.launcher;

import java.util.ArrayList;

class ItemList {
    public ArrayList<AppInfo> items = new ArrayList<AppInfo>(42);

    public ItemList() {}

    private static boolean containsItem(ArrayList<AppInfo> items, String pkg) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(AppInfo appInfo) {
        if (!containsItem(items, appInfo.packageName)) {
            items.add(appInfo);
        }
    }
}
