package com.pelsavio.virdroid.vds.bluetooth;

import com.pelsavio.virdroid.service.UniaEngine;

/**
 * Sends a text message on a virtual device channel, the same way RemoteInputSink.sendText does,
 * for senders that hold no listener.
 */
public class VdsMessageSender {

	/**
	 * Null or empty text is not sent. Bytes use the platform default charset.
	 */
	public static void sendMessage(int channel, String text) {
		if (text != null && !text.isEmpty()) {
			UniaEngine.sendQemuMsg(channel, text.getBytes());
		}
	}
}
