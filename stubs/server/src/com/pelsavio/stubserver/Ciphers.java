/*
 * Stand-in for the management server, which can't be had here (see StubServer).
 * The server side of the client's ciphers (network/PlainCipher, BlowfishCipher, NamedCipher). The
 * client builds them as CryptoUtil.create(encryption, username, password, salt, timestamp), with
 * salt and timestamp from the config, and sends getEncryptedPassword() as the login password:
 *   0 PlainCipher    - the password as it is; tokens as they are.
 *   1 BlowfishCipher - key = SHA-1(salt + password); sends
 *                      Blowfish(base64(key) + "$" + timestamp + "$" + random hex), Base64.
 *   2 NamedCipher    - key = SHA-1(salt + bare lower-case user name); sends
 *                      Blowfish(password + "$" + timestamp + "$" + random hex), Base64.
 *   3 (NullCipher + NTLM) is refused by this stand-in.
 * Tokens the server hands out are encrypted with the same key (plus "$" + random hex, which the
 * client's decrypt strips), and tokens the client sends back are decrypted with it.
 */
package com.pelsavio.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Ciphers {
    private static final SecureRandom RANDOM = new SecureRandom();

    final int mode;
    private final SecretKeySpec key;
    private final String keyBase64;

    private Ciphers(int mode, byte[] keyBytes) {
        this.mode = mode;
        this.key = keyBytes == null ? null : new SecretKeySpec(keyBytes, "Blowfish");
        this.keyBase64 = keyBytes == null ? null : Base64.getEncoder().encodeToString(keyBytes);
    }

    /** The cipher the client builds for this user, password and salt under the given mode. */
    static Ciphers forUser(int mode, String username, String password, String salt) {
        switch (mode) {
            case 0:
                return new Ciphers(0, null);
            case 1:
                return new Ciphers(1, sha1(salt + password));
            case 2:
                return new Ciphers(2, sha1(salt + bareName(username).toLowerCase(Locale.US)));
            default:
                throw new IllegalArgumentException("encryption mode " + mode + " is not supported by the stand-in");
        }
    }

    /** "DOMAIN\\user" and "user@domain" give "user", as NamedCipher does. */
    static String bareName(String name) {
        int i = name.indexOf('\\');
        if (i != -1) {
            return name.substring(i + 1);
        }
        int at = name.indexOf('@');
        return at == -1 ? name : name.substring(0, at);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 255));
        }
        return sb.toString();
    }

    String encrypt(String text) {
        if (mode == 0 || text == null) {
            return text;
        }
        try {
            Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] out = c.doFinal((text + "$" + randomHex(16)).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text does not decrypt with this key. */
    String decrypt(String text) {
        if (mode == 0 || text == null) {
            return text;
        }
        try {
            Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            String plain = new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
            int i = plain.lastIndexOf('$');
            return i == -1 ? null : plain.substring(0, i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the password field of a login / chpwd against the stored password. Returns the
     * timestamp that came with it ("" when none, as in mode 0), or null when it does not match.
     */
    String checkPassword(String sent, String storedPassword) {
        if (sent == null) {
            return null;
        }
        if (mode == 0) {
            return sent.equals(storedPassword) ? "" : null;
        }
        String plain = decrypt(sent);
        if (plain == null) {
            return null;
        }
        String secret = plain;
        String timestamp = "";
        int i = plain.lastIndexOf('$');
        if (i != -1) {
            secret = plain.substring(0, i);
            timestamp = plain.substring(i + 1).trim();
        }
        secret = secret.trim();
        boolean ok = mode == 1 ? secret.equals(keyBase64) : secret.equals(storedPassword);
        return ok ? timestamp : null;
    }

    private static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
