/*
 * Wraps an inflated keyboard layout and forwards its key events to a TcrSession's keyboard. init
 * inflates the layout and registers this view as the listener of the inner keyboard, so onKey
 * receives its presses. onKey does nothing but log until a session is set, which only the session
 * constructor does. resetKeyboard returns the inner keyboard to its unshifted English layout.
 */
package com.tencent.tcrgui.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcrgui.R;
import com.tencent.tcrgui.internal.keyboard.KeyboardViewImpl;

import listener.KeyboardActionListener;

public class KeyboardView extends LinearLayout implements KeyboardActionListener {

    private static final String TAG = "KeyboardView";
    public static final int KEYCODE_GAME = 9003;

    private KeyboardViewImpl mKeyboardViewImpl;
    private TcrSession mSession;

    public KeyboardView(Context context) {
        this(context, (AttributeSet) null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The session is stored after the chained constructor has already inflated the layout; the XML
     * constructors leave it null, so onKey calls through them only log a warning.
     */
    public KeyboardView(Context context, TcrSession session) {
        this(context);
        mSession = session;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.keyboard, this);
        mKeyboardViewImpl = findViewById(R.id.keyboard);
        mKeyboardViewImpl.setOnKeyboardListener(this);
    }

    @Override
    public void onKey(int primaryCode, boolean bDown, boolean bQuickSwitch) {
        if (mSession == null) {
            LogUtils.w(TAG, "onKey() Session=null");
            return;
        }
        // codes sent to the session: 16 = Shift, 17 = Ctrl, 32 = Space
        if (primaryCode == 9006) {
            mSession.getKeyboard().onKeyboard(17, bDown);
            mSession.getKeyboard().onKeyboard(32, bDown);
            return;
        }
        // With quick switch, Shift goes out before the key with the same flag, so a press sends
        // Shift down then key down.
        if (bQuickSwitch) {
            mSession.getKeyboard().onKeyboard(16, bDown);
        }
        mSession.getKeyboard().onKeyboard(primaryCode, bDown);
    }

    public void resetKeyboard() {
        mKeyboardViewImpl.shifted = false;
        mKeyboardViewImpl.setKeyboard(mKeyboardViewImpl.keyboardEn);
    }
}
