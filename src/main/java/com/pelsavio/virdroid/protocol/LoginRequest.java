/*
 * Builds the login body from setter-supplied credentials, display info, device details and
 * optional extra key-value pairs, plus the current locale and OS release. The body is sent to the
 * login URL from SafeMobileApplication.server. fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import android.os.Build;

import com.pelsavio.virdroid.SafeMobileApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Request {
	private String username;
	private String password;
	private ClientDisplayModeInfo display;
	private HashMap<String,String> extraParams;
	private String deviceInfo;
	private String deviceToken;
	private int render;
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("username", username);
		jo.put("password", password);
		// setDisplay must be called before toJson, because display is dereferenced here.
		jo.put("display", display.toJson());
		jo.put("locale", Locale.getDefault());
		// The result is, for example, "Android,13" on a device whose release string is 13.
		jo.put("os_info", "Android," + Build.VERSION.RELEASE);
		jo.put("device_info", deviceInfo);
		jo.put("device_token", deviceToken);
		// Extras are written after the fixed keys and overwrite any key with the same name. For
		// example, an extra "locale" entry replaces the default locale. An extra "render" entry,
		// however, is overwritten by the put that follows.
		if(extraParams!=null && extraParams.size()!=0) {
			for(Map.Entry<String, String> entry : extraParams.entrySet()){
			        jo.put(entry.getKey(), entry.getValue());
			   }
		}
		// render is 0 unless setRender was called.
		jo.put("render", render);
		return jo;
	}
	
    public void setRender(int render) {
		this.render = render;
	}
	public void setDisplay(ClientDisplayModeInfo display) {
		this.display = display;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	public void setExtraParams(HashMap<String,String> extraParams) {
		this.extraParams = extraParams;
	}
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}
	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getLoginUrl();
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
}
