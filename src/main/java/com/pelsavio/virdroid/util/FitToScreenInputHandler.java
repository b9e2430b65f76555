/*
 * Turns Android key and touch events into remote input calls on a RemoteInputSink. Touches become
 * one Point per pointer, mapped through the UniaManager when both it and the view are present;
 * keys become keysym codes with their press state. Hover and trackball events are left unconsumed.
 */
package com.pelsavio.virdroid.util;

import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelsavio.virdroid.service.UniaManager;

public class FitToScreenInputHandler implements InputEventHandler {

    private RemoteInputSink listener;
    private UniaManager unia;
	private View view;
    /**
     * The listener is required and a null one is rejected; the UniaManager and view may be null,
     * in which case raw touch coordinates are sent.
     */
    public FitToScreenInputHandler(RemoteInputSink listener, UniaManager uniaManager, View renderView) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        unia = uniaManager;
        view = renderView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d("FitToScreenInputHandler", "send : " + event.toString());
        return dispatchKey(keyCode, event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball motion is not consumed either.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchKey(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int numPointers = event.getPointerCount();
        Point[] allPointers = new Point[numPointers];

        for (int pointerOrd = 0; pointerOrd != numPointers; ++pointerOrd) {
            float tempX = event.getX(pointerOrd);
            float tempY = event.getY(pointerOrd);
        	int finalX = (int) tempX;
        	int finalY = (int) tempY;
        	
        	if (unia != null && view != null)
        	{
	 	        // Subtracts the view's left and top position in its parent before the transform.
	 	        tempX = tempX - view.getLeft();
	        	tempY = tempY - view.getTop();
        		// x is packed in the low 16 bits, y in the upper bits
        		int packedPoint = unia.getTransformedPointer((int)tempX, (int)tempY);
        		// E.g. a packed value of 0x01E00280 gives x = 640 and y = 480.
        		finalX = packedPoint & 0x0000FFFF;
        		finalY = packedPoint >> 16;
        	}

            allPointers[pointerOrd] = new Point(finalX, finalY);
        }
        // Event time is in milliseconds, so multiplying by a million gives nanoseconds; all
        // pointers go in one call with the raw action, and the event is always consumed.
        listener.sendTouch(event.getAction(), allPointers, event.getEventTime() * 1000 * 1000);
        return true;
    }

    private boolean dispatchKey(int key, KeyEvent event) {
        // Any action other than ACTION_DOWN, including ACTION_MULTIPLE, is sent as a release.
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        int keysym = 0;
        int metaState = event.getMetaState();
        switch (key) {
        // Enter and the D-pad centre both send Return.
        case KeyEvent.KEYCODE_ENTER:
            keysym = 0xFF0D;
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            keysym = 0xFF0D; // XK_Return
            break;

        case KeyEvent.KEYCODE_DEL:
        	keysym = 0xff08; //XK_BackSpace
            break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            keysym = 0xff51; // XK_Left
            break;

        case KeyEvent.KEYCODE_DPAD_UP:
            keysym = 0xff52; // XK_Up
            break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            keysym = 0xff53; // XK_Right
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            keysym = 0xff54; // XK_Down
            break;

        case KeyEvent.KEYCODE_BACK:
            keysym = 0xff1b; // XK_Escape
            break;

        case KeyEvent.KEYCODE_MENU:
            keysym = 0xff67; // XK_Menu
            break;

        case KeyEvent.KEYCODE_HOME:
            keysym = 0xffeb; // XK_Super_L
            break;

        default:
            // Other keys send their Unicode character, which already reflects shift and other meta
            // state, so the modifiers are cleared; a key with no character sends 0.
            keysym = event.getUnicodeChar();
            metaState = 0;
            break;
        }

        listener.sendKey(keysym, metaState, isDown);
        return true;
    }

}
