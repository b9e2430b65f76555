package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outgoing request carrying account credentials and the lock password's hash. It is only ever
 * serialized; parsing a reply is unsupported.
 */
public class LockCredentials implements Request {

    private String username;

    private String password;

    private int lockPwType;

    private String lockPwHash;

    private String lockPwSalt;

    private String token;

    public LockCredentials(String username, String password,
                           int lockPwType, String lockPwHash, String lockPwSalt,
                           String token) {
        this.username = username;
        this.lockPwType = lockPwType;
        this.lockPwHash = lockPwHash;
        this.password = password;
        this.lockPwSalt = lockPwSalt;
        this.token = token;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("username", username);
        jo.put("pw", password);
        jo.put("lock_pw_type", lockPwType);
        // With a salt, hash and salt travel in one field as "hash;salt", e.g. "ab12" and "s9" give
        // "ab12;s9". Without a salt, only the hash is sent.
        if (lockPwSalt != null) {
            jo.put("lock_pw_hash", lockPwHash + ";" + lockPwSalt);
        } else {
            jo.put("lock_pw_hash", lockPwHash);
        }
        jo.put("token", token);
        return jo;
    }

    @Override
    public void fromJson(JSONObject jo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEndpoint() {
        return SafeMobileApplication.server.getSyncPwdUrl();
    }

}
