/*
 * Checks a drawn pattern against the stored lock before the lock can be changed. A right pattern
 * finishes with RESULT_OK. A wrong one turns the pattern red and shows an error header; 2000 ms
 * later clearPatternRunnable wipes the drawing and restores the header. Starting or clearing a
 * drawing removes that pending wipe, so a new try is never wiped partway through. The caller can
 * override the header and footer through the two extras; with no header extra, the default unlock
 * prompt is shown. FLAG_SECURE keeps the screen out of screenshots and recent-app previews.
 */
package com.pelsavio.virdroid.lockscreen;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.vmi.android.R;

import java.util.List;

/**
 * Asks for the current pattern before the lock is changed. A right pattern returns RESULT_OK; Back
 * returns RESULT_CANCELED. The caller may set the header and footer texts.
 */
public class ConfirmLockPattern extends BaseSherlockActivity {
  /**
   * Extra keys the caller may fill with its own CharSequence header and footer texts.
   */
  public static final String HEADER_TEXT = "com.pelsavio.virdroid.ConfirmLockPattern.header";
  public static final String FOOTER_TEXT = "com.pelsavio.virdroid.ConfirmLockPattern.footer";

  private LockSettings lockSettings;
  private LockPatternView lockPatternView;
  private TextView headerText;
  /**
   * Kept so the header can be shown again after an error message; null means the default prompt is
   * used.
   */
  private CharSequence header;

  private final Runnable clearPatternRunnable = new Runnable() {
    @Override
    public void run() {
      // Besides wiping the pattern, this puts back the header that the error message replaced.
      lockPatternView.clearPattern();
      showHeader();
    }
  };

  private final LockPatternView.OnPatternListener patternListener =
      new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
          lockPatternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
          lockPatternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
          // A wrong pattern leaves input open, so the user can draw again at once.
          if (lockSettings.checkPattern(pattern)) {
            setResult(RESULT_OK);
            finish();
          } else {
            headerText.setText(R.string.lockpattern_need_to_unlock_wrong);
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            lockPatternView.postDelayed(clearPatternRunnable, 2000);
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    lockSettings = new LockSettings(this);

    setContentView(R.layout.confirm_lock_pattern);
    headerText = (TextView) findViewById(R.id.headerText);
    lockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
    lockPatternView.setOnPatternListener(patternListener);
    lockPatternView.setTactileFeedbackEnabled(lockSettings.isTactileFeedbackEnabled());
    ((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout))
        .setDefaultTouchRecepient(lockPatternView);

    header = getIntent().getCharSequenceExtra(HEADER_TEXT);
    CharSequence footer = getIntent().getCharSequenceExtra(FOOTER_TEXT);
    // Without a footer extra the layout's own footer text is left as it is.
    if (footer != null) {
      ((TextView) findViewById(R.id.footerText)).setText(footer);
    }
    showHeader();
  }

  /**
   * Used at start and after each wipe, so a caller's header survives error messages.
   */
  private void showHeader() {
    if (header != null) {
      headerText.setText(header);
    } else {
      headerText.setText(R.string.lockpattern_need_to_unlock);
    }
  }
}
