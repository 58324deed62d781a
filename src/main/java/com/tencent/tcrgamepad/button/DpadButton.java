/*
 * Turns touches on a circular pad into presses and releases of up to four directional buttons. A
 * touch that starts inside the pad's circle moves the drawn knob and is mapped to one of eight
 * sectors around the centre; each sector covers either one button or an adjacent pair. Only
 * changes are sent: when the sector changes, buttons no longer covered get a release and newly
 * covered ones get a press, both built by InstructionBuilder and passed to the listener. Lifting
 * or cancelling the touch releases whatever is still held.
 */
package com.tencent.tcrgamepad.button;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;

import model.DpadModel;

import widget.DpadView;

import com.tencent.component.utils.LogUtils;

import util.InstructionBuilder;
import util.LayoutUtils;

public class DpadButton extends AbstractButtonView {
    private static final String TAG = "TCRDpadButton";

    /**
     * Upper bounds of eight sectors, measured clockwise from straight up after the angle is
     * shifted by pi/12. Even entries close narrow pi/6 sectors for a single button, and odd
     * entries close wide pi/3 sectors for two neighbouring buttons.
     */
    private final static float[] subAngleList = new float[]{
            (float) (Math.PI / 6.f), (float) (Math.PI / 2.f), (float) (2.f * Math.PI / 3.f),
            (float) (Math.PI), (float) (7.f * Math.PI / 6.f), (float) (3.f * Math.PI / 2.f),
            (float) (5.f * Math.PI / 3.f), (float) (2.f * Math.PI)
    };

    private final DpadModel mModel;
    /**
     * touchIndex is the current sector, or -1 for none. touchBtnA and touchBtnB are the model
     * button indices held for that sector, or -1 when unused.
     */
    private int touchIndex = -1;
    private int touchBtnA = -1;
    private int touchBtnB = -1;

    public DpadButton(Context context, DpadModel model) {
        super(context);

        mModel = model;

        if (mModel == null) {
            return;
        }

        setClipChildren(false);

        mButtonView = new DpadView(context, mModel);
        // The circle view is attached only when the model has exactly four buttons. Otherwise the
        // pad draws nothing, and dispatchTouchEvent rejects every touch because the view has no
        // parent.
        if (model.buttons != null && model.buttons.size() == 4) {
            addView(mButtonView);
        }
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A down outside the circle, or on a pad without its four buttons (its view not added),
        // returns false so the touch reaches views underneath, and the rest of that gesture is not
        // delivered here.
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            int distance = (int) Math.sqrt(Math.pow(x - mButtonView.x, 2) + Math.pow(y - mButtonView.y, 2));
            if (distance >= mButtonView.radius || mButtonView.getParent() == null) {
                return false;
            }
            // A down is handled here directly rather than being passed to the child view.
            onTouchEvent(event);
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Converts an offset from the centre into a sector index, with screen y growing downward. The
     * angle is measured clockwise from straight up. For subx 30 and suby 0 the angle is pi/2;
     * adding pi/12 gives about 1.83, the first bound above that is 2pi/3, so the result is 2. A
     * near-zero subx is treated as straight up or straight down, depending on the sign of suby.
     */
    private int calcValidIndex(float subx, float suby) {
        float angle;
        if (Math.abs(subx) > 1e-5) {
            angle = (float) Math.atan(suby / subx);
            // subx is known to be non-small at this point, so this tests for a negative x, which
            // atan alone cannot tell apart from a positive one.
            if (subx < 1e-5) {
                angle += (float) (3.f * Math.PI / 2.f);
            } else {
                angle += (float) (Math.PI / 2.f);
            }
        } else {
            if (suby < 1e-5) {
                angle = 0.f;
            } else {
                angle = (float) (Math.PI);
            }
        }

        // Shifting by half the first sector centres sector 0 on straight up, and the wrap keeps
        // the angle within one turn.
        angle += subAngleList[0] / 2;
        if (angle >= 2 * Math.PI) {
            angle -= (float) (2 * Math.PI);
        }

        int v = -1;
        for (int i = 0; i < subAngleList.length; i++) {
            if (angle < subAngleList[i]) {
                v = i;
                break;
            }
        }

        return v;
    }

    private void instructionMessage(int a, int b) {
        // Releases are sent before presses. Moving from sector 1 (buttons 0 and 1) to sector 2
        // (button 1) sends only a release for button 0, while button 1 stays held.
        if (touchBtnA >= 0 && touchBtnA != a && touchBtnA != b) {
            String txt = InstructionBuilder.build(mModel.buttons.get(touchBtnA).type, false);
            if (!TextUtils.isEmpty(txt)) {
                sendMessage(txt);
            }
        }

        if (touchBtnB >= 0 && touchBtnB != a && touchBtnB != b) {
            String txt = InstructionBuilder.build(mModel.buttons.get(touchBtnB).type, false);
            if (!TextUtils.isEmpty(txt)) {
                sendMessage(txt);
            }
        }

        if (a >= 0 && a != touchBtnA && a != touchBtnB) {
            String txt = InstructionBuilder.build(mModel.buttons.get(a).type, true);
            if (!TextUtils.isEmpty(txt)) {
                sendMessage(txt);
            }
        }

        if (b >= 0 && b != touchBtnA && b != touchBtnB) {
            String txt = InstructionBuilder.build(mModel.buttons.get(b).type, true);
            if (!TextUtils.isEmpty(txt)) {
                sendMessage(txt);
            }
        }
    }

    private void sendMessage(String txt) {
        if (mListener != null) {
            mListener.onSend(txt);
        }
    }

    private void updateIndex(int idx) {
        // Moves within the same sector send nothing.
        if (touchIndex == idx) {
            return;
        }
        // An even sector presses button idx/2. An odd sector presses that button and the next one
        // clockwise, with 4 wrapping to 0; for example, sector 7 covers buttons 3 and 0. So button
        // i sits i quarter-turns clockwise from up.
        int btnA = -1;
        int btnB = -1;
        if (idx >= 0) {
            btnA = idx / 2;
            if (idx % 2  > 0) {
                btnB = btnA + 1;
            }
            if (btnB >= 4) {
                btnB = 0;
            }
        }

        instructionMessage(btnA, btnB);

        touchBtnA = btnA;
        touchBtnB = btnB;
        touchIndex = idx;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int idx = -1;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mButtonView.setPosition((int) event.getX(), (int) event.getY());
                mButtonView.setPressedStatus(true);

                float curcx = event.getX();
                float curcy = event.getY();
                // Offsets are taken from the centre of this view, not from the knob. A down within
                // threshold of the centre returns before updateIndex, so it selects no direction.
                float subcx = (float)(curcx - getWidth() / 2.);
                float subcy = (float)(curcy - getHeight() / 2.);

                float distance = (float) Math.sqrt(Math.pow(subcx, 2) + Math.pow(subcy, 2));
                if (distance <= mButtonView.threshold) {
                    return true;
                }

                idx = calcValidIndex(subcx, subcy);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mButtonView.setPressedStatus(false);
                // Sector -1 releases every button still held.
                idx = -1;
                break;

            default:
                // Other actions, such as extra pointers going down, are logged and ignored.
                LogUtils.d(TAG, "do not handle on touch event:" + event);
                return true;
        }

        updateIndex(idx);

        return true;
    }

    @Override
    public void onTouchMove(float curx, float cury, float cx, float cy, float subx, float suby, float angle, float distance) {
        // angle uses the same clockwise-from-up convention, so a knob dragged past the rim is
        // drawn on the rim in that direction. The sector is still computed from the unclamped
        // offsets.
        if (distance > mButtonView.radius) {
            curx = (float) (cx + mButtonView.radius * Math.sin(angle));
            cury = (float) (cy - mButtonView.radius * Math.cos(angle));
        }

        mButtonView.setPosition((int)curx, (int)cury);

        // Inside the threshold no direction is pressed
        int idx = -1;
        if (distance < mButtonView.threshold) {
            idx = -1;
        } else {
            idx = calcValidIndex(subx, suby);
        }

        updateIndex(idx);
    }
}
