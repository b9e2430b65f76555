/*
 * Parses an app-list reply into AppInfo entries and an optional wallpaper address, and cannot be
 * serialized because toJson throws. fromJson turns each relative icon and download path into a
 * full URL by prefixing the address from SafeMobileApplication.server and a slash. Callers then
 * read the results through the two getters.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.launcher.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListResponse implements JsonMessage {
	private List<AppInfo> appList = new ArrayList<AppInfo>();
	private String wallpaperUrl;
	
	public AppListResponse() {
	}

	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		
		// Each call appends to appList without clearing it, so parsing twice into one instance
		// duplicates entries. A missing or non-array value leaves the list empty, and a non-object
		// element makes getJSONObject throw.
		JSONArray ja = jo.optJSONArray("app_info");
		if (ja != null) {
			for (int i = 0; i != ja.length(); ++i) {
				AppInfo ai = new AppInfo();
				
				JSONObject jo1 = ja.getJSONObject(i);
				ai.id = jo1.optInt("id");
				ai.name = jo1.optString("name");
				ai.iconUrl = SafeMobileApplication.server.getServerAddress() + "/" + jo1.optString("icon");
				ai.packageName = jo1.optString("package");
				ai.type = jo1.optInt("type");
				ai.downloadUrl = SafeMobileApplication.server.getServerAddress() + "/" + jo1.optString("download_url");
				ai.versionCode = jo1.optInt("version_code");
				ai.ssoEnable = jo1.optBoolean("sso_enable",false) ? 1 : 0;
				
				appList.add(ai);
			}
		}
		
		String s = jo.optString("wall_paper");
		// Only a non-empty value sets wallpaperUrl. Otherwise it stays null instead of becoming
		// the bare server address plus a slash.
		if (s != null && s.length() > 0) {
			wallpaperUrl = SafeMobileApplication.server.getServerAddress() + "/" + jo.optString("wall_paper");
		}
	}

	public List<AppInfo> getAppList() {
		return appList;
	}

	public String getWallpaperUrl() {
		return wallpaperUrl;
	}
}
