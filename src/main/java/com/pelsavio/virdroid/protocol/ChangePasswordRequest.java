/*
 * Builds the change-password body from three setter-supplied values. Its endpoint is the
 * change-password URL from SafeMobileApplication.server, and fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest implements Request {
	private String username;
	private String oldPassword;
	private String newPassword;
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		// JSONObject.put with a null value removes the key, so any field whose setter was never
		// called is left out of the body.
		jo.put("username", username);
		jo.put("oldpasswd", oldPassword);
		jo.put("newpasswd", newPassword);
		return jo;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getChangePasswordUrl();
	}
}
