/*
 * Process-wide singleton that decides whether a lock screen must be shown and tracks open
 * activities so they can all be finished together. init must run before any lock check, because
 * lockSettings is null until then. hasLock records that a lock screen is up or being launched.
 * ChooseLockHelper and the unlock activities set and clear it, and shouldLock refuses while it is
 * true, so lock screens do not stack.
 */
package com.pelsavio.virdroid.lockscreen;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.HashSet;

public class LockManager {
  private static volatile LockManager instance = null;
  private static HashSet<String> ignoredActivities;
  private static HashSet<Activity> activities;
  private LockSettings lockSettings;
  private boolean hasLock = false;

  /**
   * @return Singleton instance of this class
   */
  public static LockManager getInstance() {
    // The static sets are created together with the instance inside this lock, so each is made
    // once, on the first call.
    synchronized (LockManager.class) {
      if (instance == null) {
        instance = new LockManager();
        ignoredActivities = new HashSet<String>();

        activities = new HashSet<Activity>();
      }
    }
    return instance;
  }

  private LockManager() {
    hasLock = false;
  }

  private boolean isIgnored(Activity activity) {
    String name = activity.getClass().getName();
    if (ignoredActivities.contains(name)) {
      Log.d("LockManager", "ignore activity " + name);
      return true;
    }
    return false;
  }

  private boolean shouldLock(Activity activity) {
    // Example: with a passcode set and no lock showing, an ordinary activity gets true; the two
    // unlock activities always get false, so they never lock over themselves.
    if (activity instanceof PasswordUnlockActivity || activity instanceof PatternUnlockActivity) {
      Log.d("LockManager", "shouldLockSceen: is lock activity");
      return false;
    } else if (!this.isLockPasswordSet()) {
      Log.d("LockManager", "shouldLockSceen:lock passcode not set.");
      return false;
    } else if (hasLock) {
      Log.d("LockManager", "shouldLockSceen:mHasLock=" + hasLock);
      return false;
    }
    Log.d("LockManager", "shouldLockSceen: true");
    return true;
  }

  public void registerActivity(Activity activity) {
    // Activities whose class name is in ignoredActivities are never added, so finishActivities
    // leaves them open.
    if (isIgnored(activity)) {
      return;
    }
    activities.add(activity);

  }

  public void unregisterActivity(Activity activity) {
    activities.remove(activity);

  }

  public void launchLockIfNeeded(Activity activity, int requestCode) {
    if (shouldLock(activity)) {
      new ChooseLockHelper(activity).launchVerify(requestCode);
    }
  }

  public void onActivityPaused(Activity activity) {
  }

  public void onActivityResumed(Activity activity) {
  }

  public void onActivityStarted(Activity activity) {
  }

  public void onActivityStopped(Activity activity) {
  }

  public void init(Application application) {
    if (lockSettings == null)
      lockSettings = new LockSettings(application);

  }

  public void setHasLock(boolean hasLock) {
    synchronized (this) {
      this.hasLock = hasLock;
    }
  }

  public boolean getHasLock() {
    synchronized (this) {
      return this.hasLock;
    }
  }

  public boolean isLockPasswordSet() {
    return lockSettings.isLockPasswordSet();
  }

  /**
   * Finishes every registered activity that is not already finishing; the unlock screens call this
   * when signing out or leaving through back.
   */
  public void finishActivities() {
    if (activities.size() > 0) {

      for (Activity activity : activities) {
        if (null != activity && !activity.isFinishing()) {
          activity.finish();
        }
      }
    }
  }
}
