/*
 * Ramps a trigger's analog value up while pressed and down after release, rather than jumping
 * between extremes. Each sendClickInstruction call starts a fresh 50 ms timer whose ticks are
 * posted to the UI thread. On each tick the value changes by elapsed milliseconds times the damper
 * step, is clamped to the range 0 to max, and is sent as an "lt" or "rt" JSON instruction. The
 * ramp stops once a press reaches the maximum or a release reaches zero.
 */
package com.tencent.tcrgamepad.button;

import android.content.Context;

import model.TriggerModel;

import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

public class TriggerButton extends NormalButton {
    private static final String TAG = "TriggerButton";


    final int mMaxValue;
    final float mDamperStep;
    long mLastTriggerTime = 0;
    Timer mTimer;
    int mDamperValue;

    public TriggerButton(Context context, TriggerModel model) {
        super(context, model);

        // maxValue and damperStep come from the model as strings and must parse as an int and a
        // float; otherwise construction throws NumberFormatException.
        mMaxValue = Integer.parseInt(((TriggerModel) mButtonModel).maxValue);
        mDamperStep = Float.parseFloat(((TriggerModel) mButtonModel).damperStep);
    }

    @Override
    public void sendClickInstruction(boolean pressed) {
        // Replacing the timer cancels the previous ramp. The new ramp continues from the current
        // value rather than starting again from 0.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        final Timer timer = mTimer;
        mLastTriggerTime = System.currentTimeMillis();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick of a ramp that a later press or release replaced does nothing.
                        if (mTimer != timer) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        // The int field takes the truncated sum. With step 2, the first tick runs
                        // at once and adds about 0, and later ticks add 100 each, so against a
                        // maximum of 255 the value goes 100, 200, then 300 clamped to 255.
                        mDamperValue +=  (now - mLastTriggerTime) * mDamperStep * (pressed ? 1 : -1);
                        mLastTriggerTime = now;
                        mDamperValue = Math.max(Math.min(mDamperValue,mMaxValue),0);
                        boolean pressedValue = true;
                        if(!pressed)
                        {
                            // During release, down stays true until the value reaches 0, so the
                            // final message carries x 0 and down false.
                            pressedValue = pressed | (mDamperValue != 0) ;
                        }
                        sendTriggerInstruction(pressedValue);
                        // Ends the ramp once a press holds the maximum or a release has sent its
                        // final zero.
                        boolean cancel = (pressed && mDamperValue == mMaxValue)|| (!pressed && pressedValue == false);
                        if(cancel && mTimer!=null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                });
            }
        },0,50);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Posted ticks don't run while detached, so the ramp would never reach its end.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    final void sendTriggerInstruction(boolean pressed){
        if (mListener != null) {
            JsonObject msg = new JsonObject();

            if(mButtonModel.type.equals("trigger_lt_max")){
                msg.addProperty("type", "lt");
            }
            if(mButtonModel.type.equals("trigger_rt_max")){
                msg.addProperty("type", "rt");
            }
            msg.addProperty("x", mDamperValue);
            msg.addProperty("down", pressed);
            mListener.onSend(msg.toString());
        }
    }
}
