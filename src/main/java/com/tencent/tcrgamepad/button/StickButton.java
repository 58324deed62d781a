/*
 * Turns drags on a circular analog stick into axis values. Each down and move places the knob,
 * clamped to the rim. Then it either sends a JSON axis instruction with x and y scaled to ±32767,
 * or, for the "stick_xr" type with a callback registered, reports angle, distance and radius to
 * that callback. On lift or cancel, damperToZero sends values back toward the centre.
 */
package com.tencent.tcrgamepad.button;

import android.content.Context;
import android.view.MotionEvent;

import model.StickModel;

import widget.StickView;

import com.google.gson.JsonObject;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;

import util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class StickButton extends AbstractButtonView {
    private static final String TAG = "TCRStickButton";
    /**
     * Static, so one callback is shared by every StickButton, and each set call replaces it.
     */
    private static AsyncCallback<List<Float>> mXrStickButtonCallback;

    private final StickModel mModel;
    /**
     * Last knob position, angle and clamped distance. Only the "stick_xr" path with a callback
     * assigns them, and damperToZero starts from these values.
     */
    private int mLastX;
    private int mLastY;
    private float mLastAngle;
    private float mLastRadius;

    public StickButton(Context context, StickModel model) {
        super(context);

        mModel = model;

        if (mModel == null) {
            return;
        }

        setClipChildren(false);

        mButtonView = new StickView(context, mModel);
        addView(mButtonView);
    }

    public static void setXrStickButtonCallback(AsyncCallback<List<Float>> xrStickButtonCallback) {
        mXrStickButtonCallback = xrStickButtonCallback;
    }

    @Override
    public void layoutView(int l, int t, int r, int b) {
        int left  = (int) LayoutUtils.resolve(mModel.xValue, r);
        int top = (int) LayoutUtils.resolve(mModel.yValue, b);
        int right = (int) LayoutUtils.resolve(mModel.widthValue, r) + left;
        int bottom = (int) LayoutUtils.resolve(mModel.heightValue, r) + top;
        layout(left, top, right, bottom);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mButtonView.layoutView(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // No break: a down falls through to the move handling, so the first touch already
            // reports a position.
            case MotionEvent.ACTION_DOWN:
                // 更新按钮位置
                mButtonView.setPosition((int) event.getX(), (int) event.getY());
                mButtonView.setPressedStatus(true);

            case MotionEvent.ACTION_MOVE:
                // 移动发送指令
                touchMove(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mButtonView.setPressedStatus(false);

                // 抬起松开按钮后，按钮回中
                damperToZero();
                break;

            default:
                LogUtils.d(TAG, "do not handle event:" + event);
                break;
        }

        return true;
    }

    @Override
    public void onTouchMove(float curx, float cury, float cx, float cy, float subx, float suby, float angle, float distance) {
        double cosa = Math.cos(angle);
        double sina = Math.sin(angle);
        int radius = mButtonView.radius;

        // Past the rim, the point is pulled onto the rim along the same angle and distance is
        // capped, so axis values never exceed full scale.
        if (distance > radius) {
            curx = (float) (cx + radius * sina);
            cury = (float) (cy - radius * cosa);
            distance = radius;
        }

        mButtonView.setPosition((int)curx, (int)cury);
        if (mModel.type.equals("stick_xr") && mXrStickButtonCallback != null) {
            mLastX = (int)curx;
            mLastY = (int)cury;
            mLastAngle = angle;
            mLastRadius = distance;
            calculateMoveAndCallback(angle, distance);
        }else{
            // Full scale is 32767 at the rim. Because angle is clockwise from up, x follows sin
            // and pushing up gives a positive y. With radius 100, distance 50 and angle 0, this
            // sends x 0 and y 16383 after truncation.
            sendInstruction((int) ((distance * 32767.f / mButtonView.radius) * sina), (int) ((distance * 32767.f / mButtonView.radius) * cosa));
        }
    }

    private void calculateMoveAndCallback(float angle,float radius){
        if (mXrStickButtonCallback == null) {
            return;
        }
        // The list holds angle, distance and the full radius, in that order.
        List<Float> values = new ArrayList<>(3);
        values.add(angle);
        values.add(radius);
        values.add((float)mButtonView.radius);
        mXrStickButtonCallback.onSuccess(values);
    }

    // 在ACTION_UP/ACTION_CANCEL事件发生时，让摇杆回中
    private void damperToZero() {
        // Runs synchronously: every step is sent within this call, with no delay between steps.
        int absx = Math.abs(mLastX);
        int absy = Math.abs(mLastY);
        int absRadius = Math.abs((int)mLastRadius);
        int dx = (int) Math.floor(absx / 3.);
        int dy = (int) Math.floor(absy / 3.);
        // Each step cuts a third of the last distance; for example, 90 gives callbacks at 60 and
        // 30, then a final callback of 0 and 0. Below 3, the step is the whole distance.
        int dr = (int) Math.floor(absRadius / 3.);
        int resx = mLastX >= 0 ? 1 : -1;
        int resy = mLastY >= 0 ? 1 : -1;
        // x and y shrink by a third per step only when that third exceeds 1000; otherwise each
        // reaches 0 in one step.
        if (dx <= 1000) {
            dx = absx;
        }
        if (dy <= 1000) {
            dy = absy;
        }
        if (dr == 0) {
            dr = absRadius;
        }
        while (true) {
            absx -= dx;
            absy -= dy;
            absx = Math.max(absx, 0);
            absy = Math.max(absy, 0);
            JsonObject msg = new JsonObject();
            if(mModel.type.equals("stick_left")){
                msg.addProperty("type", "axisleft");
            }
            if(mModel.type.equals("stick_right")){
                msg.addProperty("type", "axisright");
            }
            if(mModel.type.equals("stick_xr")){
                absRadius -= dr;
                if(absRadius<=0) {
                    calculateMoveAndCallback(0, 0);
                    break;
                }else{
                    calculateMoveAndCallback(mLastAngle,absRadius);
                }
            }else{
                // For "stick_left" and "stick_right", mLastX and mLastY stay 0, so the loop sends
                // a single message with x 0 and y 0.
                msg.addProperty("x", absx * resx);
                msg.addProperty("y", absy * resy);
                if (mListener != null) {
                    mListener.onSend(msg.toString());
                }
                if (absx == 0 && absy == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Only the two left and right stick types set a type field; x and y are sent unchanged.
     */
    private void sendInstruction(int x, int y) {
        if (mListener != null) {
            JsonObject msg = new JsonObject();
            if(mModel.type.equals("stick_left")){
                msg.addProperty("type", "axisleft");
            }
            if(mModel.type.equals("stick_right")){
                msg.addProperty("type", "axisright");
            }
            msg.addProperty("x", x);
            msg.addProperty("y", y);
            mListener.onSend(msg.toString());
        }
    }
}
