/*
 * A single on-screen button that sends press and release instructions for its configured key name.
 * The constructor picks a click mode from the config and adds one ButtonDrawView child.
 * onTouchEvent turns touches into a new status, then calls sendClickInstruction and swaps the skin
 * through updateViewForNewStatus. Each instruction is built by InstructionBuilder and handed to
 * the listener. Names starting with "keyboard" are sent as JSON with the name added.
 */
package com.tencent.tcrgamepad.button;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;

import model.ButtonConfig;

import view.ButtonDrawView;

import com.tencent.component.utils.LogUtils;

import util.InstructionBuilder;
import util.LayoutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalButton extends ViewGroup implements ButtonListeners {
    private static final String TAG = "TCRNormalButton";
    private final ButtonListeners.ClickMode mClickMode;
    public ButtonConfig mButtonModel;
    public ButtonListeners.InstructionListener mListener; //指令监听器
    private final ButtonDrawView mButtonView;
    private ButtonListeners.ButtonStatus mStatus = ButtonListeners.ButtonStatus.NORMAL;

    public NormalButton(Context context, ButtonConfig buttonConfig) {
        super(context);
        mButtonModel = buttonConfig;
        // clickMode is a numeric string used as a ClickMode ordinal. A non-numeric value throws
        // NumberFormatException, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mClickMode = ClickMode.values()[Integer.parseInt(mButtonModel.clickMode)];
        mButtonView = new ButtonDrawView(context, buttonConfig.normalSkin);
        addView(mButtonView);
    }

    private void updateViewForNewStatus() {
        // If the skin for the new status is null, the previous skin stays on screen.
        if (mStatus == ButtonListeners.ButtonStatus.NORMAL && null != mButtonModel.normalSkin) {
            mButtonView.setSkin(mButtonModel.normalSkin);
            mButtonView.invalidate();
        } else if (mStatus == ButtonListeners.ButtonStatus.PRESSED && null != mButtonModel.pressedSkin) {
            mButtonView.setSkin(mButtonModel.pressedSkin);
            mButtonView.invalidate();
        }
    }

    @Override
    public void layoutView(int parentLeft, int parentTop, int parentRight, int parentBottom) {
        //横坐标、宽度与高度都按parentRight换算
        float parentWidth = parentRight;
        int left = (int) LayoutUtils.resolve(mButtonModel.xPosition, parentWidth);
        int top = (int) LayoutUtils.resolve(mButtonModel.yPosition, parentBottom);
        // Height is also resolved against parentWidth, so it scales with the parent's width and
        // not its height.
        int right = (int) LayoutUtils.resolve(mButtonModel.width, parentWidth) + left;
        int bottom = (int) LayoutUtils.resolve(mButtonModel.height, parentWidth) + top;
        layout(left, top, right, bottom);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The drawing child always fills this button's whole area.
        mButtonView.layoutView(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        ButtonListeners.ButtonStatus newStatus = mStatus;
        // NORMAL presses on down and releases on up or cancel. INSTANT sends press and release
        // together and stays NORMAL. HOLD toggles between pressed and released on each down and
        // ignores up.
        if (action == MotionEvent.ACTION_DOWN) {
            if (mClickMode == ClickMode.NORMAL) {
                newStatus = ButtonListeners.ButtonStatus.PRESSED;
                sendClickInstruction(true);
            } else if (mClickMode == ClickMode.INSTANT) {
                newStatus = ButtonListeners.ButtonStatus.NORMAL;
                sendClickInstruction(true);
                sendClickInstruction(false);
            } else if (mClickMode == ClickMode.HOLD) {
                if (newStatus == ButtonListeners.ButtonStatus.NORMAL) {
                    newStatus = ButtonListeners.ButtonStatus.PRESSED;
                    sendClickInstruction(true);
                } else if (newStatus == ButtonListeners.ButtonStatus.PRESSED) {
                    newStatus = ButtonListeners.ButtonStatus.NORMAL;
                    sendClickInstruction(false);
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (mClickMode == ClickMode.NORMAL) {
                newStatus = ButtonListeners.ButtonStatus.NORMAL;
                sendClickInstruction(false);
            }
        }

        // The skin is redrawn only when the status actually changes.
        if (newStatus != mStatus) {
            mStatus = newStatus;
            updateViewForNewStatus();
        }
        super.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN,
        // which NORMAL mode needs for its release.
        return true;
    }

    public void sendClickInstruction(boolean press) {
        String builtInstruction = InstructionBuilder.build(mButtonModel.name, press);
        JSONObject keyObj = null;
        // The built string is re-parsed only for "keyboard" names, so a "name" field can be added.
        // If parsing fails, keyObj stays null and the unmodified string is sent.
        if (!TextUtils.isEmpty(builtInstruction) && mButtonModel.name.startsWith("keyboard")) {
            try {
                keyObj = new JSONObject(builtInstruction);
                keyObj.put("name", mButtonModel.name);
            } catch (JSONException e) {
                LogUtils.e(TAG, "sendClickInstruction() json parse fail. instruction=" + builtInstruction);
            }
        }

        // With no listener set, the instruction is dropped.
        if (mListener != null) {
            mListener.onSend(keyObj != null ? keyObj.toString() : builtInstruction);
        }
    }

    @Override
    public void setOnInstructionListener(ButtonListeners.InstructionListener listener) {
        mListener = listener;
    }

}
