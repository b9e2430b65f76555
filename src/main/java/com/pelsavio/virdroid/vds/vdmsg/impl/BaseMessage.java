/*
 * Gives each message subclass JSON conversion with Gson using its runtime class. fromJson returns
 * a new instance and does not fill this one.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl;

import com.google.gson.Gson;

public abstract class BaseMessage {

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this, this.getClass());
	}

	public Object fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, this.getClass());
	}
}
