/*
 * A ProgressDialog that fills the window with a custom layout and shows its message in that
 * layout's text_view. setMessage caches the text, so a message set before onCreate is applied once
 * the view exists.
 */
package com.pelsavio.virdroid.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelsavio.vmi.android.R;

public class MessageProgressDialog extends ProgressDialog {
    private String pendingMessage;
    private TextView messageView;

    public MessageProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_progress);
        messageView = (TextView) findViewById(R.id.text_view);
        if (messageView != null && pendingMessage != null) {
            messageView.setText(pendingMessage);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (message == null) {
            // A null message is stored as an empty string, so the view is cleared rather than left
            // unchanged.
            pendingMessage = "";
        } else {
            pendingMessage = message.toString();
        }
        if (messageView != null) {
            messageView.setText(pendingMessage);
        }
    }
}
