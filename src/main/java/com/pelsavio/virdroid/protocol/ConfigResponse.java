/*
 * Holds the server configuration reply. fromJson copies many keys into fields, and the getters
 * return them unchanged. Missing keys fall back to the org.json defaults of 0, false or an empty
 * string, except where an explicit default is passed. The client_img value is itself JSON text and
 * is parsed a second time for branding fields. Although this type implements Request, toJson
 * throws and getEndpoint returns null, so it serves only as a parse target.
 */
package com.pelsavio.virdroid.protocol;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse implements Request {
	private int statusCode;
	private String detail;
	private String url;
	private int saHttpPort;
	private String salt;
	private String timestamp;
	private boolean enabledLdap;
	private int encryption;
	private String minAndroidClientVersion;
	private String currentAndroidClientVersion;
	private int heartBeat;
	private String server;
	private int lastBootTime;
	private boolean rememberPasswd;
	private boolean antiScreen;
	private int authType;
	private String managerVersion;
	private JSONArray uiScript;
	private String serverGuid;
	private int passwordLevel;
	public int rootOrJailbreak;
	private boolean changePassword;

	private boolean singleApp;
	private String packageName;
	
	private String clientImg;
	private String bannerText;
	private String logoImage;
	private String bannerImage;
	private String productName;
	private String logoImageSha;
	private String bannerImageSha;
	
	private boolean deviceBind;
	private int graphicQuality;
	private boolean enableCsr;
	private String licenseUrl;
	private String downloadApk;
	private String tag;
	
	public ConfigResponse() {
	}

	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A later fromJson call overwrites this value again from password_level.
	 */
	public void setPasswordLevel(int passwordLevel) {
		Log.d("GetConfigResponseData", "update password policy to: " + passwordLevel);
		this.passwordLevel = passwordLevel;
	}
	
	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}

		managerVersion = jo.optString("manager_version");
		statusCode = jo.optInt("code", -1);
		detail = jo.optString("detail");
		url = jo.optString("url");
		saHttpPort = jo.optInt("sa_http_port");
		salt = jo.optString("salt");
		timestamp = jo.optString("timestamp");
		enabledLdap = jo.optBoolean("enabled_ldap");
		encryption = jo.optInt("encryption");
		minAndroidClientVersion = jo.optString("min_android_client_version");
		currentAndroidClientVersion = jo.optString("current_android_client_version");
		
		// An absent heart_beat becomes 15000, not 0.
		heartBeat = jo.optInt("heart_beat", 15000);
		server = jo.optString("server");
		lastBootTime = jo.optInt("last_boot_time");
		rememberPasswd = jo.optBoolean("remember_passwd");
		antiScreen = jo.optBoolean("anti_screen");
		authType = jo.optInt("auth_type");
		// An absent change_password reads as true, unlike the other boolean keys, which default to
		// false.
		changePassword = jo.optBoolean("change_password", true);
		// single_app is an integer flag, so any non-zero value, such as 2, counts as true.
		singleApp = jo.optInt("single_app") == 0 ? false : true;
        // isNull is true both for a missing key and for JSON null, so jo.get is reached only when
        // the key exists and cannot throw there. Both of the first two cases store an empty
        // string.
        if(jo.isNull("package")||jo.get("package") == JSONObject.NULL) {
            this.packageName = "";
        } else {
            this.packageName = jo.optString("package");
        }
		serverGuid = jo.optString("server_guid");
		passwordLevel = jo.optInt("password_level");
		rootOrJailbreak = jo.optInt("root_or_jailbreak");

		// Both a missing key and JSON null give a null uiScript. optJSONArray also returns null
		// when the value is not an array.
		if (jo.isNull("ui_script")) {
			uiScript = null;
		} else {
			uiScript = jo.optJSONArray("ui_script");
		}

		// The null fallback means an absent client_img leaves the seven branding fields
		// unassigned. If the text is not valid JSON, the JSONObject constructor throws, fromJson
		// stops, and device_bind and every later field stay unset.
		clientImg = jo.optString("client_img", null);
		if (clientImg != null) {
			JSONObject jo1 = new JSONObject(clientImg);
			bannerText = jo1.optString("banner_text", null);
			logoImage = jo1.optString("logo_image", null);
			bannerImage = jo1.optString("banner_image", null);
			productName = jo1.optString("product_name", null);
			logoImageSha = jo1.optString("logo_image_sha", null);
			bannerImageSha = jo1.optString("banner_image_sha", null);
			downloadApk = jo1.optString("download_apk", null);
		}
		
		deviceBind = jo.optBoolean("device_bind");
		graphicQuality = jo.optInt("graphic_quality");
		enableCsr = jo.optBoolean("enable_csr");
		licenseUrl = jo.optString("license_url");
		tag = jo.optString("tag");
	}

	/**
	 * Returns null because this type is filled from a reply and names no URL of its own.
	 */
	@Override
	public String getEndpoint() {
		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getDetail() {
		return detail;
	}

	public String getUrl() {
		return url;
	}

	public int getSaHttpPort() {
		return saHttpPort;
	}

	public String getSalt() {
		return salt;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isEnabledLdap() {
		return enabledLdap;
	}

	public int getEncryption() {
		return encryption;
	}

	public String getMinAndroidClientVersion() {
		return minAndroidClientVersion;
	}

	public String getServer() {
		return server;
	}

	public int getLastBootTime() {
		return lastBootTime;
	}

	public boolean isRememberPasswd() {
		return rememberPasswd;
	}

	public boolean isAntiScreen() {
		return antiScreen;
	}

	public int getAuthType() {
		return authType;
	}

	public String getManagerVersion() {
		return managerVersion;
	}

	public boolean isSingleApp() {
		return singleApp;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public String getServerGuid() {
		return serverGuid;
	}

	public int getPasswordLevel() {
		return passwordLevel;
	}

	/**
	 * Returns the ui_script array, or null when the reply had none or it was not an array.
	 */
	public JSONArray getLoginFields() {
		return uiScript;
	}

	/**
	 * Returns the raw nested JSON text, not the parsed branding fields.
	 */
	public String getClientImg() {
		return clientImg;
	}

	public String getBannerText() {
		return bannerText;
	}

	public String getLogoImage() {
		return logoImage;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	public String getProductName() {
		return productName;
	}

	public String getLogoImageSha() {
		return logoImageSha;
	}

	public String getBannerImageSha() {
		return bannerImageSha;
	}

	public boolean isDeviceBind() {
		return deviceBind;
	}

	public int getGraphicQuality() {
		return graphicQuality;
	}

	public boolean isEnableCsr() {
		return enableCsr;
	}

	public String getDownloadApk() {
		return downloadApk;
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public String getTag() {
		return tag;
	}
}
