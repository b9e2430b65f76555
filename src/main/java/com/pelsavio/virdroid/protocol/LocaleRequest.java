/*
 * Sends the username and the default locale. The value passed to the constructor decides whether
 * the body goes to the wallpaper URL or the app info URL. fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleRequest implements Request {
	private String username;
	private int endpointType = 0;
	
	/**
	 * endpointType picks the URL: 1 selects the wallpaper URL, and every other value selects
	 * the app info one.
	 */
	public LocaleRequest(int endpointType) {
		this.endpointType   = endpointType;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("username", username);
		// The Locale object is stored as is. It is written out through its toString, so a US
		// English default becomes "en_US".
		jo.put("locale", Locale.getDefault());
		return jo;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		String endpoint;
		switch (endpointType) {
			case 1:
				endpoint = SafeMobileApplication.server.getWallpaperUrl();
				break;
			case 2:
				endpoint = SafeMobileApplication.server.getAppInfoUrl();
				break;
			default:
				endpoint = SafeMobileApplication.server.getAppInfoUrl();
				break;
		}
		
		return endpoint;
	}
}
