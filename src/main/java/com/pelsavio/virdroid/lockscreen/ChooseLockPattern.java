/*
 * Runs a two-draw pattern setup as a state machine over Stage, where each stage fixes the header
 * text, both button texts and whether the right button is enabled. Pattern callbacks and button
 * clicks move between stages through updateStage, and chosenPattern holds the first valid drawing
 * so the second can be compared with it. On a fresh start the current credentials are first
 * confirmed through request 55; if that fails, the activity ends with RESULT_FIRST_USER. The stage
 * and the pattern's digit string are saved across recreation. Confirming clears the old lock and
 * stores the pattern's hash, syncs the pattern string to the remote VM when a channel exists, and
 * sends the Base64 hash to the server.
 */
package com.pelsavio.virdroid.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.vmi.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user draw a new unlock pattern, then draw it again to confirm. The confirmed pattern is
 * saved, reported to the server and synced to the remote VM, and RESULT_OK returns it as the
 * "password" extra.
 */
public class ChooseLockPattern extends BaseSherlockActivity implements View.OnClickListener {

  /**
   * rightEnabled is true only in FirstChoiceValid and ChoiceConfirmed, the two stages where the
   * right button leads on.
   */
  private enum Stage {
    Introduction(R.string.lockpattern_recording_intro_header,
        R.string.lockpattern_cancel_button_text, R.string.lockpattern_continue_button_text, false),
    ChoiceTooShort(R.string.lockpattern_recording_incorrect_too_short,
        R.string.lockpattern_retry_button_text, R.string.lockpattern_continue_button_text, false),
    FirstChoiceValid(R.string.lockpattern_pattern_entered_header,
        R.string.lockpattern_retry_button_text, R.string.lockpattern_continue_button_text, true),
    NeedToConfirm(R.string.lockpattern_need_to_confirm,
        R.string.lockpattern_cancel_button_text, R.string.lockpattern_confirm_button_text, false),
    ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong,
        R.string.lockpattern_cancel_button_text, R.string.lockpattern_confirm_button_text, false),
    ChoiceConfirmed(R.string.lockpattern_pattern_confirmed_header,
        R.string.lockpattern_cancel_button_text, R.string.lockpattern_confirm_button_text, true);

    Stage(int headerMessage, int leftButtonText, int rightButtonText, boolean rightEnabled) {
      this.headerMessage = headerMessage;
      this.leftButtonText = leftButtonText;
      this.rightButtonText = rightButtonText;
      this.rightEnabled = rightEnabled;
    }

    final int headerMessage;
    final int leftButtonText;
    final int rightButtonText;
    final boolean rightEnabled;
  }

  /**
   * A drawing with fewer than 4 cells goes to ChoiceTooShort, and the header shows this number.
   */
  private static final int MIN_PATTERN_CELLS = 4;

  private LockSettings lockSettings;
  private TextView headerText;
  private LockPatternView lockPatternView;
  private Button footerLeftButton;
  private Button footerRightButton;
  /**
   * Null until a first drawing is valid, and reset to null by Retry.
   */
  private List<LockPatternView.Cell> chosenPattern;
  private Stage uiStage = Stage.Introduction;

  /**
   * Posted after a wrong or too-short drawing, so the red pattern stays visible for a moment
   * before it is wiped.
   */
  private final Runnable clearPatternRunnable = new Runnable() {
    @Override
    public void run() {
      lockPatternView.clearPattern();
    }
  };

  private final LockPatternView.OnPatternListener patternListener =
      new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
          // Cancels a pending wipe so it cannot clear the new drawing halfway through; the buttons
          // stay disabled until updateStage re-enables them.
          lockPatternView.removeCallbacks(clearPatternRunnable);
          headerText.setText(R.string.lockpattern_recording_inprogress);
          footerLeftButton.setEnabled(false);
          footerRightButton.setEnabled(false);
        }

        @Override
        public void onPatternCleared() {
          lockPatternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
          // In the two confirm stages the drawing is compared with the first choice by string
          // form; in any other stage that accepts input it is treated as a new first choice.
          if (uiStage == Stage.NeedToConfirm || uiStage == Stage.ConfirmWrong) {
            if (LockSettings.patternToString(chosenPattern).equals(
                LockSettings.patternToString(pattern))) {
              updateStage(Stage.ChoiceConfirmed);
            } else {
              updateStage(Stage.ConfirmWrong);
            }
          } else if (pattern.size() < MIN_PATTERN_CELLS) {
            updateStage(Stage.ChoiceTooShort);
          } else {
            // Copied so the stored choice does not share the list that was passed in.
            chosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
            updateStage(Stage.FirstChoiceValid);
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    lockSettings = new LockSettings(this);

    setContentView(R.layout.choose_lock_pattern);
    headerText = (TextView) findViewById(R.id.headerText);
    lockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
    lockPatternView.setOnPatternListener(patternListener);
    lockPatternView.setTactileFeedbackEnabled(lockSettings.isTactileFeedbackEnabled());
    footerLeftButton = (Button) findViewById(R.id.footerLeftButton);
    footerRightButton = (Button) findViewById(R.id.footerRightButton);
    footerLeftButton.setOnClickListener(this);
    footerRightButton.setOnClickListener(this);
    ((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout))
        .setDefaultTouchRecepient(lockPatternView);

    if (savedInstanceState == null) {
      updateStage(Stage.Introduction);
      // Confirmation is asked unless the caller passes false; its result comes back under request
      // code 55 in onActivityResult.
      if (getIntent().getBooleanExtra("confirm_credentials", true)) {
        new ChooseLockHelper(this).launchConfirmation(55, null, null);
      }
    } else {
      String pattern = savedInstanceState.getString("chosen_pattern");
      if (pattern != null) {
        // Rebuilds the first choice from the digit string written by onSaveInstanceState.
        chosenPattern = stringToPattern(pattern);
      }
      // onSaveInstanceState always writes ui_stage, so valueOf gets a stage name here.
      updateStage(Stage.valueOf(savedInstanceState.getString("ui_stage")));
    }
  }

  /**
   * Each character '1' to '9' maps to index 0 to 8, with row index / 3 and column index % 3; for
   * example '6' gives index 5, which is row 1, column 2.
   */
  private static List<LockPatternView.Cell> stringToPattern(String string) {
    List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
    for (int i = 0; i < string.length(); i++) {
      int index = string.charAt(i) - '1';
      result.add(LockPatternView.Cell.of(index / 3, index % 3));
    }
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("ui_stage", uiStage.name());
    if (chosenPattern != null) {
      outState.putString("chosen_pattern", LockSettings.patternToString(chosenPattern));
    }
  }

  @Override
  public void onClick(View v) {
    if (v == footerLeftButton) {
      // The left button's action follows its label: Retry, shown in ChoiceTooShort and
      // FirstChoiceValid, starts over; Cancel ends the activity.
      if (uiStage.leftButtonText == R.string.lockpattern_retry_button_text) {
        chosenPattern = null;
        updateStage(Stage.Introduction);
      } else {
        setResult(RESULT_CANCELED);
        finish();
      }
    } else if (v == footerRightButton) {
      // Continue works only from FirstChoiceValid and Confirm only from ChoiceConfirmed; in the
      // other stages the right button is disabled.
      if (uiStage == Stage.FirstChoiceValid) {
        updateStage(Stage.NeedToConfirm);
      } else if (uiStage == Stage.ChoiceConfirmed) {
        saveChosenPatternAndFinish();
      }
    }
  }

  private void updateStage(Stage stage) {
    uiStage = stage;
    // Only this message takes an argument, the minimum cell count.
    if (stage == Stage.ChoiceTooShort) {
      headerText.setText(getString(stage.headerMessage, MIN_PATTERN_CELLS));
    } else {
      headerText.setText(stage.headerMessage);
    }
    footerLeftButton.setText(stage.leftButtonText);
    footerLeftButton.setEnabled(true);
    footerRightButton.setText(stage.rightButtonText);
    footerRightButton.setEnabled(stage.rightEnabled);

    // Input and the normal display are restored on every stage change before the stage's own
    // adjustment below.
    lockPatternView.enableInput();
    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    switch (stage) {
      case Introduction:
      case NeedToConfirm:
        lockPatternView.clearPattern();
        break;
      case ChoiceTooShort:
      case ConfirmWrong:
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        lockPatternView.removeCallbacks(clearPatternRunnable);
        // Any earlier wipe is removed before posting, so only one is pending, and the pattern
        // clears 2000 ms later.
        lockPatternView.postDelayed(clearPatternRunnable, 2000);
        break;
      case FirstChoiceValid:
      case ChoiceConfirmed:
        // Input is locked so a valid drawing cannot be replaced before the user presses the right
        // button.
        lockPatternView.disableInput();
        break;
    }
  }

  private void saveChosenPatternAndFinish() {
    String patternString = LockSettings.patternToString(chosenPattern);
    byte[] hash = LockSettings.patternToHash(chosenPattern);

    // The old lock is cleared first, then the new hash is saved, enabled and given password level
    // 1.
    lockSettings.clearLock();
    lockSettings.saveLockPatternHash(hash);
    lockSettings.setLockPatternEnabled(true);
    lockSettings.setPasswordLevel(1);

    // The lock type is read after the new pattern is saved, so the remote VM and the server
    // receive the new type.
    int lockType = lockSettings.getLockType();
    VirtualSettingsChannel channel =
        (VirtualSettingsChannel) VirtualDeviceManager.getInstance(this)
            .getDeviceByName(VirtualSettingsChannel.getChannelName());
    // With no channel the remote VM is not synced, but the local save and the server report still
    // go ahead.
    if (null != channel) {
      channel.syncPassword(patternString, lockType);
    }
    LockSettings.updateCachedPassword(patternString, lockType);
    // The server gets the Base64 form of the hash, while the VM sync and the result get the digit
    // string.
    LoginManager.getInstance(getApplicationContext()).reportLockPassword(lockType,
        Base64.encodeToString(hash, Base64.NO_WRAP), null);

    Intent intent = new Intent();
    intent.putExtra("password", patternString);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A failed or cancelled credential check ends with RESULT_FIRST_USER, which keeps it apart
    // from the user's own Cancel (RESULT_CANCELED).
    if (requestCode == 55 && resultCode != RESULT_OK) {
      setResult(RESULT_FIRST_USER);
      finish();
    }
  }
}
