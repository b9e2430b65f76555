/*
 * Shows the account sign-in form for a server chosen earlier and sends the entered values to
 * LoginManager. The form's input fields come from the login field list in the app config, or from
 * a default username and password pair when that list is empty. On a successful login, the
 * callback stores the returned apps, wallpaper and session values, saves the login preferences,
 * opens the launcher and starts a service before closing this screen. Error codes are turned into
 * dialogs, inline messages or a return to the server screen. buildLoginForm, validateInput,
 * doLogin and saveLoginPrefs share state through fields: generated view ids mapped to keys,
 * required views, spinner selections and custom password ids.
 */
package com.pelsavio.virdroid.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.db.AccountCallbacks;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.network.AccountManager;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.ServerFactory;
import com.pelsavio.virdroid.protocol.DensityRange;
import com.pelsavio.virdroid.protocol.LoginResponse;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.PermissionUtils;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a TextWatcher so that each edit to a required field re-runs validation, and as a
 * preference listener so that it can react when remember-me settings change. Both are registered
 * in onResume and removed in onPause.
 */
public class LoginAccountActivity extends LoginBaseActivity implements TextWatcher, SharedPreferences.OnSharedPreferenceChangeListener {
	private EditText usernameEdit;
	private EditText passwordEdit;
	private CheckBox showPasswordCheck;
	private Button changePasswordButton;
	private Button loginButton;
	private TextView errorMessageView;
	private View progressLayout;
	private String userName;
	private String password;
	private boolean loading = false;
	private View rememberMeLayout;
	private CheckBox rememberMeCheck;
	private boolean passwordCleared = false;
	private String serverAddress;
	private EditText lastInputField;
	private LinearLayout formLayout;
    /**
     * Holds the views whose config entry has isRequired equal to requiredValue. validateInput
     * fails while any of them is empty.
     */
    private ArrayList<View> requiredViews = new ArrayList<View>();
    /**
     * Maps each generated view id to the key from that field's config entry, and doLogin sends
     * each view's value under its key. Fields keyed "username" or "password" get fixed resource
     * ids instead and are not added here.
     */
    private SparseArray<String> viewKeys = new SparseArray<String>();
    /**
     * Maps a spinner id to the value currently selected in it. It is seeded with the first option
     * and then updated by the selection listener.
     */
    private SparseArray<String> spinnerValues = new SparseArray<String>();
    /**
     * Holds the ids of password-type fields whose key is not "password". Their text is saved
     * encrypted when remember-me is on and is restored by initViews.
     */
    private ArrayList<Integer> customFieldIds = new ArrayList<Integer>();
    /**
     * Incremented before each use, so the first generated id is 10001, the next is 10002, and so
     * on.
     */
    private int nextViewId = 10000;
    /**
     * A field is required only when isRequired equals this value, and any other number leaves it
     * optional.
     */
    private final int requiredValue = 1;
	
	private LoginManager.LoginListener loginCallback = new LoginManager.LoginListener() {

		@Override
		public void onSuccess(LoginResponse response) {
			// For an expired license, the flow stops at a dialog. Confirming that dialog clears
			// the flag and calls onSuccess again, so the second pass takes the normal branch.
			if (response.acExpire) {
				Log.d("LoginAccountActivity", "full license is expired.");
				showExpiredDialog(response);
			} else {
				// Replaces the cached app list before the launcher is opened.
				AppInfoDatabase.getInstance().replaceAppInfos(response.getAppList());
				if (response.getWallpaperUrl() != null) {
					prefsEditor.putString("pref_wallpaper", response.getWallpaperUrl()).commit();
					Log.d("LoginAccountActivity", "Wallpaper url:" + response.getWallpaperUrl());
				}
				loginManager.registerFcmToken();
				SafeMobileApplication.unia = response.getUnia();
				SafeMobileApplication.densityRange = response.getDisplay();
				// Without a token in the response, the earlier static vncToken value is kept and
				// passed to startLogin unchanged.
				if (response.getVncToken() != null)
					SafeMobileApplication.vncToken = SafeMobileApplication.credentials.decrypt(response.getVncToken());
				startLogin(SafeMobileApplication.unia, SafeMobileApplication.densityRange, SafeMobileApplication.vncToken);
			}
		}

		// The dialog cannot be cancelled, so OK is the only way to continue the login.
		private void showExpiredDialog(final LoginResponse response) {
			new AlertDialog.Builder(LoginAccountActivity.this).setMessage(R.string.err_full_ac_expired).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							response.acExpire = false;
							onSuccess(response);
						}
					}).show();
		}

		@Override
		public void onError(int errorCode, String message) {
			Log.e("LoginAccountActivity", "onLoginError: " + errorCode);
			// The loading view is hidden before the error is handled, so the form is visible again
			// behind any message or dialog.
			hideLoading();
			handleLoginError(errorCode, message);
		}

		@Override
		public void onCancel() {
			hideLoading();
		}

	};

	/**
	 * Re-runs the network check and the login with the username, password and custom values kept
	 * from the last validation.
	 */
	@Override
	public void onCertAccepted() {
		checkNetworkAndLogin();
	}

	/**
	 * Maps login error codes to reactions. Code 5 returns to the server screen and closes this
	 * one. Codes -2 and 10 show nothing. Code 6 with an empty message shows network_error_manual.
	 * Code 11 with a null message shows network_error. Any code not listed goes through
	 * Utils.getErrorMessage.
	 */
	private void handleLoginError(int errorCode, String message) {
		switch (errorCode) {
		case 0:
            CertErrorFragment.showIfAbsent(LoginAccountActivity.this);
            break;
		case 5:
			startActivity(new Intent(this, LoginServerActivity.class));
			finish();
			break;
		case 3:
			new AlertDialog.Builder(LoginAccountActivity.this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.change_password).setMessage(R.string.change_password_detail)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openChangePassword();
						}
					}).create().show();
			break;
		case 2:
			new AlertDialog.Builder(LoginAccountActivity.this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.update_title).setMessage(R.string.update_needed)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							hideLoading();
							Intent in = new Intent();
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							in.setClass(LoginAccountActivity.this, UpdateProductActivity.class);
							startActivity(in);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							hideLoading();
						}
					}).setCancelable(false).create().show();
			break;
		case 4037:
			showError(true, CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.err_no_ac));
			break;
		case 4038:
			showError(true, CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.err_ac_expired));
			break;
        case 32:
            // Removes the remembered credentials and per-server options without showing any
            // message.
            clearServerSettings();
            break;
        case -2:
        case 10:
            break;
		case 6:
			// shouldSkipUnia and the disconnect extra both pass an empty message to reach the
			// fallback text here.
			showError(true, message.equals("") ? getString(R.string.network_error_manual) : message);
			break;
		case 7:
			showError(true, getString(R.string.authentication_fail));
			break;
		case 8:
			showError(true, getString(R.string.server_not_available));
			break;
		case 11:
			showError(true, message == null ? getString(R.string.network_error) : message);
			break;
		default:
			showError(true, Utils.getErrorMessage(LoginAccountActivity.this, errorCode, message));
			break;
		}
	}

	/**
	 * Does nothing while shouldSkipUnia reports the background case. With a non-empty token, it
	 * starts the service with the CONNECT_UNIA action and the token under the "toke" extra.
	 * Otherwise it uses CHECK_UNIA. In both branches, finishLoginAndLaunch saves the preferences
	 * and opens the launcher before the service is started and this activity finishes.
	 */
	private void launchService(Intent in, String token) {
        if (shouldSkipUnia()) {
            return;
        }
		if(token != null && !token.isEmpty()) {
			hideLoading();
			finishLoginAndLaunch();
			in.setAction("com.pelsavio.virdroid.action.CONNECT_UNIA");
			in.putExtra("toke", token);
			startService(in);
			finish();
		} else {
			finishLoginAndLaunch();
			in.setAction("com.pelsavio.virdroid.action.CHECK_UNIA");
			startService(in);
			finish();
		}
	}
	
	/**
	 * The settings saved for this server: the remembered credentials and the per-server options.
	 */
	private void clearServerSettings() {
		// commit writes the removals synchronously, so they are already stored before a later
		// screen reads the preferences.
		prefsEditor.remove("com.pelsavio.virdroid.RememberPassword").remove("pref_username").remove("pref_password")
				.remove("pref_custom_password").remove("pref_optmize_mode").remove("gps_alert")
				.remove("have_forgotten_lockscreen").commit();
	}

	/**
	 * Builds the service intent from the session values returned by the login and passes along the
	 * VNC token, which decides the action used.
	 */
	private void startLogin(String unia, DensityRange density, String vncToken) {
		launchService(loginManager.buildServiceIntent(getApplicationContext(), unia, density), vncToken);
	}

	private void showError(boolean showError, String error) {
		// errorMessageView is only assigned in initViews, so any error reported before that is
		// dropped.
		if (errorMessageView == null)
			return;
		if (showError) {
			errorMessageView.setVisibility(View.VISIBLE);
			errorMessageView.setText(error);
		} else
			errorMessageView.setVisibility(View.GONE);
	}

	private boolean isSimpleUsername(String name) {
		// Matches only names with no backslash or @: "alice" passes, while "corp\alice" and
		// "alice@corp" fail.
		String regex = "^[^\\\\@]+$"; 			// simple username
        return name.matches(regex);
	}

	private boolean isValidUsername(String name) {
		String regex;
		// DOMAIN\USERNAME or SIMPLE USERNAME
		regex = "(^[^\\\\@]+$)|(^[^\\\\@]+[\\\\@][^\\\\@]+$)";
		return name.matches(regex);
	}
	
	@SuppressLint("InlinedApi")
	private void fixHomeIconWidth() {
		try {
			ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
			if (homeIcon.getParent() instanceof ViewGroup) {
				View v = ((ViewGroup) homeIcon.getParent()).getChildAt(0);
				if (v != null && v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
					params.width = 80;
					v.setLayoutParams(params);
				}
			}
		} catch (Exception e) {
		}
	}

	private void initViews() {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(LoginAccountActivity.this).inflate(R.layout.login_account, null);
		// The dynamic fields are placed into the first child of the inflated layout. They are
		// built before setContentView, so the later findViewById calls find them.
		formLayout = (LinearLayout)rootView.getChildAt(0);
		buildLoginForm();
		this.setContentView(rootView);
		errorMessageView = (TextView)findViewById(R.id.tv_error_message);
		errorMessageView.setText(CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.please_sign_in));
		showError(false, null);
		progressLayout = findViewById(R.id.layout_progress);
		rememberMeLayout = findViewById(R.id.layout_remeber_me);
		rememberMeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// rememberMeCheck is assigned a few lines below, before any click can reach this
				// listener.
				rememberMeCheck.performClick();
			}
		});
		// The remember-me row is shown only when the server allows remembering the password.
		// INVISIBLE keeps its space in the layout.
		if (prefs.getBoolean("com.pelsavio.virdroid.RememberPassword", false)) {
			rememberMeLayout.setVisibility(View.VISIBLE);
		} else {
			rememberMeLayout.setVisibility(View.INVISIBLE);
		}
		rememberMeCheck = (CheckBox)findViewById(R.id.remember_me_checkbox);
		loginButton = (Button)findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					showError(false, null);
					checkNetworkAndLogin();
				}
			}
		});

		TextView versionView = (TextView) findViewById(R.id.versionView);
        CustomBrandingUtil.applyLogo(getApplicationContext(), versionView);

		// If the package lookup fails, the stack trace is printed and the version text is left
		// without a number.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.append(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Long-pressing the version text opens LogActivity.
		versionView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginAccountActivity.this, LogActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		// On focus, the cursor moves to the end of the text. The first time the password field
		// gets focus, it is emptied, which also clears a prefilled remembered password, and the
		// show-password box appears. passwordCleared limits this to once per activity instance.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText)v).setSelection(((EditText)v).length());
				}
				if (v.getId() == R.id.password_edit_text) {
					if (hasFocus && passwordCleared == false) {
						passwordCleared = true;
						passwordEdit.setText("");
						showPasswordCheck.setVisibility(View.VISIBLE);
					}
				}
			}
		};

		if (usernameEdit != null)
			usernameEdit.setOnFocusChangeListener(focusListener);

		if (passwordEdit != null) {
			passwordEdit.setOnFocusChangeListener(focusListener);
			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (validateInput()) {
							showError(false, null);
							checkNetworkAndLogin();
						}
					}
					return false;
				}
			});
			showPasswordCheck = (CheckBox)findViewById(R.id.cb_visable);
			showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// the password variation without the text class leaves the characters visible
						passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					// Moves the cursor back to the end of the text after the input type switch.
					passwordEdit.setSelection(passwordEdit.length());
				}
			});
			changePasswordButton = (Button) findViewById(R.id.change_password_button);
			// When the preference is missing, the button is hidden here, while validateInput
			// treats a missing value as true.
			if (prefs.getBoolean("pref_can_change_password", false))
				changePasswordButton.setVisibility(View.VISIBLE);
			else
				changePasswordButton.setVisibility(View.INVISIBLE);
			changePasswordButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Resolves the server object for the current address before the
					// change-password screen opens.
					SafeMobileApplication.server = ServerFactory.getInstance().getServer(serverAddress); 
					openChangePassword();
				}
			});
		}
		
		// Restores saved custom password fields only when remember-me is on, the server allows
		// remembering, and a stored value exists. A decrypted value such as "10002=abc&10003=xyz"
		// sets field 10002 to "abc" and field 10003 to "xyz". The ids come from the counter in
		// buildLoginForm, so they match only if the config yields the same fields in the same
		// order. The first failing pair stops the loop, and the failure is logged.
		if(prefs.getBoolean("pref_remember_me", false) && prefs.getBoolean("com.pelsavio.virdroid.RememberPassword", false) && prefs.getString("pref_custom_password", null) != null){
			String customPasswords = CryptoUtil.decryptPassword(prefs.getString("pref_custom_password", ""));
			if(customPasswords != null && !customPasswords.equals("")){
				try{
					String[] pairs = customPasswords.split("&");
					int len = pairs.length;
					for(int i = 0; i < len; i++){
						String[] pair = pairs[i].split("=");
						TextView field = (TextView)findViewById(Integer.parseInt(pair[0]));
						field.setText(pair[1]);
					}
				}catch(Exception e){
					Log.e("LoginAccountActivity", "load other pwd textview error!");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each config entry is inserted at index, starting at 1, so the fields follow the form's first
	 * child in config order. The default pair marks both the username and the password as
	 * required.
	 */
	private void buildLoginForm() {
		JSONArray userinfoArray = SafeMobileApplication.config.getLoginFields();
		if (userinfoArray == null || userinfoArray.length() == 0) {
			try {
				JSONObject accountView = new JSONObject();
				accountView.put("className", "TMAccountView");
				JSONObject accountParamObj = new JSONObject();
				accountParamObj.put("placeHolder", "User name");
				accountParamObj.put("key", "username");
				accountParamObj.put("isRequired", 1);
				accountView.put("parameter", accountParamObj);

				JSONObject pwdView = new JSONObject();
				pwdView.put("className", "TMPwdView");
				JSONObject pwdParamObj = new JSONObject();
				pwdParamObj.put("passwordPlaceHolder", "Password");
				pwdParamObj.put("key", "password");
				pwdParamObj.put("isRequired", 1);
				pwdView.put("parameter", pwdParamObj);

				userinfoArray = new JSONArray();
				userinfoArray.put(accountView);
				userinfoArray.put(pwdView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int viewCount = userinfoArray.length();
		int count = 0;
        EditText currentview = null;
		int index = 1;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The margins are given in pixels.
		layoutParams.setMargins(53, 63, 53, 0);
		for (; count < viewCount; count++) {
			try {
				JSONObject item = userinfoArray.getJSONObject(count);
				Spinner spinner = null;
				String className = item.optString("className");
				JSONObject customParamsDes = null;
				switch (className) {
				case "TMAccountView":
					currentview = (EditText) LayoutInflater.from(LoginAccountActivity.this).inflate(R.layout.view_account, null);
					customParamsDes = new JSONObject(item.getString("parameter"));
					if (!customParamsDes.isNull("placeHolder"))
						currentview.setHint(customParamsDes.optString("placeHolder"));
					if (!customParamsDes.isNull("key")) {
						// The "username" key gets the fixed id that validateInput and the focus
						// listener depend on. Any other key makes this a custom field sent by
						// doLogin.
						if (customParamsDes.optString("key").equals("username")) {
							usernameEdit = currentview;
							usernameEdit.setId(R.id.username_edit_text);
						} else {
							currentview.setId(++nextViewId);
							viewKeys.put(nextViewId, customParamsDes.optString("key"));
						}
					}
					if (!customParamsDes.isNull("isRequired") && requiredValue == customParamsDes.optInt("isRequired")) {
						requiredViews.add(currentview);
					}
					formLayout.addView(currentview,index,layoutParams);
					break;
				case "TMPwdView":
					LinearLayout ll = (LinearLayout) LayoutInflater.from(LoginAccountActivity.this).inflate(R.layout.view_password, null);
					currentview = (EditText) ll.getChildAt(0);
					CheckBox cb = (CheckBox) ll.getChildAt(1);
					customParamsDes = new JSONObject(item.getString("parameter"));
					if (!customParamsDes.isNull("key")) {
						// Only the "password" key binds passwordEdit and the show-password box.
						// Other keys also go into customFieldIds so they can be remembered.
						if (customParamsDes.optString("key").equals("password")) {
							passwordEdit = currentview;
							passwordEdit.setId(R.id.password_edit_text);
							showPasswordCheck = cb;
						} else {
							currentview.setId(++nextViewId);
							customFieldIds.add(nextViewId);
							viewKeys.put(nextViewId, customParamsDes.optString("key"));
						}
					}
					if (!customParamsDes.isNull("isRequired") && requiredValue == customParamsDes.optInt("isRequired")) {
						requiredViews.add(currentview);
					}
					formLayout.addView(ll,index,layoutParams);
					break;
				case "TMListView":
					spinner = (Spinner) LayoutInflater.from(LoginAccountActivity.this).inflate(R.layout.view_spinner, null);
					customParamsDes = new JSONObject(item.getString("parameter"));
					// An entry without an arrayList adds nothing. An empty arrayList leaves the
					// switch early, but index is still advanced. Each option's "value" becomes a
					// spinner item.
					JSONArray array = customParamsDes.optJSONArray("arrayList");
					if (array != null) {
						if (array.length() == 0)
							break;
                        final List<String> values = new ArrayList<String>();
						for (int p = 0; p < array.length(); p++) {
							JSONObject o = array.getJSONObject(p);
							values.add(o.optString("value"));
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						// The first option is selected from the start, so a value is recorded even
						// if the user never opens the spinner.
						spinner.setSelection(0, true);
						if (!customParamsDes.isNull("placeHolder"))
							spinner.setPrompt(customParamsDes.optString("placeHolder"));
						if (!customParamsDes.isNull("key")) {
							spinner.setId(++nextViewId);
							viewKeys.put(nextViewId, customParamsDes.optString("key"));
						}
						// When a key is present, nextViewId is the spinner's own id here, which is
						// the id that doLogin reads back.
						spinnerValues.put(nextViewId, values.get(0));
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
								// The entry is keyed by the spinner's id, and the position indexes
								// into the same values list that backs the adapter.
								spinnerValues.put(adapterView.getId(), values.get(position));
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {
							}
						});
						formLayout.addView(spinner,index, layoutParams);
					}
					break;
				case "TMVerifyView":
					LinearLayout llverify = (LinearLayout) LayoutInflater.from(LoginAccountActivity.this).inflate(R.layout.view_verify, null);
					currentview = (EditText) llverify.getChildAt(0);
					Button verifyButton = (Button) llverify.getChildAt(1);
					customParamsDes = new JSONObject(item.getString("parameter"));
					if (!customParamsDes.isNull("placeHolder"))
						currentview.setHint(customParamsDes.optString("placeHolder"));
					if (!customParamsDes.isNull("verifyButtonPlaceHolder"))
						verifyButton.setText(customParamsDes.optString("verifyButtonPlaceHolder"));
					if (!customParamsDes.isNull("key")) {
						currentview.setId(++nextViewId);
						viewKeys.put(nextViewId, customParamsDes.optString("key"));
					}
					if (!customParamsDes.isNull("isRequired") && requiredValue == customParamsDes.optInt("isRequired")) {
						requiredViews.add(currentview);
					}
					formLayout.addView(llverify,index, layoutParams);
					break;
				default:
					break;
				}
				// For a spinner entry, currentview is not reassigned, so lastInputField stays on
				// the previous text field.
				index++;
				lastInputField = currentview;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides the keyboard using the window token of the last text field. It runs doLogin when the
	 * network check passes and shows network_unavailable when it fails.
	 */
	private void checkNetworkAndLogin() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(lastInputField.getWindowToken(), 0);

		Utils.runWithNetworkCheck(this, new Runnable() {
			@Override
			public void run() {
				doLogin();
			}
		}, null, new Runnable() {
			@Override
			public void run() {
				showError(true, getString(R.string.network_unavailable));
			}
		}, null);
	}

	/**
	 * pref_has_signed is set by LoginManager once the login succeeds. Custom fields send their EditText text or
	 * their selected spinner value. Other view types send null. customParams stays null when there
	 * are no custom fields. Username and password are passed separately.
	 */
	private void doLogin() {
		showLoadingAnimation();
		// For example, viewKeys {10001:"domain"} with an EditText holding "corp" sends
		// {"domain":"corp"}, while a spinner with id 10002 and key "region" sends its recorded
		// selection. Ids whose view cannot be found are left out.
		HashMap<String, String> customParams = null;
		if (viewKeys.size() != 0) {
			customParams = new HashMap<String, String>();
			for (int i = 0; i < viewKeys.size(); i++) {
				int k = viewKeys.keyAt(i);
				View view = LoginAccountActivity.this.findViewById(k);
				String key = viewKeys.valueAt(i);
				if (view != null) {
					customParams.put(key, view instanceof EditText ? ((EditText) view).getText().toString()
							: (view instanceof Spinner ? spinnerValues.get(k) : null));
				}
			}
		}
		loginManager.performLogin(serverAddress, userName, password, loginCallback, customParams);
	}

	/**
	 * Request code 0 is the code that onActivityResult checks for.
	 */
	private void openChangePassword() {
		Intent i = new Intent(this, ChangePasswordActivity.class);
		i.putExtra("com.pelsavio.virdroid.UserName", userName);
		i.putExtra("com.pelsavio.virdroid.ServerAddress", serverAddress);
		startActivityForResult(i, 0);
	}

	/**
	 * Disables the login button first and re-enables it only when every check passes, so each
	 * early false leaves it disabled. The change-password button is hidden and shown again only
	 * for a simple username, when the preference allows it (a missing value counts as true), and
	 * when a password field exists. Without a username or password field, the value sent is the
	 * literal string "null".
	 */
	private boolean validateInput() {
		loginButton.setEnabled(false);
		if (passwordEdit != null)
			changePasswordButton.setVisibility(View.INVISIBLE);
		if (!Utils.isValidUrl(serverAddress)) {
			return false;
		}
		if (usernameEdit != null) {
			userName = usernameEdit.getText().toString().trim();
			if (!isValidUsername(userName))
				return false;
			if (isSimpleUsername(userName) && prefs.getBoolean("pref_can_change_password", true) && passwordEdit != null)
				changePasswordButton.setVisibility(View.VISIBLE);
		} else {
			userName = "null";
		}
		if (passwordEdit != null)
			password = passwordEdit.getText().toString();
		else
			password = "null";
       	// Any required view whose text is empty fails the check, including custom and verify
       	// fields.
       	for (View view: requiredViews) {
    		if (view != null) {
    			if (((TextView)view).getText().toString().isEmpty()) {
    				return false;
    			}
    		}
    	 }
		loginButton.setEnabled(true);
		return true;
	}

	/**
	 * When a different, non-empty username was saved before, the per-user flags are removed first
	 * and true is returned. The password and custom fields are stored, encrypted, only while
	 * pref_remember_me is on. The username and server are always stored.
	 */
	private boolean saveLoginPrefs() {
		String existname = prefs.getString("pref_username", "");
		boolean userChanged = false;
		if (!userName.equals(existname) && !TextUtils.isEmpty(existname)) {
            prefsEditor.remove("have_forgotten_lockscreen");
			prefsEditor.remove("pref_optmize_mode");
            prefsEditor.remove("gps_alert");
			prefsEditor.commit();
			userChanged = true;
		}
		prefsEditor.putString("pref_username", userName);
		prefsEditor.putString("pref_server", serverAddress);
		if (prefs.getBoolean("pref_remember_me", false)) {
			prefsEditor.putString("pref_password", CryptoUtil.encryptPassword(password));
			if(customFieldIds.size() != 0){
				// stored as id=value pairs joined by '&'
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < customFieldIds.size(); j++) {
					int k = customFieldIds.get(j);
					sb.append(k+"="+((TextView)LoginAccountActivity.this.findViewById(k)).getText().toString()+"&");
				}
				// The substring drops the trailing "&". For example, "10002=abc&10003=xyz&"
				// becomes "10002=abc&10003=xyz", the format that initViews splits.
				prefsEditor.putString("pref_custom_password", CryptoUtil.encryptPassword(sb.substring(0, sb.length()-1)));
			}
		}
		prefsEditor.commit();
		return userChanged;
	}

	private void finishLoginAndLaunch() {
		// Preferences are saved before the launcher starts, so the launcher sees the current
		// username and server.
		saveLoginPrefs();
		Intent launcher = new Intent(this, PagedLauncher.class);
		launcher.putExtra("manual_login", true);
		startActivity(launcher);
		hideLoading();
	}

	/**
	 * Sets the loading flag checked by back and home, then swaps the form for the progress view. A
	 * scale animation runs once, and the rotation starts when it ends.
	 */
	private void showLoadingAnimation() {
		loading = true;
		formLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		final View circle = findViewById(R.id.iv_circle);
		Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.login_scale);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation rotateAnimation = AnimationUtils.loadAnimation(LoginAccountActivity.this, R.anim.login_rotate);
				circle.startAnimation(rotateAnimation);
			}
		});
		circle.startAnimation(scaleAnimation);
	}

	/**
	 * Clears the loading flag and any running circle animation, then shows the form again.
	 */
	private void hideLoading() {
		loading = false;
		findViewById(R.id.iv_circle).clearAnimation();
		progressLayout.setVisibility(View.GONE);
		formLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Without a loaded config, this clears the signed flag, returns to the server screen and tells
	 * onCreate to stop.
	 */
	private boolean checkConfigAvailable() {
		if (SafeMobileApplication.config == null) {
			Log.d("LoginAccountActivity", "configresponse == null,return LoginServer");
			prefs.edit().remove("pref_has_signed").apply();
			startActivity(new Intent(getApplicationContext(), LoginServerActivity.class));
			finish();
			return false;
		}
		return true;
	}

    private boolean shouldSkipUnia() {
        // On Android 8.0 and later, starting a service while the app is in the background is
        // restricted. In that case this reports code 6 with an empty message and skips the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SafeMobileApplication.isInBackground()) {
            Log.d("LoginAccountActivity", "background,not start unia for prevent crash in O");
            handleLoginError(6, "");
            return true;
        }
        return false;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Closes at once when HybridActivity reports that it is running.
	    if (HybridActivity.isRunning()) {
	        finish();
	        return;
	    }
	    
		if (!checkConfigAvailable())
			return;

		// FLAG_SECURE prevents screenshots of the form and hides its content in the recent-apps
		// list.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        CustomBrandingUtil.applyBanner(this);
		fixHomeIconWidth();
		initViews();
		// A data URI with domain=corp and username=alice fills "corp\alice". With no domain, only
		// the username is filled, and an empty username changes nothing.
		Uri startedUri = getIntent().getData();
		if (startedUri != null && usernameEdit != null) {
			String domain = startedUri.getQueryParameter("domain");
			String username = startedUri.getQueryParameter("username");
			if (!TextUtils.isEmpty(username)) {
				if (!TextUtils.isEmpty(domain))
					usernameEdit.setText(domain + "\\" + username);
				else
					usernameEdit.setText(username);
			}
		}
		// The address is read after initViews, so the validateInput call in onResume has it
		// available.
		serverAddress = prefs.getString("pref_server", "");
        // Looks up a stored account only when there is no username field or it is empty.
        // "vm.example.com:8443" gives host "vm.example.com" and port 8443. "vm.example.com" or
        // "vm.example.com:" keeps the whole string as the host with port 0. A non-numeric port is
        // logged and left at 0.
        if (!serverAddress.isEmpty() && (usernameEdit == null || usernameEdit.getText().toString().isEmpty())) {
            String ip = serverAddress;
            int port = 0;
            if (ip.contains(":") && (ip.lastIndexOf(":") + 1) != ip.length()) {
                ip = serverAddress.substring(0, serverAddress.indexOf(":"));
                String portString = serverAddress.substring(serverAddress.lastIndexOf(":") + 1).trim();
                try {
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException e) {
                    Log.d("LoginAccountActivity", "", e);
                }
            }
			AccountRepository.getInstance(this).getAccountByServerPort(ip, port, new AccountCallbacks.SingleAccountCallback() {
                @Override
				public void onFound(ServerRecord account) {
					if (usernameEdit != null && account.getUsername() != null) {
						usernameEdit.setText(account.getUsername());
					}
					// The stored password is filled in only when the server allows remembering
					// passwords. The first focus on the field clears it again through the focus
					// listener.
					if (passwordEdit != null && account.getPassword() != null) {
						if (prefs.getBoolean("com.pelsavio.virdroid.RememberPassword", false)) {
							String pwd = CryptoUtil.decryptPassword(account.getPassword());
							passwordEdit.setText(pwd);
							rememberMeCheck.setChecked(true);
						}
					}
				}

                @Override
                public void onNotFound() {
                }
            });
		}
		// The disconnect extra takes the same path as a network error with no message.
		if (getIntent().getBooleanExtra("disconnect", false)) {
			handleLoginError(6, "");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// While loading, the home button does not navigate away. Otherwise it returns to the
			// server screen with the same data URI.
			if (!loading) {
				Intent intent = new Intent(this, LoginServerActivity.class);
				Uri startedUri = getIntent().getData();
				intent.setData(startedUri);
				startActivity(intent);
				finish();
			}
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back while loading only restores the form. Otherwise it returns to the server screen
		// with the same data URI and closes this one.
		if (loading) {
			hideLoading();
		} else {
			Intent intent = new Intent(this, LoginServerActivity.class);
			Uri startedUri = getIntent().getData();
			intent.setData(startedUri);
			startActivity(intent);
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onPause() {
		super.onPause();
    	// Removes the watchers that onResume added, so they do not pile up across resume cycles.
    	for (View view: requiredViews) {
    		if (view != null) {
    			((TextView)view).removeTextChangedListener(this);	
    		}
    	 }
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit to a required field re-runs validateInput, which switches the login button on
		// or off.
		validateInput();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Validates once so the button state matches any prefilled values, then starts watching
		// the required fields.
		validateInput();
    	for (View view: requiredViews) {
    		if (view != null) {
    			((TextView)view).addTextChangedListener(this);	
    		}
    	 }
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Puts the new password from the change-password screen into the field and saves it. The
		// "login" extra signs in at once with the current username and custom fields.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			password = data.getStringExtra("password");
			passwordEdit.setText(password);
			saveLoginPrefs();
			if (data.getBooleanExtra("login", false)) {
				doLogin();
			}
		}
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Turning remember-me off clears the saved password.
		if (key.equals("pref_remember_me")) {
			if (!sharedPreferences.getBoolean(key, false)) {
				LoginManager.getInstance(getApplicationContext()).clearSavedPassword();
			}
		}
		if (key.equals("pref_password")) {
			// Removing the stored password also clears the account token.
			if (!sharedPreferences.contains(key)) {
				AccountManager.clearToken();
			}
		}
		if (key.equals("com.pelsavio.virdroid.RememberPassword")) {
			// Any change to the server's RememberPassword setting unchecks the box and resets
			// pref_remember_me to false. That commit can notify this listener again, which then
			// clears the saved password.
			if (sharedPreferences.getBoolean(key, false)) {
				rememberMeLayout.setVisibility(View.VISIBLE);
				rememberMeCheck.setChecked(false);
			} else {
				rememberMeCheck.setChecked(false);
				rememberMeLayout.setVisibility(View.INVISIBLE);
			}
			prefsEditor.putBoolean("pref_remember_me", false).commit();
		}
    }
   /**
    * Stores the checkbox state. The resulting preference change reaches onSharedPreferenceChanged,
    * which clears the saved password when the box is unchecked.
    */
   public void onCheckboxClicked(View view) {
       boolean checked = ((CheckBox) view).isChecked();
       prefsEditor.putBoolean("pref_remember_me", checked);
       prefsEditor.commit();
   }

   @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // For request code 1, an empty result or a denied first permission opens the
                // permission dialog for that permission.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    PermissionUtils.showPermissionDialog(LoginAccountActivity.this, permissions[0]);
                }
                break;
            }
            default:
                break;
        }
    }
}
