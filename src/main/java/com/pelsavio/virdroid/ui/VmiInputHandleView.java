/*
 * Acts as the soft keyboard's editing target and mirrors its edits to VirtualImeChannel while also
 * applying them locally. onCreateInputConnection wraps EditText's own connection. Most calls go to
 * the channel first, then to that saved connection or to BaseInputConnection's own handling of
 * this view's text. The orientation given to setOrientation changes the routing: in landscape, key
 * downs go to HybridActivity and local selection and context-menu changes are sent to the channel.
 * The optional InputListener is notified on each commit and composing update.
 */
package com.pelsavio.virdroid.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.pelsavio.virdroid.network.InputListener;
import com.pelsavio.virdroid.util.LogUtils;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.misc.VirtualImeChannel;

public class VmiInputHandleView extends EditText {

    /**
     * Replaced each time the keyboard asks for a connection. The wrapper uses it for commits,
     * composing, plain keys and extracted text.
     */
    private InputConnection originalConnection;
    /**
     * Stays portrait until setOrientation is called. Any value other than ORIENTATION_LANDSCAPE
     * behaves as portrait everywhere in this class.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private InputListener inputListener;

    public VmiInputHandleView(Context context) {
        super(context);
    }

    public VmiInputHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VmiInputHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Log.d("VmiInputHandleView", "dispatchKeyEventPreIme, event: " + event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is seen here before the keyboard consumes it. The remote input is hidden, and
            // the event still passes on to EditText.
            VirtualImeChannel.getInstance().hideSoftInput();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        originalConnection = super.onCreateInputConnection(outAttrs);

        // With fullEditor true and getEditable returning this view's text, calls to super edit
        // this view's own content.
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                LogUtils.debug("VmiInputHandleView", "commitText " + text + "  newCursorPosition  " + newCursorPosition);

                // The listener may be null until setInputListener is called. It is notified before
                // the text is forwarded.
                if (inputListener != null) {
                    inputListener.onInputChanged();
                }

                VirtualImeChannel.getInstance().commitText(text, newCursorPosition);
                // The channel call runs whatever the local commit returns, and the method reports
                // only the local result.
                return originalConnection.commitText(text, newCursorPosition);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                Log.d("VmiInputHandleView", "deleteSurroundingText, beforeLength: " + beforeLength
                        + ", afterLength: " + afterLength);
                VirtualImeChannel.getInstance().deleteSurroundingText(beforeLength, afterLength);
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public CharSequence getTextBeforeCursor(int n, int flags) {
                Log.d("VmiInputHandleView", "getTextBeforeCursor, length: " + n);
                // In portrait, when Utils.isLatinImeDefault is true, the keyboard gets n '0'
                // characters instead of the real text. For example, n=3 returns "000". In
                // landscape it gets the view's real text.
                if (orientation != Configuration.ORIENTATION_LANDSCAPE
                        && Utils.isLatinImeDefault(getContext())) {
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i = 0; i < n; i++) {
                        strBuffer.append(0);
                    }
                    return strBuffer;
                }

                return super.getTextBeforeCursor(n, flags);
            }

            @Override
            public CharSequence getTextAfterCursor(int n, int flags) {
                Log.d("VmiInputHandleView", "getTextAfterCursor, length: " + n);
                return super.getTextAfterCursor(n, flags);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Shift and arrow keys are sent to the channel with their code and action, applied
                // through BaseInputConnection, and always reported handled. Every other key goes
                // only to the saved connection and never to the channel.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        Log.d("VmiInputHandleView", "special treated key event");
                        VirtualImeChannel.getInstance().sendKeyEvent(event.getKeyCode(), event.getAction());
                        super.sendKeyEvent(event);
                        return true;
                    default:
                        return originalConnection.sendKeyEvent(event);
                }
            }

            @Override
            public Editable getEditable() {
                return getEditableText();
            }

            @Override
            public boolean beginBatchEdit() {
                // Batch edits are bracketed on the view itself, and the result is always true.
                VmiInputHandleView.this.beginBatchEdit();
                return true;
            }

            @Override
            public boolean endBatchEdit() {
                VmiInputHandleView.this.endBatchEdit();
                return true;
            }

            @Override
            public boolean clearMetaKeyStates(int states) {
                // The channel is told first, even when there is no editable and false is returned.
                VirtualImeChannel.getInstance().clearMetaKeyStates(states);
                final Editable content = getEditable();
                if (content == null) {
                    return false;
                }
                KeyListener kl = getKeyListener();
                if (kl != null) {
                    try {
                        kl.clearMetaKeyState(VmiInputHandleView.this, content, states);
                    } catch (AbstractMethodError e) {
                        // This is an old listener that doesn't implement the
                        // new method.
                        Log.e("VmiInputHandleView", "", e);
                    }
                }
                return true;
            }

            @Override
            public boolean performContextMenuAction(int id) {
                // In landscape the action runs locally through onTextContextMenuItem, which itself
                // sends it to the channel. In portrait only the channel gets it. The result is
                // always false.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    onTextContextMenuItem(id);
                } else {
                    VirtualImeChannel.getInstance().performContextMenuAction(id);
                }
                return false;
            }

            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                Log.d("VmiInputHandleView", "getExtractedText, request: " + request);
                return originalConnection.getExtractedText(request, flags);
            }

            @Override
            public boolean finishComposingText() {
                Log.d("VmiInputHandleView", "finishComposingText()");
                VirtualImeChannel.getInstance().finishComposingText();
                return originalConnection.finishComposingText();
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                LogUtils.debug("VmiInputHandleView", "setComposingText "+text+"  newCursorPosition  "+newCursorPosition);

                if (inputListener != null) {
                    // As in commitText, the listener fires before the channel and local updates.
                    inputListener.onInputChanged();
                }

                VirtualImeChannel.getInstance().setComposingText(text, newCursorPosition);
                return originalConnection.setComposingText(text, newCursorPosition);
            }

            @Override
            public boolean setComposingRegion(int start, int end) {
                Log.d("VmiInputHandleView", "setComposingRegion " + start + "  end  " + end);
                VirtualImeChannel.getInstance().setComposingRegion(start, end);
                return originalConnection.setComposingRegion(start, end);
            }

            @Override
            public boolean setSelection(int start, int end) {
                Log.d("VmiInputHandleView", "setSelection, start: " + start + ", end: " + end);
                return super.setSelection(start, end);
            }
        };
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Always claims to be a text editor, so the soft keyboard can attach to this view.
        return true;
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("VmiInputHandleView", "onKeyDown()");
        // In landscape with a live HybridActivity, the key goes to that activity and to EditText
        // and is reported consumed. Otherwise EditText handles it but false is returned, so the
        // event is not marked handled.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && HybridActivity.getInstance() != null) {
            HybridActivity.getInstance().onKeyDown(keyCode, event);
            super.onKeyDown(keyCode, event);
            return true;
        }
        super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Always returns false, even after EditText handles the key.
        super.onKeyUp(keyCode, event);
        return false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Log.d("VmiInputHandleView", "onSelectionChanged() selStart: " + selStart
                + ", selEnd: " + selEnd);
        // Local selection changes reach the channel only in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            VirtualImeChannel.getInstance().setSelection(selStart, selEnd);
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        Log.d("VmiInputHandleView", "onTextContextMenuItem(), id: " + id);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            VirtualImeChannel.getInstance().performContextMenuAction(id);
        }
        return super.onTextContextMenuItem(id);
    }

    public void setOrientation(int orientation) {
        Log.d("VmiInputHandleView", "orientation: " + orientation);
        this.orientation = orientation;
    }
}
