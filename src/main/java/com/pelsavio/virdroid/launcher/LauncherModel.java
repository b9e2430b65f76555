/*
 * Keeps the launcher's app list and reacts to three change broadcasts by sending LocaleRequests. A
 * successful policy reply replaces the app rows in AppInfoDatabase; a changed wallpaper URL is
 * stored in preferences. Each then sends a package-local broadcast ("apps_changed" or
 * "wallpaper_changed"). Separately, startLoader posts a LoaderTask to a shared background thread,
 * which reads the visible apps into appModel and hands them to the registered Callbacks through
 * uiExecutor. lock guards loaderTask and callbacks. setCallbacks must run before the first load,
 * since the task dereferences the callbacks field directly.
 */
package com.pelsavio.virdroid.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.protocol.AppListResponse;
import com.pelsavio.virdroid.protocol.LocaleRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LauncherModel extends BroadcastReceiver {
	private static final String LOG_TAG = "LauncherModel";
	/**
	 * One loader thread, started in the static initializer, is shared by every instance, so posted
	 * tasks run one at a time in post order.
	 */
	private static final HandlerThread loaderThread = new HandlerThread("launcher-loader");
	private static final Handler loaderHandler;
	
	private final SafeMobileApplication app;
	private final Object lock = new Object();
	private LoaderTask loaderTask;
	private ItemList appModel;
	/**
	 * Held weakly so the model does not keep the bound object alive; a collected target reads as
	 * null in the loader.
	 */
	private WeakReference<Callbacks> callbacks;
	private SharedPreferences preferences;
	private RunnableQueue uiExecutor = new RunnableQueue();
	
	static {
		loaderThread.start();
		loaderHandler = new Handler(loaderThread.getLooper());
	}
	
	public LauncherModel(SafeMobileApplication app) {
		this.app = app;
		this.appModel = new ItemList();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}
	
	private void reloadPolicy() {
		LocaleRequest request = new LocaleRequest(2);
		// The username is attached only when "pref_password_login" is true, which is the default;
		// a missing username is sent as "".
		if (preferences.getBoolean("pref_password_login", true)) {
			request.setUsername(preferences.getString("pref_username", ""));
		}
		RequestManager.getInstance().send(request, new RequestCallback() {

			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(Object result) {
				// Failures are cast to AppListResponse and otherwise ignored, so the database
				// keeps its previous rows.
				onPolicyIgnored((AppListResponse) result);
			}

			@Override
			public void onSuccess(Object result) {
				onPolicyLoaded((AppListResponse) result);
			}
			
			public void onPolicyLoaded(AppListResponse response) {
				Log.d(LOG_TAG, "reloadPolicy result: success");
				AppInfoDatabase db = AppInfoDatabase.getInstance();
				// The database is updated before the broadcast so that listeners reacting to
				// "apps_changed" read the new rows.
				db.replaceAppInfos(response.getAppList());
				
				Intent intent = new Intent("apps_changed");
				intent.setPackage(app.getPackageName());
				LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
			}

			public void onPolicyIgnored(AppListResponse response) {
			}
		});
	}
	
	private void reloadWallpaper() {
		LocaleRequest request = new LocaleRequest(1);
		if (preferences.getBoolean("pref_password_login", true)) {
			request.setUsername(preferences.getString("pref_username", ""));
		}
		RequestManager.getInstance().send(request, new RequestCallback() {

			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(Object result) {
				onWallpaperIgnored((AppListResponse) result);
			}

			@Override
			public void onSuccess(Object result) {
				onWallpaperLoaded((AppListResponse) result);
			}
			
			public void onWallpaperLoaded(AppListResponse response) {
				// Stores and broadcasts only when the reply has a URL that differs from the stored
				// one. E.g. stored null and reply "u" gives store plus broadcast; a second
				// identical reply does nothing. commit() writes synchronously, so receivers see
				// the new value.
				if (response.getWallpaperUrl() == null) {
					return;
				}
				String url = preferences.getString("pref_wallpaper", null);
				if (!response.getWallpaperUrl().equals(url)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("pref_wallpaper", response.getWallpaperUrl());
					editor.commit();
					Intent intent = new Intent("wallpaper_changed");
					intent.setPackage(app.getPackageName());
					LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
				}
			}
			
			public void onWallpaperIgnored(AppListResponse response) {
			}
		});
	}
	
	/**
	 * Loads the visible apps on the loader thread and binds them to the registered Callbacks; a
	 * load still running is cancelled.
	 */
	public void startLoader() {
		// Cancelling the previous task keeps its results from being bound. If it is still queued
		// it returns early at its cancelled check; if it is running, resolveCallbacks returns
		// null.
		synchronized (lock) {
			if (loaderTask != null) {
				loaderTask.cancel();
			}
			loaderTask = new LoaderTask();
			loaderHandler.post(loaderTask);
		}
	}

	/**
	 * Leaves loaderTask set; the task clears the field itself when run finishes.
	 */
	public void cancelLoader() {
        synchronized (lock) {
            if (loaderTask != null) {
                loaderTask.cancel();
            }
        }
    }
	
	 public void setCallbacks(Callbacks callbacks) {
        synchronized (lock) {
            this.callbacks = new WeakReference<Callbacks>(callbacks);
        }
    }
	 
	public interface Callbacks {
		public void bindApps(ArrayList<AppInfo> items);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "onReceive action=" + action);
		// POLICY_CHANGE reloads both policy and wallpaper, APP_CHANGE only the policy,
		// WALLPAPER_CHANGE only the wallpaper; any other action is only logged.
		if ("com.pelsavio.virdroid.action.POLICY_CHANGE".equals(action)) {
			reloadPolicy();
			reloadWallpaper();
			return;
		}
		if ("com.pelsavio.virdroid.action.APP_CHANGE".equals(action)) {
			reloadPolicy();
			return;
		}
		if ("com.pelsavio.virdroid.action.WALLPAPER_CHANGE".equals(action)) {
			reloadWallpaper();
			return;
		}
		 
	}	
	
	private class LoaderTask implements Runnable {
        LauncherModel owner = LauncherModel.this;
        /**
         * Set by cancel(); checked before loading and again in resolveCallbacks before binding.
         */
        private boolean cancelled;

        private void loadAllApps() {
            Log.d(LOG_TAG, "loadAndBindAllApps loadAllAppsByBatch");
            // Captures the callbacks current at load start so resolveCallbacks can tell whether
            // they were replaced during the load.
            final Callbacks loaderCallbacks = owner.callbacks.get();
            if (loaderCallbacks == null) {
                Log.w(LOG_TAG, "LoaderTask running with no launcher (loadAllAppsByBatch)");
                return;
            }
            if (cancelled) {
            	return;
            }
            
            //clear apps
            owner.appModel.clearItems();
            
            AppInfoDatabase db = AppInfoDatabase.getInstance();
            Cursor c = db.getVisibleApps();
            // An empty cursor binds null rather than an empty list, so bindApps must accept null.
            if (c.moveToFirst()) {
	            // Column indexes are looked up once per load, not per row.
	            int idIndex = c.getColumnIndex("_id");
	            int nameIndex = c.getColumnIndex("name");
	            int packageNameIndex = c.getColumnIndex("package_name");
	            int iconUrlIndex = c.getColumnIndex("icon_url");
	            int versionIndex = c.getColumnIndex("version");
	            int badgeIndex = c.getColumnIndex("badge");
	            int sortOrderIndex = c.getColumnIndex("sort_order");
	            
	            while (!c.isAfterLast()) {
	                int id = c.getInt(idIndex);
	                String name = c.getString(nameIndex);
	                String packageName = c.getString(packageNameIndex);
	                String iconUrl = c.getString(iconUrlIndex);
	                int version = c.getInt(versionIndex);
	                int badge = c.getInt(badgeIndex);
	                int sortOrder = c.getInt(sortOrderIndex);
	                
	                AppInfo info = new AppInfo();
	                info.id = id;
	                info.name = name;
	                info.packageName = packageName;
	                info.iconUrl = iconUrl;
	                info.versionCode = version;
	                info.badge = badge;
	                info.sortOrder = sortOrder;
	                owner.appModel.addItem(info);
	                c.moveToNext();
	            }
	            
	            // A null result (cancelled or callbacks replaced) makes the queued runnable log
	            // and skip binding.
	            final Callbacks callbacks = resolveCallbacks(loaderCallbacks);
	            final ArrayList<AppInfo> apps = owner.appModel.items;
	            owner.uiExecutor.enqueue(new Runnable() {
					
					@Override
					public void run() {
					     if (callbacks != null) {
		                    callbacks.bindApps(apps);
		                } else {
		                    Log.i(LOG_TAG, "not binding apps: no Launcher activity");
		                }
					}
				});
            } else {
            	final Callbacks callbacks = resolveCallbacks(loaderCallbacks);
            	owner.uiExecutor.enqueue(new Runnable() {
					
					@Override
					public void run() {
					     if (callbacks != null) {
		                    callbacks.bindApps(null);
		                } 
					}
				});
            }
            // Closing after enqueueing is fine because the queued runnables hold AppInfo objects,
            // not the cursor.
            if (c != null && !c.isClosed()) {
            	c.close();
            }
        }
        
        
        /**
         * Under lock, returns loaderCallbacks only if the task is not cancelled and the registered
         * callbacks are still the same object. E.g. if setCallbacks installs a new activity
         * mid-load, this returns null and the stale load is not bound.
         */
        Callbacks resolveCallbacks(Callbacks loaderCallbacks) {
            synchronized (owner.lock) {
                if (cancelled) {
                    return null;
                }

                if (owner.callbacks == null) {
                    return null;
                }

                final Callbacks callbacks = owner.callbacks.get();
                if (callbacks != loaderCallbacks) {
                    return null;
                }
                if (callbacks == null) {
                    Log.w(LOG_TAG, "no mCallbacks");
                    return null;
                }

                return callbacks;
            }

            
        }


		public void cancel() {
			synchronized(this) {
				// notify() wakes any thread waiting on this task's monitor, if one is waiting.
				cancelled = true;
				notify();
			}
			
		}

		@Override
		public void run() {
			loadAllApps();
			// Clears loaderTask only if it is still this task, so a newer task installed by
			// startLoader in the meantime is not erased.
			synchronized (owner.lock) {
                if (owner.loaderTask == this) {
                    owner.loaderTask = null;
                }
            }
		}
    }
}
