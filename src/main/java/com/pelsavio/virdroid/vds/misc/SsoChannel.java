/*
 * Answers the remote request "get:credentials" with the stored username and password joined as
 * "username|password" and AES-encrypted with the VNC key. Any other message, or a missing piece
 * along the way, produces no reply and a false result.
 */
package com.pelsavio.virdroid.vds.misc;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

public class SsoChannel extends AbstractVirtualDevice {
    public static String getChannelName() {
        return "sso";
    }

    /**
     * Returns null when there are no stored credentials, no key, or encryption throws.
     */
    private String buildCredentials() {
        String ret = null;
        CryptoUtil crypto = SafeMobileApplication.credentials;
        if (crypto != null) {
            String username = crypto.getUsername();
            String password = crypto.getPassword();
            String[] parts = username.split("\\\\", 2);
            if (parts.length != 2) {
                parts = username.split("\\@", 2);
                if (parts.length == 2) {
                    username = parts[1] + "\\" + parts[0];
                }
            }
            try {
                String key = CryptoUtil.getVncKey();
                if (key != null) {
                    ret = CryptoUtil.encryptAes(username + "|" + password, key);
                }
            } catch (Exception e) {
                // ignored, no credentials are returned
            }

        }

        return ret;
    }

    @Override
    public void onOpen(int channel) {

    }

    @Override
    public void onClose(int channel) {

    }

    @Override
    public boolean handleMessage(int channel, String message) {
        // Without a listener there is no way to answer, so the message is reported as unhandled.
        if (message == null || message.isEmpty() || listener == null) {
            return false;
        }

        String response = null;
        // The anchored pattern accepts only the exact text "get:credentials".
        if (message.matches("^get:credentials$")) {
            response = buildCredentials();
        }

        if (response != null) {
            listener.sendText(channel, response);
            return true;
        }
        return false;
    }
}
