/*
 * Shows a remote session's screen on a SurfaceView and forwards local input to it. The view's
 * surface goes to the UniaManager singleton as it is created and destroyed, and touch, trackball
 * and key events pass through a FitToScreenInputHandler built in onCreate. Connection events
 * arrive as local broadcasts in actionReceiver, which shows or dismisses the progress dialog,
 * pings for a reconnect, or calls quitHybrid to show one of the dialogs prepared in onCreate;
 * their exit buttons and sign-out end in backToLauncher, which clears the static running flag and
 * finishes. onResume adds floating WindowManager overlays (watermark, home button, network-quality
 * box) and onPause removes them. Static fields expose the live instance, the running flag and the
 * watermark text to other classes.
 */
package com.pelsavio.virdroid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.protocol.DensityRange;
import com.pelsavio.virdroid.protocol.StopUniaRequest;
import com.pelsavio.virdroid.protocol.BasicResponse;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.lockscreen.ChooseLockGeneric;
import com.pelsavio.virdroid.lockscreen.LockManager;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.util.FitToScreenInputHandler;
import com.pelsavio.virdroid.util.InputEventHandler;
import com.pelsavio.virdroid.util.PermissionUtils;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.VirtualDevice;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.camera.VirtualCamera;
import com.pelsavio.virdroid.vds.misc.VirtualImeChannel;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.vmi.android.R;

import java.util.Timer;

public class HybridActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
    public static final String TAG = "HybridActivity";

    public static final String INTENT_KEY_LIB_PATH = "libpath";
    /**
     * Watermark text shared by all instances; onResume draws the overlay only when it is
     * non-empty, and updateWatermark redraws it whenever it is non-null.
     */
    public static String sWaterMark;
    /**
     * Set true in onCreate and set false only in backToLauncher; isRunning reports it.
     */
    private static boolean sRunning = false;
    /**
     * Published at the end of onCreate and cleared in onDestroy, so getInstance returns null
     * before creation completes and after destruction.
     */
    private static HybridActivity hybridInstance;
    /**
     * The remote screen is drawn on this view; its holder callback passes each new surface to
     * mUniaManager and passes null when the surface is destroyed.
     */
    private SurfaceView mContentView;

    public static HybridActivity getInstance() {
        return hybridInstance;
    }

    /**
     * Set true when the user confirms a reconnect in mReconnectDialog. Once it is set, a
     * disconnect of type 0 no longer raises the reconnect dialog for the rest of this instance's
     * life.
     */
    private boolean mShouldAbort = false;
    /**
     * True between onStart and onStop; backToLauncher brings the launcher forward only while this
     * is true.
     */
    private boolean mIsVisible = false;
    /**
     * Built in onCreate from the protocol implementation, the manager and the content view; every
     * touch, trackball and non-volume key event ends up here.
     */
    public InputEventHandler mInputHandler;
    private LoginManager mLoginManager;
    private UniaManager mUniaManager;
    private InRfbProtocolImpl mInRfbProtocolImpl;
    /**
     * The four dialogs are built once in onCreate and cannot be cancelled by back or an outside
     * tap; quitHybrid chooses among the first three by message id.
     */
    private AlertDialog mReconnectDialog;
    private AlertDialog mTerminatedDialog;
    private AlertDialog mKickedDialog;
    private AlertDialog mSignOutDialog;
    /**
     * Floating home button added in onResume when its preference is on, and removed and nulled in
     * onPause.
     */
    private BackHomeView mBackHomeView;
    private WatermarkView mWatermarkView;
    private SharedPreferences mPref;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName admin;
    /**
     * When false, onStop does not send cover state 1 to the settings channel; changed through
     * setShouldHintUserLeave.
     */
    private boolean mShouldHintUserLeave = true;

    /**
     * Records whether onCreate launched the network indicator guide, so the QR scan guide is held
     * back instead of opening over it.
     */
    private boolean mIsShowNetworkIndicatorGuide;
    /**
     * A QR guide held back by onCreate; the next onResume consumes this flag and launches the
     * guide once.
     */
    private boolean mShowQrScanGuideNeeded;
    private ImageView mRttBox;
    private BroadcastReceiver mRttBoxRotateReceiver;
    private Timer mRttTimer;
    /**
     * Last level passed to updateRttBox while the box existed; the rotate handler maps 1 to the
     * good icon, 2 to the unstable icon and any other value to the bad icon.
     */
    private int mNetworkQuality;
    /**
     * Shown in onResume, hidden in onPause and removed from the window in onVirtualCameraStop,
     * each step guarded by a null check.
     */
    private CheckBox mCbCameraMode;
    /**
     * Camera switch overlay; onVirtualCameraStart creates it only when none exists and the device
     * has more than one camera.
     */
    private ImageView mIvSwitchCamera;
    /**
     * Registered in onResume and unregistered in onPause, so rotations only reach it while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mRotateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.ROTATE".equals(intent.getAction())) {
                int rotation = intent.getIntExtra("extra.ROTATION", -1);
                // A ROTATION_180 broadcast leaves the icon as it is. For other rotations the icon
                // comes from VdsRotationController.rotation, not from this extra, and a missing
                // extra (-1) also leads to a refresh.
                if (rotation == Surface.ROTATION_180) return;

                if (mIvSwitchCamera != null) {
                    mIvSwitchCamera.setImageResource(getSwitchCameraBtnRes());
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered for connectivity changes in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mNetworkChangeReceiver;
    /**
     * Handles the local broadcasts listed in the filter built in onCreate, one handler per action;
     * it is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsavio.virdroid.action.BACK_LAUNCHER".equals(action)) {
                // While the lock screen is up, a request to return to the launcher is dropped and
                // the remote view stays open.
                if (ChooseLockGeneric.isLockScreenActive()) {
                    return;
                }
                backToLauncher();
            } else if ("com.pelsavio.virdroid.action.LOG_OUT".equals(action)) {
                signOut();
            } else if ("com.pelsavio.virdroid.service.DISCONNECT".equals(action)) {
                // With no extra the type is -1, which matches no case in onDisconnect, so only the
                // progress dialog is dismissed.
                final int disconnectType = intent.getIntExtra("disconnect_type", -1);
                onDisconnect(disconnectType);
            } else if ("com.pelsavio.virdroid.service.FINISHED_CONNECT".equals(action)) {
                onFinishConnect();
            } else if ("com.pelsavio.virdroid.service.START_CONNECT".equals(action)) {
                onStartConnect();
            } else if ("com.pelsavio.virdroid.action.FAILED_LAUNCH_APP".equals(action) || "com.pelsavio.virdroid.action.FAILED_LAUNCH_INSTALLING_APP".equals(action)) {
                backToLauncher();
            } else if ("com.pelsavio.virdroid.service.FIRST_IMAGE_READY".equals(action)) {
                onImageReady();
            } else if ("com.pelsavio.virdroid.service.NETWORK_SLOW".equals(action)) {
                final int elapsed = intent.getIntExtra("network_slow", -1); // Ignore for now
                onNetworkSlow(elapsed);
            } else if ("action.VIRTUAL_CAMERA_START".equals(action)) {
                onVirtualCameraStart();
            } else if ("action.VIRTUAL_CAMERA_STOP".equals(action)) {
                onVirtualCameraStop();
            } else if ("action.WATERMARK_CHANGE".equals(action)) {
                updateWatermark();
            } else if ("action.NETWORK_QUALITY_CHANGE".equals(action)) {
                // With no extra the level is 0. updateRttBox logs 0 as unknown but still stores
                // it, so after a later rotation the box shows the bad icon because 0 is neither 1
                // nor 2.
                int qualityLevel = intent.getIntExtra("extra.VALUE", 0);
                updateRttBox(qualityLevel);
            } else {
                Log.e(TAG, "actionReceiver unknown action: " + action);
            }
        }
    };

    /**
     * Runs the dismissal on the UI thread whichever thread calls it; onFinishConnect also uses it
     * when covers launch on connect.
     */
    private void onImageReady() {
        runOnUiThread(new Runnable() {
            public void run() {
              Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * The progress dialog appears only when neither the terminated nor the kicked dialog is on
     * screen, so a connect attempt never hides a final message.
     */
    private void onStartConnect() {
        if ((mTerminatedDialog == null || !mTerminatedDialog.isShowing())
                && (mKickedDialog == null || !mKickedDialog.isShowing())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have started finishing between posting and running this,
                    // and no dialog is shown then.
                    if(isFinishing()) {
                        return;
                    }
                    Utils.showProgressDialog(HybridActivity.this, null, false);
                    // The toast is shown when Utils reports a mobile data connection, so the user
                    // sees the Wi-Fi warning while connecting.
                    if (Utils.isMobileConnected(HybridActivity.this)) {
                        Toast.makeText(HybridActivity.this, R.string.wifi_unavailable_toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void onFinishConnect() {
        // With this flag set, a finished connection ends the loading state without waiting for
        // FIRST_IMAGE_READY and tells the settings channel the cover state is 0.
        if (SafeMobileApplication.launchCoverOnConnect) {
            onImageReady();

            // The lookup by channel name may return null when that channel is not present, hence
            // the guard.
            VirtualSettingsChannel settingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualSettingsChannel.getChannelName());
            if (settingsChannel != null) {
                settingsChannel.notifyLaunchCover(0);
            }
        }
    }

    /**
     * Maps a disconnect code to an outcome. 0 shows the reconnect dialog unless mShouldAbort is
     * set; 1 always shows it; 2 shows the kicked dialog; 3 through 11 show the terminated dialog,
     * and 3 also clears user apps; -2 pings and then reconnects or leaves. Any other code only
     * dismisses the progress dialog.
     */
    private void onDisconnect(final int type) {
        Log.d(TAG, "onDisconnect type:" + type);

        runOnUiThread(new Runnable() {
            public void run() {
              Utils.dismissProgressDialog();
              switch (type) {
                  case 0:
                      Log.d(TAG, "onDisconnect mShouldAbort:" + mShouldAbort);
                      if (!mShouldAbort) {
                          quitHybrid(R.string.reconnect_message);
                      }
                      break;
                  case 1:
                      quitHybrid(R.string.reconnect_message);
                      break;
                  case 2:
                      quitHybrid(R.string.kicked_off_message);
                      break;
                  case 3:
                      quitHybrid(R.string.server_not_available);
                      // AlertDialog.show returns at once, so the user app list is cleared while
                      // the terminated dialog is already on screen.
                      AppInfoDatabase.getInstance().clearUserApps();
                      break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                      quitHybrid(R.string.server_not_available);
                      break;
                  case -2:
                      // A reconnect needs the session's account, token and server; if any of them
                      // is null, the terminated dialog is shown instead of a ping.
                      if(SafeMobileApplication.unia==null||SafeMobileApplication.vncToken==null||SafeMobileApplication.server==null)
                          quitHybrid(R.string.server_not_available);
                      else{
                          Log.d(TAG,"rmx close,try to ping unia");
                          mLoginManager.pingUnia(new LoginManager.PingListener() {
                              @Override
                              public void onPingSuccess() {
                                  // The ping answers asynchronously and may arrive after the
                                  // activity has begun finishing; both callbacks then do nothing.
                                  if(isDestroyed()||isFinishing())
                                      return;
                                  Log.d(TAG,"connect rmx in remote view");
                                  doStartUnia(SafeMobileApplication.unia,SafeMobileApplication.densityRange,SafeMobileApplication.vncToken);
                              }

                              @Override
                              public void onPingFailure() {
                                  if(isDestroyed()||isFinishing())
                                      return;
                                  Log.d(TAG,"ping unia fail,back to launcher");

                                  // An id of 0 makes quitHybrid skip every dialog and go straight
                                  // to the launcher.
                                  quitHybrid(0);
                              }
                          });

                      }
                    break;
                  default:
                      break;
              }
            }

        });
    }

    /**
     * Builds the connect intent through LoginManager and starts the service with it. The token
     * travels under the extra key "toke", so a reader has to use that exact string.
     */
    private void doStartUnia(String account, DensityRange density, String token){
        Intent intentService = mLoginManager.buildServiceIntent(HybridActivity.this, account, density);
        intentService.setAction("com.pelsavio.virdroid.action.CONNECT_UNIA");
        intentService.putExtra("toke", token);
        startService(intentService);
    }

    /**
     * Hides the virtual keyboard and disconnects before anything else, so the session is closed
     * whichever dialog follows. An id of 0, or an activity that is already finishing, leads
     * straight to the launcher with no dialog.
     */
    private void quitHybrid(final int resId) {
        hideVime();
        mUniaManager.disconnect();
        if (resId == 0 || isFinishing()) {
            backToLauncher();
            return;
        }
        // The message picks its dialog; the dialog's buttons decide between reconnect and exit.
        AlertDialog dialog = resId == R.string.reconnect_message ? mReconnectDialog
                : resId == R.string.kicked_off_message ? mKickedDialog : mTerminatedDialog;
        // Replaces the text set in the builder. For example, server_not_available shown through
        // mTerminatedDialog overrides session_terminated_message.
        dialog.setMessage(getString(resId));
        dialog.show();
    }

    /**
     * Disconnects first, then sends the stop-unia request. Success, failure and error leave for
     * the launcher; onFinish only hides the progress dialog.
     */
    private void signOut() {
        StopUniaRequest request = new StopUniaRequest();
        // The credentials must be set before sign-out, because their getters are called without a
        // null check.
        request.setUsername(SafeMobileApplication.credentials.getUsername());
        request.setToken(SafeMobileApplication.credentials.getToken());
        Utils.showProgressDialog(this, null, false);
        mUniaManager.disconnect();
        // The progress dialog is dismissed both in onFinish and in each outcome callback, and
        // every outcome except onFinish leaves through exit.
        RequestManager.getInstance().send(request, new RequestCallback<BasicResponse>() {

            @Override
            public void onFinish() {
                Utils.dismissProgressDialog();
            }

            @Override
            public void onSuccess(BasicResponse response) {
                Utils.dismissProgressDialog();
                exit();
            }

            @Override
            public void onFailure(BasicResponse response) {
                Utils.dismissProgressDialog();
                exit();
            }

            @Override
            public void onError() {
                Utils.dismissProgressDialog();
                exit();
            }
        });
    }

    /**
     * Exit point shared by the dialog buttons and sign-out; it delegates to backToLauncher.
     */
    private void exit() {
        backToLauncher();
    }

    /**
     * Removes an existing overlay first, so at most one watermark window exists. It takes the full
     * display size at call time and is neither focusable nor touchable, so every touch passes to
     * the surface below.
     */
    private void addWatermark() {
        if (mWatermarkView != null) {
            removeWatermark();
        }
        mWatermarkView = new WatermarkView(this);
        mWatermarkView.setWatermark(sWaterMark);

        LayoutParams lp = new LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 0, 0,
                LayoutParams.TYPE_APPLICATION,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mWatermarkView, lp);
    }

    /**
     * A null watermark leaves no overlay. A non-null but empty string still adds one here, whereas
     * onResume skips empty text.
     */
    private void updateWatermark() {
        removeWatermark();
        if (sWaterMark != null) {
            addWatermark();
        }
    }

    /**
     * Nulls the field after removal, so repeated calls, as from onPause and updateWatermark, are
     * no-ops.
     */
    private void removeWatermark() {
        if (mWatermarkView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mWatermarkView);
            mWatermarkView = null;
        }
    }

    private void onNetworkSlow(int elapsed) {
    }

    /**
     * getTransformedPointer packs two coordinates into one int: x in the low 16 bits and y in the
     * bits above. For example 0x01F40064 gives x = 100 and y = 500. The shift is signed, so a set
     * top bit yields a negative y. The event is changed in place and returned.
     */
    private MotionEvent changeTouchCoordinatesToFullFrame(MotionEvent event)
    {
        float eventX = event.getX();
        float eventY = event.getY();

        int tp = mUniaManager.getTransformedPointer((int) eventX, (int) eventY);

        float x = 0xffff & tp;
        float y = tp >> 16;

        event.setLocation(x, y);
        return event;
    }

    /**
     * Public entry for touch input; onTouchEvent routes here, and every touch goes to the input
     * handler.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return mInputHandler.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mInputHandler.onTrackballEvent(event);
    }

    /**
     * Volume keys go to the framework so local volume still works. Back is only tracked and
     * consumed here, so that onKeyLongPress and onKeyUp can tell a long press from a short one.
     * Other keys go to the input handler, and super handles any it leaves unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        } else {
            boolean handled = mInputHandler.onKeyDown(keyCode, event);
            if (!handled) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyLongPress(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            KeyEvent buttonDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
            mInputHandler.onKeyDown(KeyEvent.KEYCODE_MENU, buttonDownEvent);
            KeyEvent buttonUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
            mInputHandler.onKeyUp(KeyEvent.KEYCODE_MENU, buttonUpEvent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            KeyEvent buttonDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
            mInputHandler.onKeyDown(KeyEvent.KEYCODE_HOME, buttonDownEvent);
            KeyEvent buttonUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            mInputHandler.onKeyUp(KeyEvent.KEYCODE_HOME, buttonUpEvent);
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyUp(keyCode, event);
        } else if (event.isTracking() && !event.isCanceled() && keyCode == KeyEvent.KEYCODE_BACK) {
            KeyEvent buttonDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            mInputHandler.onKeyDown(KeyEvent.KEYCODE_BACK, buttonDownEvent);
            KeyEvent buttonUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            mInputHandler.onKeyUp(KeyEvent.KEYCODE_BACK, buttonUpEvent);
            return true;
        } else {
            return mInputHandler.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        //if request permission, need set current Activity first
        PermissionUtils.setCurrentActivity(HybridActivity.this);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mContentView = new SurfaceView(HybridActivity.this);
        mContentView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "[main]surfaceCreated()");
                if (mUniaManager != null) {
                    mUniaManager.updateSurface(holder.getSurface());
                } else {
                    Log.e(TAG, "[main]surfaceCreated() mUniaManager null");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "[main]surfaceChanged(), w: " + width + ", h: " + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mUniaManager != null) {
                    mUniaManager.updateSurface(null);
                } else {
                    Log.e(TAG, "[main]surfaceDestroyed() mUniaManager null");
                }
            }

        });

        // The view size comes from the stored client_width and client_height preferences, each 0
        // when the key is absent.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mPref.getInt("client_width", 0), mPref.getInt("client_height", 0));
        setContentView(mContentView, lp);
        View rootView = mContentView.getRootView();
        // Paints black around the surface wherever the window is larger than the view.
        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        // The three collaborators must exist before the input handler below is built, and the
        // manager singletons are obtained with the application context.
        mLoginManager = LoginManager.getInstance(getApplicationContext());
        mUniaManager = UniaManager.getInstance(getApplicationContext());        
        mInRfbProtocolImpl = new InRfbProtocolImpl(getApplicationContext());

        sRunning = true;

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays when
        // the anti-screenshot preference is on.
        if (mPref.getBoolean("pref_anti_screenshot", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mInputHandler = new FitToScreenInputHandler(mInRfbProtocolImpl, mUniaManager, mContentView);

        // Yes hands three runnables to Utils.runWithNetworkCheck, which chooses among them. The
        // first sets mShouldAbort and reconnects, the second disconnects and exits, and the third
        // hides the keyboard and shows this dialog again. No disconnects and exits.
        mReconnectDialog = new AlertDialog.Builder(HybridActivity.this)
               .setIcon(android.R.drawable.ic_dialog_info)
               .setTitle(R.string.reconnect_title)
               .setMessage(R.string.reconnect_message)
               .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.runWithNetworkCheck(HybridActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                mShouldAbort = true;
                                mUniaManager.reconnect();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                mUniaManager.disconnect();
                                exit();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                hideVime();
                                mReconnectDialog.show();
                            }
                        }, null);
                    }
               })
               .setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mUniaManager.disconnect();
                        exit();
                    }
               })
               .setCancelable(false)
               .create();

        // Shown for server-side ends; its only button disconnects and leaves for the launcher.
        mTerminatedDialog = new AlertDialog.Builder(HybridActivity.this)
                 .setIcon(android.R.drawable.ic_dialog_info)
                 .setTitle(R.string.session_terminated_title)
                 .setMessage(R.string.session_terminated_message)
                 .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                         mUniaManager.disconnect();
                         exit();
                     }
                 })
                 .setCancelable(false)
                 .create();

        // Shown when the session was taken over; like the terminated dialog, its button
        // disconnects and exits.
        mKickedDialog = new AlertDialog.Builder(HybridActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.sign_out_title)
                .setMessage(R.string.sign_out_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mUniaManager.disconnect();
                        exit();
                    }
                })
                .setCancelable(false)
                .create();

        // Confirmation for a user-requested sign-out; OK runs signOut, which puts up its own
        // progress dialog.
        mSignOutDialog = new AlertDialog.Builder(HybridActivity.this)
                .setMessage(R.string.sign_out_confirm_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Reconnects on a connectivity change only when a network is up, no final dialog is
        // showing, and the manager is neither connected nor already connecting, so changes during
        // a connect attempt start no second one.
        mNetworkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utils.isNetworkConnected(context)
                        && !mTerminatedDialog.isShowing()
                        && !mKickedDialog.isShowing()
                        && !mUniaManager.isConnected()
                        && !mUniaManager.isConnecting()
                        )
                    mUniaManager.reconnect();
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering can deliver the current state
        // at once and run the check above right after creation.
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.virdroid.action.LOG_OUT");

        filter.addAction("com.pelsavio.virdroid.action.BACK_LAUNCHER");
        filter.addAction("com.pelsavio.virdroid.action.FAILED_LAUNCH_APP");
        filter.addAction("com.pelsavio.virdroid.action.FAILED_LAUNCH_INSTALLING_APP");
        filter.addAction("com.pelsavio.virdroid.service.DISCONNECT");
        filter.addAction("com.pelsavio.virdroid.service.FINISHED_CONNECT");
        filter.addAction("com.pelsavio.virdroid.service.FIRST_IMAGE_READY");
        filter.addAction("com.pelsavio.virdroid.service.NETWORK_SLOW");
        filter.addAction("com.pelsavio.virdroid.service.START_CONNECT");

        filter.addAction("action.VIRTUAL_CAMERA_START");
        filter.addAction("action.VIRTUAL_CAMERA_STOP");
        filter.addAction("action.WATERMARK_CHANGE");
        filter.addAction("action.NETWORK_QUALITY_CHANGE");

        // The same LocalBroadcastManager instance is used for unregistering in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, filter);

        super.onCreate(savedInstanceState);

        // The order matters: the QR guide reads the flag the network guide sets.
        showNetworkIndicatorGuideIfNeeded();
        showQrScanGuideIfNeeded();

        hybridInstance = this;

        // Paired with setLoadingVisible(false) in onDestroy.
        mUniaManager.setLoadingVisible(true);

        // Paired with unregisterActivity in onDestroy, and LockManager is also told about start,
        // stop, resume and pause.
        LockManager.getInstance().registerActivity(this);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VirtualImeChannel.launchPendingIntent();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Clears PermissionUtils' current activity only when it still points to this component, so
        // another registered activity is left in place.
        if ((PermissionUtils.getCurrentActivity() != null)
        && PermissionUtils.getCurrentActivity().getComponentName().equals(HybridActivity.this.getComponentName())) {
            PermissionUtils.setCurrentActivity(null);
        }
        localBroadcastManager = null;
        unregisterReceiver(mNetworkChangeReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);

        // Removes the camera overlays from the window manager before the activity's window goes
        // away.
        onVirtualCameraStop();

        super.onDestroy();
        mUniaManager.setLoadingVisible(false);

        hybridInstance = null;

        LockManager.getInstance().unregisterActivity(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        mIsVisible = false;

        LockManager.getInstance().onActivityStopped(this);

        // While LandscapeInputActivity is active, stopping does not send cover state 1 to the
        // settings channel.
        if (!LandscapeInputActivity.isActive()) {
            VirtualSettingsChannel settingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualSettingsChannel.getChannelName());
            if (settingsChannel != null && mShouldHintUserLeave) {
                settingsChannel.notifyLaunchCover(1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsVisible = true;

        LockManager.getInstance().onActivityStarted(this);

        // The settings channel gets cover state 0 on every start, and state 1 on most stops, so
        // the remote side tracks whether this view is visible.
        VirtualSettingsChannel settingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (settingsChannel != null) {
            settingsChannel.notifyLaunchCover(0);
        }

        Utils.checkDpiChange(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(HybridActivity.this);
        IntentFilter filter = new IntentFilter("action.ROTATE");
        localBroadcastManager.registerReceiver(mRotateReceiver, filter);

        // The flag is cleared before launching, so the deferred QR guide opens at most once per
        // onCreate.
        if (mShowQrScanGuideNeeded) {
            mShowQrScanGuideNeeded = false;
            startActivity(new Intent(this, QrScanGuideActivity.class));
        }

        if (!TextUtils.isEmpty(sWaterMark)) {
            addWatermark();
        }

        if(mCbCameraMode!=null){
          mCbCameraMode.setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Places a 48 dp home button, 144 px square at density 3. Its position comes from the last
        // saved coordinates; 0xFFFF in either coordinate counts as no saved position and falls
        // back to three quarters of the screen, for example (810, 1440) on 1080 x 1920.
        if (prefs.getBoolean("ShowVirtualHomeKey", getResources().getBoolean(R.bool.show_virtual_home_key_default))) {
            mBackHomeView = new BackHomeView(this);
            float density = getResources().getDisplayMetrics().density;
            int defaultX = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
            int defaultY = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
            int lastX = BackHomeView.getLastX();
            int lastY = BackHomeView.getLastY();

            //If this is the first case..
            if (lastX == 0xFFFF || lastY == 0xFFFF) {
                lastX = defaultX;
                lastY = defaultY;
            }

            // FLAG_NOT_TOUCH_MODAL without NOT_TOUCHABLE lets the button take its own taps while
            // touches outside it reach the windows behind.
            LayoutParams lp = new LayoutParams((int) (48 * density),
                    (int) (48 * density),
                    lastX, lastY,
                    LayoutParams.TYPE_APPLICATION,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.RGBA_8888);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            mBackHomeView.setBackgroundResource(R.drawable.icon_home);
            mBackHomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a HOME press through this activity's own key handlers, which pass it
                    // to the input handler, then finishes without going through backToLauncher.
                    onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
                    onKeyUp(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
                    finish();
                }
            });
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.addView(mBackHomeView, lp);
        }

        if (prefs.getBoolean("ShowNetworkIndicator", getResources().getBoolean(R.bool.show_network_indicator_default))) {
            addRttBox();
        }

        LockManager.getInstance().onActivityResumed(this);

        VirtualSettingsChannel settingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (settingsChannel != null) {
            // Called on both resume and pause, so the settings channel is told at each foreground
            // change.
            settingsChannel.notifyLockscreenDoneDeprecated();
        }
    }

    @Override
    protected void onPause() {

        // Overlay windows are removed on every pause, and onResume adds them again when their
        // conditions still hold.
        removeWatermark();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(HybridActivity.this);
        localBroadcastManager.unregisterReceiver(mRotateReceiver);

        super.onPause();

        if(mCbCameraMode!=null){
          mCbCameraMode.setVisibility(View.GONE);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This uses the same preference test as onResume, so the box is removed under the
        // condition it was added; removeRttBox also tolerates a box that is absent.
        if (prefs.getBoolean("ShowNetworkIndicator", getResources().getBoolean(R.bool.show_network_indicator_default))) {
            removeRttBox();
        }

        if (mBackHomeView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mBackHomeView);
            mBackHomeView = null;
        }

        LockManager.getInstance().onActivityPaused(this);

        VirtualSettingsChannel settingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (settingsChannel != null) {
            settingsChannel.notifyLockscreenDoneDeprecated();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View v = mContentView;
        Log.d(TAG, "content view width: " + v.getWidth() + ", height: " + v.getHeight() + ", offset-X: " + v.getLeft() + ", offset-Y: " + v.getTop());
    }

    /**
     * Counts entries into the remote view while the network indicator is enabled and shows the
     * guide for the first two. A count of 0 shows it and stores 1, 1 shows it and stores 2, and
     * from 2 on the guide is skipped while the count keeps rising. With the indicator off, the
     * count does not change.
     */
    private void showNetworkIndicatorGuideIfNeeded() {
        mIsShowNetworkIndicatorGuide = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("ShowNetworkIndicator", getResources().getBoolean(R.bool.show_network_indicator_default))) {
            final int REQUIRED_COUNT = 2;
            int count = prefs.getInt("RemoteViewEnterCount", 0);

            if (count < REQUIRED_COUNT) {
                startActivity(new Intent(this, NetworkIndicatorGuideActivity.class));
                mIsShowNetworkIndicatorGuide = true;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("RemoteViewEnterCount", count + 1).apply();
        }
    }

    /**
     * The preference defaults to true. When the network guide was just launched, the QR guide is
     * left for onResume; otherwise it starts at once.
     */
    private void showQrScanGuideIfNeeded() {
        mShowQrScanGuideNeeded = false;

        if (mPref.getBoolean("ShowQrScanGuide", true)) {
            if (mIsShowNetworkIndicatorGuide) {
                mShowQrScanGuideNeeded = true;
            } else {
                startActivity(new Intent(this, QrScanGuideActivity.class));
            }
        }
    }

    /**
     * Adds a 48 dp, non-touchable status icon placed by rotation, always starting with the good
     * icon. It also registers its own ROTATE receiver, which re-picks the icon from
     * mNetworkQuality and moves the box to match the rotation in the broadcast.
     */
    private void addRttBox() {
        mRttBox = new ImageView(this);
        mRttBox.setImageResource(getRttBoxGoodRes(VdsRotationController.rotation));
        int pixels = (int) (48 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(pixels, pixels,
                getRttBoxX(VdsRotationController.rotation), getRttBoxY(VdsRotationController.rotation),
                LayoutParams.TYPE_APPLICATION,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.RGBA_8888);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mRttBox, lp);

        mRttBoxRotateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action.ROTATE".equals(intent.getAction())) {
                    int rotation = intent.getIntExtra("extra.ROTATION", -1);
                    // A 180-degree turn leaves icon and position unchanged, like the camera
                    // button's handler.
                    if (rotation == Surface.ROTATION_180) return;

                    if (mNetworkQuality == 1) {
                        mRttBox.setImageResource(getRttBoxGoodRes(VdsRotationController.rotation));
                    } else if (mNetworkQuality == 2) {
                        mRttBox.setImageResource(getRttBoxInstRes(VdsRotationController.rotation));
                    } else {
                        mRttBox.setImageResource(getRttBoxBadRes(VdsRotationController.rotation));
                    }

                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mRttBox.getLayoutParams();
                    lp.x = getRttBoxX(rotation);
                    lp.y = getRttBoxY(rotation);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(mRttBox, lp);
                }
            }
        };
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(HybridActivity.this);
        IntentFilter filter = new IntentFilter("action.ROTATE");
        localBroadcastManager.registerReceiver(mRttBoxRotateReceiver, filter);
    }

    /**
     * Each part is null-checked and nulled, so a call with no box present, or a second call, does
     * nothing.
     */
    private void removeRttBox() {
        if (mRttTimer != null) {
            mRttTimer.cancel();
            mRttTimer = null;
        }
        if (mRttBoxRotateReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(HybridActivity.this);
            localBroadcastManager.unregisterReceiver(mRttBoxRotateReceiver);
            mRttBoxRotateReceiver = null;
        }
        if (mRttBox != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mRttBox);
            mRttBox = null;
        }
    }

    /**
     * ROTATION_90 pins the box to the left edge; every other rotation puts it at the right edge.
     * At density 3 on a 1080-wide screen that is 1080 - 144 = 936.
     */
    private int getRttBoxX(int rotation) {
        int pixels = (int) (48 * getResources().getDisplayMetrics().density);
        if (rotation == Surface.ROTATION_90) {
            return 0;
        } else if (rotation == Surface.ROTATION_270) {
            return getResources().getDisplayMetrics().widthPixels - pixels;
        } else {
            return getResources().getDisplayMetrics().widthPixels - pixels;
        }
    }

    /**
     * ROTATION_90 and the default put the box at the bottom (height minus box size); ROTATION_270
     * puts it one box height from the top, 144 px at density 3.
     */
    private int getRttBoxY(int rotation) {
        int pixels = (int) (48 * getResources().getDisplayMetrics().density);
        if (rotation == Surface.ROTATION_90) {
            return getResources().getDisplayMetrics().heightPixels - pixels;
        } else if (rotation == Surface.ROTATION_270) {
            return pixels;
        } else {
            return getResources().getDisplayMetrics().heightPixels - pixels;
        }
    }

    /**
     * Does nothing while no box exists, not even storing the level. Level 3 sets the bad icon and
     * toasts at most once per 60 s: with a toast at time t, a level 3 at t+30 s only logs, and one
     * at t+61 s toasts again. Unknown levels are stored but leave the icon as it is.
     */
    private void updateRttBox(int qualityLevel) {
        if (mRttBox != null) {
            mNetworkQuality = qualityLevel;
            if (qualityLevel == 1) {
                mRttBox.setImageResource(getRttBoxGoodRes(VdsRotationController.rotation));
            } else if (qualityLevel == 2) {
                mRttBox.setImageResource(getRttBoxInstRes(VdsRotationController.rotation));
            } else if (qualityLevel == 3) {
                Log.e(TAG, "connection very bad");
                long cur = System.currentTimeMillis();
                if (cur - mPrevConnAlertTime > 60000) {
                    Toast.makeText(this, R.string.connection_slow, Toast.LENGTH_SHORT).show();
                    mPrevConnAlertTime = cur;
                }
                mRttBox.setImageResource(getRttBoxBadRes(VdsRotationController.rotation));
            } else {
                Log.e(TAG, "unknown quality: " + qualityLevel);
            }
        }
    }

    /**
     * Starts at 0, so the first level-3 report always passes the 60 s test and shows the toast.
     */
    private long mPrevConnAlertTime = 0;

    /**
     * ROTATION_90 selects the "_r" drawable and ROTATION_270 the "_l" one; 0, 180 and any other
     * value use the plain icon. The two helpers below follow the same mapping.
     */
    private int getRttBoxGoodRes(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return R.drawable.icon_connection_good_r;
            case Surface.ROTATION_270:
                return R.drawable.icon_connection_good_l;
            default:
                return R.drawable.icon_connection_good;
        }
    }

    private int getRttBoxInstRes(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return R.drawable.icon_connection_instability_r;
            case Surface.ROTATION_270:
                return R.drawable.icon_connection_instability_l;
            default:
                return R.drawable.icon_connection_instability;
        }
    }

    private int getRttBoxBadRes(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return R.drawable.icon_connection_bad_r;
            case Surface.ROTATION_270:
                return R.drawable.icon_connection_bad_l;
            default:
                return R.drawable.icon_connection_bad;
        }
    }

    /**
     * The button sits 20 dp from the left and at 30% of the screen height minus 56 dp, for example
     * 576 - 168 = 408 px on a 1920 px screen at density 3. Each tap toggles the virtual camera
     * looked up by module name, if one exists.
     */
    private void onVirtualCameraStart() {
        if (mIvSwitchCamera == null && Camera.getNumberOfCameras() > 1) {
            mIvSwitchCamera = new ImageView(this);
            mIvSwitchCamera.setImageResource(getSwitchCameraBtnRes());
            mIvSwitchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VirtualCamera camera = (VirtualCamera) VirtualDeviceManager.getInstance(HybridActivity.this).getDeviceByName(VirtualCamera.getModuleName());
                    if (camera != null) {
                        camera.toggleCamera();
                    }
                }
            });
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            float density = getResources().getDisplayMetrics().density;
            int pixels = (int) (48 * density);
            LayoutParams lp = new LayoutParams(pixels, pixels,
                    (int) (20 * density), (int) (getResources().getDisplayMetrics().heightPixels * 0.3 - 56 * density),
                    LayoutParams.TYPE_APPLICATION,
                    LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.RGBA_8888);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            wm.addView(mIvSwitchCamera, lp);
        }
    }

    /**
     * removeViewImmediate detaches the overlays synchronously, which matters when this runs from
     * onDestroy; each field is nulled so later calls are no-ops.
     */
    private void onVirtualCameraStop() {
        if (mIvSwitchCamera != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(mIvSwitchCamera);
            mIvSwitchCamera = null;
        }
        if (mCbCameraMode != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(mCbCameraMode);
            mCbCameraMode = null;
        }
    }

    private int getSwitchCameraBtnRes() {
        switch (VdsRotationController.rotation) {
            case Surface.ROTATION_90:
                return R.drawable.btn_camera_r;
            case Surface.ROTATION_270:
                return R.drawable.btn_camera_l;
            default:
                return R.drawable.btn_camera;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the camera-mode checkbox is handled: checked sets session mode 2, unchecked sets
        // mode 1, each with a toast.
        if (buttonView.getId() == R.id.cb_camera_mode) {
            if (isChecked) {
                VirtualCamera.sessionMode = 2;
                Toast.makeText(this, R.string.quick_qr_scan_enable, Toast.LENGTH_SHORT).show();
            } else {
                VirtualCamera.sessionMode = 1;
                Toast.makeText(this, R.string.quick_qr_scan_disable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "req success remote");
        // An interrupted request delivers empty results, and then nothing happens. Otherwise the
        // first denied permission gets an explanation dialog and processing stops, leaving the
        // pending state untouched.
        if (grantResults.length > 0) {
            for (int i=0; i<grantResults.length;i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.showPermissionDialog(this, permissions[i]);
                    return;
                }
            }
            // The pending channel and message are read before reset(false), and the pending device
            // after it. When the first permission is RECORD_AUDIO, audio is switched to that
            // channel before the device receives the message.
            int targetCid = VirtualDeviceManager.getPendingChannel();
            String msg = VirtualDeviceManager.getPendingMessage();
            if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                VirtualDeviceManager.getInstance(this).switchAudioToOutput(targetCid);
            }
            VirtualDeviceManager.reset(false);
            VirtualDevice vd = VirtualDeviceManager.getPendingDevice();
            Log.d(TAG, "vd == null is " + (vd == null));
            if (vd != null) {
                vd.handleMessage(targetCid, msg);
            }
        }
    }

    /**
     * Sent as a local broadcast, so only receivers in this process that are registered for
     * HIDE_VIME hear it.
     */
    private  void hideVime() {
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.virdroid.HIDE_VIME");
        intent.setPackage(getPackageName());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Public and possibly called off the UI thread, so the work runs through runOnUiThread. An
     * existing dialog is shown unless it is already visible; otherwise an identical one is built
     * and shown.
     */
    public void showSignOutDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSignOutDialog != null) {
                    if (!mSignOutDialog.isShowing()) {
                        mSignOutDialog.show();
                        Log.d(TAG, "Sign out digalog show.");
                    } else {
                        Log.d(TAG, "Sign out digalog already showing.");
                    }
                }
                else {
                    mSignOutDialog = new AlertDialog.Builder(HybridActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.sign_out_confirm_message)
                            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    signOut();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    mSignOutDialog.show();
                    Log.d(TAG, "Sign out digalog null, create and display it.");
                }
            }
        });
    }

    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * Read by onStop to decide whether leaving is reported to the settings channel.
     */
    public void setShouldHintUserLeave(boolean flag) {
        mShouldHintUserLeave = flag;
    }

    /**
     * Always clears the running flag and finishes. The launcher is started only while the activity
     * is visible; REORDER_TO_FRONT brings an existing launcher instance forward instead of
     * stacking a new one, and skip_verify goes with the intent.
     */
    private void backToLauncher() {
        sRunning = false;
        if (mIsVisible) {
            Intent intent = new Intent();
            intent.setClass(HybridActivity.this,PagedLauncher.class);
            intent.putExtra("skip_verify", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }
}
