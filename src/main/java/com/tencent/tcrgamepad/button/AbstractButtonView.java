/*
 * Turns a finger position into joystick values measured from a stored centre point. touchMove
 * reads the touch from a MotionEvent and takes the centre from mButtonView. It works out the
 * offset, a clockwise angle and the distance, then passes all of them to the abstract onTouchMove
 * for a subclass to act on. The instruction listener is only stored here for subclasses to use.
 */
package com.tencent.tcrgamepad.button;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import view.ButtonPosition;

/**
 * 抽象按钮,一些内部可以重复计算的数值
 */
public abstract class AbstractButtonView extends ViewGroup implements ButtonListeners {
    /**
     * Its x and y are the joystick centre, so this must be set before touchMove is called.
     */
    public ButtonPosition mButtonView;
    public ButtonListeners.InstructionListener mListener;

    public AbstractButtonView(Context context) {
        super(context);
    }

    @Override
    public abstract void layoutView(int left, int top, int right, int bottom);

    @Override
    public abstract void onLayout(boolean changed, int left, int top, int right, int bottom);

    /**
     * 摇杆发生变化的时候,计算出的角度、弧度与距离参数
     *
     * @param x      手指触点x坐标
     * @param y      手指触点y坐标
     * @param startX 摇杆圆心x坐标
     * @param startY 摇杆圆心y坐标
     * @param offsetX    触点与圆心的x坐标偏移
     * @param offsetY    触点与圆心的y坐标偏移
     * @param rad        弧度
     * @param distance   触点与圆心的距离
     */
    public abstract void onTouchMove(float x, float y, float startX, float startY, float offsetX, float offsetY, float rad, float distance);

    @Override
    public void setOnInstructionListener(ButtonListeners.InstructionListener listener) {
        mListener = listener;
    }

    /**
     * 计算摇杆触点的参数
     */
    public void touchMove(MotionEvent event) {
        //触点与圆心的偏移
        float x = event.getX();
        float y = event.getY();
        float startX = mButtonView.x;
        float startY = mButtonView.y;
        float offsetX = x - mButtonView.x;
        float offsetY = y - mButtonView.y;
        //x>=圆心x时加PI/2,否则加3PI/2
        //x与圆心x坐标几乎相同时,触点在圆心上方为0,否则为PI
        float rad ;
        // The 0.00001 threshold stops a division by a near-zero offsetX. The angle runs clockwise
        // from straight up, with screen y growing downward. For example, right of centre (10,0)
        // gives 0 + PI/2, left (-10,0) gives 3PI/2, and (10,10) gives PI/4 + PI/2 = 3PI/4. The
        // right half covers (0, PI) and the left half covers (PI, 2PI).
        if (Math.abs(offsetX) > 0.00001) {
            rad = (float) Math.atan(offsetY / offsetX) + (x >= mButtonView.x ? (float) Math.PI / 2 : (float) Math.PI * 3 / 2);
        } else {
            rad = y < startY ? 0 : (float) Math.PI;
        }
        //触点离圆心距离
        float distance = (float) (Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2)));
        // The raw point is passed along with the derived values, so subclasses can clamp or redraw
        // without working them out again.
        onTouchMove(x, y, startX, startY, offsetX, offsetY, rad, distance);
    }
}
