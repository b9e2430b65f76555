package com.pelsavio.virdroid.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own screen lock state, kept in the default SharedPreferences: the passcode hash and its
 * salt, the pattern hash, the password quality, the lock mode (0 none, 1 pattern, 2 PIN,
 * 3 password) and the quality the chooser was asked for.
 */
public class LockSettings {
  private static final String KEY_PASSWORD_HASH = "lockscreen.password_hash";
  private static final String KEY_PASSWORD_QUALITY = "lockscreen.password_type";
  private static final String KEY_SALT = "lockscreen.password_salt";
  private static final String KEY_PATTERN_HASH = "lockscreen.pattern_hash";
  private static final String KEY_PATTERN_ENABLED = "lockscreen.pattern_enabled";
  private static final String KEY_LOCK_MODE = "lockscreen.lock_mode";
  private static final String KEY_REQUESTED_QUALITY = "lockscreen.requested_quality";
  private static final String KEY_TACTILE_FEEDBACK = "lockscreen.tactile_feedback_enabled";
  private static final String KEY_LOCKOUT_DEADLINE = "lockscreen.lockout_attempt_deadline";

  // The passcode most recently chosen in this process, with its lock type.
  private static String cachedPassword;
  private static int cachedPasswordType;

  private final SharedPreferences prefs;

  public LockSettings(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  /**
   * Pattern cells as the digits '1' to '9', row by row (top left is '1').
   */
  public static String patternToString(List<LockPatternView.Cell> pattern) {
    if (pattern == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(pattern.size());
    for (LockPatternView.Cell cell : pattern) {
      sb.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
    }
    return sb.toString();
  }

  /**
   * Unsalted SHA-256 of the pattern's cell indexes; this is what saveLockPatternHash stores.
   */
  public static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
    if (pattern == null) {
      return null;
    }
    byte[] res = new byte[pattern.size()];
    for (int i = 0; i < res.length; i++) {
      LockPatternView.Cell cell = pattern.get(i);
      res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
    }
    return digest(res);
  }

  public static void updateCachedPassword(String password, int type) {
    cachedPassword = password;
    cachedPasswordType = type;
  }

  private static byte[] digest(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Quality of the stored lock: SOMETHING for a pattern, NUMERIC or ALPHABETIC for a passcode,
   * UNSPECIFIED when none is set.
   */
  public int getPasswordQuality() {
    if (isLockPatternEnabled()) {
      return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }
    if (prefs.getString(KEY_PASSWORD_HASH, null) == null) {
      return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }
    return prefs.getInt(KEY_PASSWORD_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
  }

  /**
   * The lock type reported to the server and to the remote VM: the stored password quality.
   */
  public int getLockType() {
    return getPasswordQuality();
  }

  /**
   * The lock mode shown in the menu: pattern, PIN, password (ALPHANUMERIC) or none.
   */
  public int getUnlockType() {
    switch (prefs.getInt(KEY_LOCK_MODE, 0)) {
      case 1:
        return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
      case 2:
        return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
      case 3:
        return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
      default:
        return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }
  }

  public void setLockMode(int mode) {
    prefs.edit().putInt(KEY_LOCK_MODE, mode).apply();
  }

  /**
   * Same scale and value as the lock mode: 0 none, 1 pattern, 2 PIN, 3 password.
   */
  public void setPasswordLevel(int level) {
    setLockMode(level);
  }

  public int getRequestedQuality() {
    return prefs.getInt(KEY_REQUESTED_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
  }

  public void setRequestedQuality(int quality) {
    prefs.edit().putInt(KEY_REQUESTED_QUALITY, quality).apply();
  }

  /**
   * Stores a passcode hash (as hashPassword makes it, or as the server returns it) and its quality.
   * The salt it was made with is kept by getSalt or saveLockSalt.
   */
  public void saveLockPassword(String passwordHash, int quality) {
    prefs.edit()
        .putString(KEY_PASSWORD_HASH, passwordHash)
        .putInt(KEY_PASSWORD_QUALITY, quality)
        .putBoolean(KEY_PATTERN_ENABLED, false)
        .apply();
  }

  public void saveLockSalt(String salt) {
    prefs.edit().putString(KEY_SALT, salt).apply();
  }

  /**
   * Stores a pattern hash (as patternToHash makes it).
   */
  public void saveLockPatternHash(byte[] hash) {
    prefs.edit().putString(KEY_PATTERN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP)).apply();
  }

  public void setLockPatternEnabled(boolean enabled) {
    prefs.edit().putBoolean(KEY_PATTERN_ENABLED, enabled).apply();
  }

  /**
   * The salt for passcode hashes; a random one is made and stored when none is set yet.
   */
  public String getSalt() {
    String salt = prefs.getString(KEY_SALT, null);
    if (salt == null) {
      salt = Long.toHexString(new SecureRandom().nextLong());
      saveLockSalt(salt);
    }
    return salt;
  }

  /**
   * Hex SHA-256 of the passcode followed by the salt, as bytes.
   */
  public byte[] hashPassword(String password) {
    if (password == null) {
      return null;
    }
    byte[] hash = digest((password + getSalt()).getBytes());
    StringBuilder hex = new StringBuilder(hash.length * 2);
    for (byte b : hash) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString().getBytes();
  }

  public boolean checkPassword(String password) {
    String stored = prefs.getString(KEY_PASSWORD_HASH, null);
    return stored != null && password != null
        && stored.equals(new String(hashPassword(password)));
  }

  public boolean checkPattern(List<LockPatternView.Cell> pattern) {
    String stored = prefs.getString(KEY_PATTERN_HASH, null);
    return stored != null && pattern != null
        && Arrays.equals(Base64.decode(stored, Base64.NO_WRAP), patternToHash(pattern));
  }

  public boolean isLockPatternEnabled() {
    return prefs.getBoolean(KEY_PATTERN_ENABLED, false)
        && prefs.getString(KEY_PATTERN_HASH, null) != null;
  }

  public boolean isLockPasswordEnabled() {
    int quality = getPasswordQuality();
    return quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
        || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
  }

  /**
   * True when a pattern or a passcode is set, so the app has something to lock with.
   */
  public boolean isLockPasswordSet() {
    return isLockPatternEnabled() || isLockPasswordEnabled();
  }

  public boolean isTactileFeedbackEnabled() {
    return prefs.getBoolean(KEY_TACTILE_FEEDBACK, true);
  }

  /**
   * The stored lockout end in SystemClock.elapsedRealtime() milliseconds, or 0 when none is stored
   * or it has passed.
   */
  public long getLockoutAttemptDeadline() {
    long deadline = prefs.getLong(KEY_LOCKOUT_DEADLINE, 0L);
    if (deadline < SystemClock.elapsedRealtime()) {
      return 0L;
    }
    return deadline;
  }

  /**
   * Removes the passcode and the pattern. The lock mode and the salt stay as they were.
   */
  public void clearLock() {
    prefs.edit()
        .remove(KEY_PASSWORD_HASH)
        .remove(KEY_PASSWORD_QUALITY)
        .remove(KEY_PATTERN_HASH)
        .remove(KEY_PATTERN_ENABLED)
        .apply();
  }

  /**
   * Forgets every lock setting, as on sign-out.
   */
  public void reset() {
    prefs.edit()
        .remove(KEY_PASSWORD_HASH)
        .remove(KEY_PASSWORD_QUALITY)
        .remove(KEY_SALT)
        .remove(KEY_PATTERN_HASH)
        .remove(KEY_PATTERN_ENABLED)
        .remove(KEY_LOCK_MODE)
        .remove(KEY_REQUESTED_QUALITY)
        .remove(KEY_LOCKOUT_DEADLINE)
        .apply();
    updateCachedPassword(null, 0);
  }
}
