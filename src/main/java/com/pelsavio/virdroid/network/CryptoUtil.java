/*
 * Holds the user's credentials and session values. It picks the cipher subclass, by a mode number
 * from the server, that turns the password into what is sent at login. create builds the subclass,
 * records the mode and runs init, which stores name, password, salt and timestamp and derives the
 * short name. The session token lives in AccountManager's static field, while keyBase64 and the
 * VNC token belong to each instance. Static helpers derive the VNC key from the current
 * credentials, AES-encrypt with a key string, and seal stored passwords with the native library.
 */
package com.pelsavio.virdroid.network;

import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.util.NativeCryptoUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {
    protected static final char[] UPPER_HEX_CHARS = "0123456789ABCDEF".toCharArray();
    protected String password;
    protected String name;
    protected String salt;
    protected String shortName;
    protected String timestamp;
    private String keyBase64;
    private String vncToken;
    private int mode;

    protected CryptoUtil() {
    }

    /**
     * Modes 0 to 3 map to the plain, Blowfish, name-keyed Blowfish and null ciphers, and any other
     * value throws. The result is null when a subclass init fails, e.g. when BlowfishCipher cannot
     * get its digest.
     */
    public static CryptoUtil create(int mode, String name, String password, String salt, String timestamp) {
        CryptoUtil cu;
        switch (mode) {
            case 0:
                cu = new PlainCipher();
                break;
            case 1:
                cu = new BlowfishCipher();
                break;
            case 2:
                cu = new NamedCipher();
                break;
            case 3:
                cu = new NullCipher();
                break;
            default:
                throw new RuntimeException("Unsupported encryption type requested by server");
        }
        cu.setMode(mode);
        return cu.init(name, password, salt, timestamp);
    }

    public void setMode(int mode) {
        this.mode = mode;

    }

    public CryptoUtil init(String name, String password, String salt, String timestamp) {
        this.name = name;
        if (this.name.contains("\\")) {
            this.shortName = this.name.substring(this.name.indexOf("\\") + 1);
        }
        this.password = password;
        this.salt = salt;
        this.timestamp = timestamp;
        return this;
    }

    public String getUsername() {
        return this.name;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getPassword() {
        return this.password;
    }

    // The session token is the one AccountManager drops when another server is typed.
    public String getToken() {
        return AccountManager.token;
    }

    public void setToken(String token) {
        // Writes the static AccountManager.token, so every CryptoUtil sees the new value and
        // AccountManager.clearToken resets it.
        AccountManager.token = token;
    }

    public String getKeyBase64() {
        return this.keyBase64;
    }

    public void setKeyBase64(String keyBase64) {
        this.keyBase64 = keyBase64;
    }

    public String getVncToken() {
        return this.vncToken;
    }

    public void setVncToken(String vncToken) {
        this.vncToken = vncToken;
    }

    public abstract String getEncryptedPassword();

    public abstract String encryptNewPassword(String newPassword);

    public abstract String encrypt(String str);

    public abstract String decrypt(String str);

    public static String getVncKey() {
        // Reads the application-wide credentials, so the result is null until they are set and
        // while no VNC token has been received.
        CryptoUtil cu = SafeMobileApplication.credentials;
        if (cu == null) {
            Log.w("CryptoUtil", "cryptoUtil is null");
            return null;
        }
        String vncToken = cu.getVncToken();
        if (vncToken == null) {
            Log.w("CryptoUtil", "vncToken is null");
            return null;
        }
        // Every second character of the VNC token
        StringBuilder sb = new StringBuilder();
        // Keeps indexes 0, 2, 4 and so on, so "a1b2c3" gives "abc". An odd length keeps the last
        // character.
        for (int i = 0; i < vncToken.length(); i += 2) {
            sb.append(vncToken.charAt(i));
        }
        return sb.toString();
    }

    public static String encryptAes(String message, String keyStr) {
        String base64Str = null;
        try {
            // The UTF-8 bytes of keyStr serve as both the AES key and the IV, so keyStr must
            // encode to exactly 16 bytes. Other lengths throw, and the method returns null.
            byte[] iv = keyStr.getBytes("UTF-8");
            byte[] key = iv;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] byteArray = cipher.doFinal(message.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line, unlike the DEFAULT encoding on the Blowfish
            // path.
            base64Str = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("CryptoUtil", "", e);
        }
        return base64Str;
    }

    // Stored passwords are sealed by the native library only when it is in use.
    public static String encryptPassword(String p) {
        return SafeMobileApplication.useNativeCrypto ? encryptNative(p) : p;
    }

    public static String decryptPassword(String ctext) {
        return SafeMobileApplication.useNativeCrypto ? decryptNative(ctext) : ctext;
    }

    public static String encryptNative(String p) {
        String en = null;
        try {
            if (p == null || p.isEmpty()) {
                Log.d("CryptoUtil", "encrypt p is null or empty");
            } else {
                // Mode 1 with no key is used here, against mode 2 with a hex key in
                // BlowfishCipher; decryptNative passes the same 1 and null.
                en = Base64.encodeToString(NativeCryptoUtil.encrypt(p, 1, null), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.d("CryptoUtil", "", e);
        }
        return en;
    }

    public static String decryptNative(String ctext) {
        String str = null;
        try {
            // Null or empty input, or any failure, gives null, just as in encryptNative.
            if (ctext == null || ctext.isEmpty()) {
                Log.d("CryptoUtil", "decrypt p is null or empty");
            } else {
                str = new String(NativeCryptoUtil.decrypt(Base64.decode(ctext, Base64.NO_WRAP), 1, null), "UTF-8");
            }
        } catch (Exception e) {
            Log.d("CryptoUtil", "", e);
        }
        return str;
    }
}
