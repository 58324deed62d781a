/*
 * Hosts a touch gamepad for a session: it builds either a play view or an editor view from a JSON
 * list of buttons. As the play view's instruction listener, it turns each JSON instruction string
 * into a gamepad, keyboard or mouse call on the session. Showing one view hides the other but
 * keeps it attached, and each show replaces the earlier view of the same kind. Input reaches the
 * session only when the session was passed to the two-argument constructor; otherwise each
 * instruction is logged and dropped.
 */
package com.tencent.tcrgamepad;

import view.GamepadEditorView;
import view.GamepadView;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import model.ButtonInfo;

import com.google.gson.Gson;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcrgamepad.button.ButtonListeners;
import com.tencent.tcrgui.R;

import editor.EditCallbacks;

import util.InstructionBuilder;
import util.KeyMapping;
import util.LayoutUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GamepadManager extends RelativeLayout implements ButtonListeners.InstructionListener {
    private static final String TAG = "TCRGamepadManager";
    private static final String kVersion = "2.0";
    /**
     * Guards the one-time screen measurement in onLayout. It is never reset, so later size changes
     * of this view do not update LayoutUtils.
     */
    private boolean isInited = false;

    public interface OnEditListener {
        void onFinishEdit(boolean confirmed, String newGamepad);
    }

    private TcrSession mSession;
    /**
     * The delegate last set; innerShowGamepad hands it to each newly created view.
     */
    private IGamepadTouchDelegate mGamePadTouchDelegate;
    private GamepadView mGamepad;
    private GamepadEditorView mEditor;
    private OnEditListener mEditListener;

    public GamepadManager(Context context) {
        this(context,null,0);
    }

    public GamepadManager(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public GamepadManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The only constructor that sets mSession. A manager built through the view constructors drops
     * every instruction in onSend.
     */
    public GamepadManager(Context context, TcrSession session) {
        this(context);
        mSession = session;
    }

    public static String version() {
        return kVersion;
    }

    /**
     * True only after showGamepad found at least one button whose type maps to an enabled
     * KeyMapping. It is false before any gamepad is shown.
     */
    public boolean needConnected()
    {
        if(mGamepad == null)
            return false;

        return mGamepad.connected;
    }

    public void setEditListener(OnEditListener listener) {
        mEditListener = listener;
    }

    public void setGamePadTouchDelegate(IGamepadTouchDelegate gamePadTouchDelegate) {
        // With a view present the delegate also goes straight to it; the stored field is what a
        // view created later by showGamepad gets.
        if(mGamepad!=null){
            mGamepad.setGamePadTouchDelegate(gamePadTouchDelegate);
        }
        this.mGamePadTouchDelegate = gamePadTouchDelegate;
    }

    /**
     * Parses the JSON button list and replaces any earlier editor with a new one. The play view is
     * hidden while editing, not removed.
     */
    public void editGamepad(String jsonButtons) {
        List<ButtonInfo> buttons = InstructionBuilder.parseButtons(jsonButtons);
        innerShowEditor(buttons);
    }

    /**
     * Parses the JSON button list and builds a fresh play view in place of any earlier one, then
     * hides the editor.
     */
    public void showGamepad(String jsonButtons) {
        List<ButtonInfo> buttons = InstructionBuilder.parseButtons(jsonButtons);
        innerShowGamepad(buttons);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!isInited) {
            isInited = true;
            // On the first layout pass, the width of this view becomes the shared screen width,
            // and scale becomes that width divided by 1920; for example, a 1280-pixel-wide view
            // gives a scale of about 0.667. Both fields are static, so every user of LayoutUtils
            // sees the values from the first manager laid out with a new width.
            if (LayoutUtils.screenWidth != getWidth() ) {
                // First init, need to detect the screen size
                LayoutUtils.screenWidth = getWidth();
                LayoutUtils.scale = getWidth() / 1920.0f;
            }
        }
    }

    /**
     * Reads a value of any JSON type and casts it, unchecked, to whatever type the caller assigns
     * it to, so a type mismatch surfaces as a ClassCastException at the call site. A missing key
     * throws JSONException, which is logged, and the method yields null.
     */
    private <T> T getJsonValue(JSONObject json, String key) {
        Object value = null;
        try {
            value = json.get(key);
        } catch (JSONException e) {
            LogUtils.e(TAG, "parse event failed,Event=" + json + "\n error=" + e.getMessage());
        }
        return (T) value;
    }


    private void handleAxisEvent(String type, JSONObject json) {
        // Only "axisleft" selects the left stick; any other type starting with "axis" drives the
        // right stick.
        Gamepad.KeyType keytype = type.equals("axisleft") ? Gamepad.KeyType.LS : Gamepad.KeyType.RS;
        Integer x = getJsonValue(json, "x");
        Integer y = getJsonValue(json, "y");
        mSession.getGamepad().onGamepadStick(keytype, x, y);
    }

    private void handleGamePadKeyEvent(JSONObject json) {
        Integer key = getJsonValue(json, "key");
        Boolean down = getJsonValue(json, "down");
        mSession.getGamepad().onGamepadKey(key, down);
    }

    private void handleKeyboardEvent(JSONObject json) {
        int key = getJsonValue(json, "key");
        boolean down = getJsonValue(json, "down");
        String name = getJsonValue(json, "name");
        // For codes 16, 17 and 18, the side comes from the last character of name: a trailing 'L'
        // passes true and anything else passes false. So name must be non-empty for these codes.
        switch (key)
        {
            case 16:
            case 17:
            case 18:
                char lastChar = name.charAt(name.length() - 1);
                mSession.getKeyboard().onKeyboard(key, down, lastChar == 'L');
                break;
            default:
                mSession.getKeyboard().onKeyboard(key, down);
                break;
        }
    }

    private void handleMouseEvent(String type, JSONObject json) {
        if (type.startsWith("mouse_scroll")) {
            // Read as Number so that both whole and fractional JSON values are accepted before the
            // conversion to float.
            Number delta = getJsonValue(json, "delta");
            mSession.getMouse().onMouseScroll(delta.floatValue());
        } else {
            // Strips the five-character "mouse" prefix and upper-cases the rest in the English
            // locale, so the result does not depend on the device language. A type of "mouseleft"
            // would look up the constant LEFT, and a name with no matching constant makes valueOf
            // throw IllegalArgumentException.
            Mouse.KeyType keytype = Mouse.KeyType.valueOf(type.substring(5).toUpperCase(Locale.ENGLISH));
            Boolean down = getJsonValue(json, "down");
            mSession.getMouse().onMouseKey(keytype, down);
        }
    }

    private void handleTriggerEvent(String type, JSONObject json) {
        // "lt" and "rt" become the constants LT and RT; onSend routes no other type here.
        Gamepad.KeyType keytype = Gamepad.KeyType.valueOf(type.toUpperCase(Locale.ENGLISH));
        Integer x = getJsonValue(json, "x");
        Boolean down = getJsonValue(json, "down");
        mSession.getGamepad().onGamepadTrigger(keytype, x, down);
    }

    @Override
    public void onSend(String instruction) {
        if (mSession == null) {
            LogUtils.w(TAG, "onSend() mSession = null");
            return;
        }

        // type stays empty when the instruction is empty, cannot be parsed or has no type field.
        // An empty type matches none of the branches below, so such input is dropped.
        JSONObject json = null;
        String type = "";
        if(!TextUtils.isEmpty(instruction))
        {
            try {
                json = new JSONObject(instruction);
                type = json.getString("type");
            } catch (JSONException e) {
                LogUtils.e(TAG, "sendClickInstruction() json parse fail. instruction=" + instruction);
            }
        }

        // Routing is by prefix, and the prefixes do not overlap, so branch order does not affect
        // the result. A type that matches nothing is ignored.
        if (type.startsWith("mouse")) {
            handleMouseEvent(type, json);
        } else if (type.startsWith("keyboard")) {
            handleKeyboardEvent(json);
        } else if (type.startsWith("gamepad")) {
            handleGamePadKeyEvent(json);
        } else if (type.startsWith("axis")) {
            handleAxisEvent(type, json);
        } else if (type.equals("lt") || type.equals("rt")) {
            handleTriggerEvent(type, json);
        }
    }

    private void innerShowEditor(List<ButtonInfo> buttons) {
        LogUtils.i(TAG, "(Version:" +GamepadManager.kVersion + ") edit gamepad with button " + (buttons == null ? "null" : buttons.size()));
        if (mEditor != null) {
            removeView(mEditor);
            mEditor = null;
        }

        mEditor = new GamepadEditorView(getContext(), null, 0);
        // On finish, the editor is only hidden, and the play view it hid stays hidden; a later
        // showGamepad call creates a visible play view. The listener receives the buttons
        // serialized with Gson when confirmed, and null when cancelled.
        mEditor.setOnEditListener(new EditCallbacks.EditListener() {

            @Override
            public void onFinish(boolean confirmed, List<ButtonInfo> buttons) {
                mEditor.setVisibility(View.INVISIBLE);
                if (mEditListener != null) {
                    String newGamepadString = null;
                    if(confirmed) {
                        newGamepadString = new Gson().toJson(buttons);
                    }
                    mEditListener.onFinishEdit(confirmed, newGamepadString);
                }
            }
        });
        mEditor.buttons = buttons;
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mEditor.setBackground(getResources().getDrawable(R.drawable.black_back));
        // Appended last, so the editor is drawn above the play view.
        addView(mEditor, layoutParams);
        if (mGamepad != null) {
            mGamepad.setVisibility(View.INVISIBLE);
        }
    }

    private void innerShowGamepad(List<ButtonInfo> buttons) {
        LogUtils.i(TAG, "(Version:" + GamepadManager.kVersion + ") show gamepad with button " + (buttons == null ? "null" : buttons.size()));
        if (mGamepad != null) {
            removeView(mGamepad);
            mGamepad = null;
        }

        mGamepad = new GamepadView(getContext(), null, 0);
        // The manager receives every instruction the new view emits, and the stored touch delegate
        // carries over to it.
        mGamepad.setOnInstructionListener(this);
        mGamepad.setGamePadTouchDelegate(mGamePadTouchDelegate);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mGamepad.setLayoutParams(params);
        mGamepad.buttons = buttons;

        // The first button whose type has an enabled mapping marks the view as connected, and the
        // loop stops there. Null buttons, null types and unmapped types are skipped, so a list
        // containing only those leaves connected false.
        if (buttons != null) {
            for (ButtonInfo btn : buttons) {
                if (btn == null || btn.type == null)
                    continue;

                KeyMapping mapping = InstructionBuilder.findMapping(btn.type);
                if (mapping == null)
                    continue;

                if (mapping.enabled) {
                    mGamepad.connected = true;
                    break;
                }
            }
        }

        // Index 0 places the play view beneath any editor that is already attached.
        addView(mGamepad,0);
        if (mEditor != null) {
            mEditor.setVisibility(View.INVISIBLE);
        }
    }


}
