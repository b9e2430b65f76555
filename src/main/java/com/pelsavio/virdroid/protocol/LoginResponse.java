/*
 * Parses the login reply. It reads status, token and session data, an optional density range, the
 * app list with icon and download paths turned into full URLs, a lock-password hash and salt, and
 * a wallpaper URL. As a side effect, fromJson also sets or clears the static watermark text in
 * HybridActivity, so parsing this reply changes state outside the object. toJson throws.
 */
package com.pelsavio.virdroid.protocol;

import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.launcher.AppInfo;
import com.pelsavio.virdroid.ui.HybridActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse implements JsonMessage {
	private int statusCode;
	private String detail;
	private String token;
	private String expireDate;
	private String unia;
	private DensityRange display;
	private String vncToken;
	private List<AppInfo> appList = new ArrayList<AppInfo>();
	private String wallpaperUrl;
	private int lockPwType;
	private String lockPwHash;
	private String lockPwSalt;
	public boolean acExpire;
	public String saServer;
	
	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		// An absent code reads as -1, which keeps it apart from a real status 0.
		statusCode = jo.optInt("code", -1);
		detail = jo.optString("detail");
		token = jo.optString("token");
		expireDate = jo.optString("expire_date");
		unia = jo.optString("unia");
		
		// display is non-null only when the reply has a "display" object, which DensityRange then
		// parses.
		JSONObject jo1 = jo.optJSONObject("display");
		if (jo1 != null) {
			display = new DensityRange();
			display.fromJson(jo1);
		} else {
			display = null;
		}
		
		// Both a missing key and JSON null give a null vncToken rather than an empty string.
		if (jo.isNull("vnc_token")) {
			vncToken = null;
		} else {
			vncToken = jo.optString("vnc_token");
		}
		
		JSONArray ja = jo.optJSONArray("app_info");
		if (ja != null) {
			// Entries are appended without clearing appList, so a second fromJson on the same
			// instance duplicates them.
			for (int i = 0; i != ja.length(); ++i) {
				AppInfo ai = new AppInfo();
				
				jo1 = ja.getJSONObject(i);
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
		
		// An absent lock_pw_type reads as -1.
		lockPwType = jo.optInt("lock_pw_type", -1);
		String s = null;
		// The key must be present and not JSON null. Otherwise s stays null, and the hash and salt
		// keep their earlier values.
		if (!jo.isNull("lock_pw_hash") && jo.get("lock_pw_hash") != JSONObject.NULL) {
			s = jo.optString("lock_pw_hash");
		}
		if (s != null) {
			// value has the form "hash;salt"
			String[] hashComb = s.split(";");
			// "abc;xyz" gives hash abc and salt xyz. "abc" or "abc;" gives one element, because
			// split drops trailing empty strings, so the salt is left unassigned.
			lockPwHash = hashComb[0];
			if (hashComb.length > 1) {
				lockPwSalt = hashComb[1];
			}
		}
		
		// Unlike AppListResponse, this is always set, so an absent wall_paper yields the server
		// address followed by a bare slash.
		wallpaperUrl = SafeMobileApplication.server.getServerAddress() + "/" + jo.optString("wall_paper");
		
		// WatermarkResponse writes the same static field. Whichever reply is parsed last decides
		// the watermark, and a missing or false flag clears it.
		if (jo.optBoolean("watermark_enable", false)) {
			Log.i("LoginResponseData", "watermark enabled");
			HybridActivity.sWaterMark = jo.optString("watermark_text");
		} else {
			Log.i("LoginResponseData", "watermark disabled");
			HybridActivity.sWaterMark = null;
		}
		
		saServer = jo.optString("sa_server");
		// A missing key or JSON null ends up as an empty string.
		if(jo.isNull("sa_server")) {
			this.saServer = "";
		}
		acExpire = jo.optBoolean("ac_expire");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getDetail() {
		return detail;
	}

	public String getToken() {
		return token;
	}

	public String getUnia() {
		return unia;
	}

	public DensityRange getDisplay() {
		return display;
	}

	public String getVncToken() {
		return vncToken;
	}

	public List<AppInfo> getAppList() {
		return appList;
	}

	public String getWallpaperUrl() {
		return wallpaperUrl;
	}

	public int getLockPwType() {
		return lockPwType;
	}

	public String getLockPwHash() {
		return lockPwHash;
	}

	public String getLockPwSalt() {
		return lockPwSalt;
	}
}
