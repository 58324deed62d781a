/*
 * Base view for round controls. It keeps the control's centre, radius and dead-zone size in the
 * view's own coordinates and recomputes them on every layoutView. Subclasses draw from x, y,
 * radius and the knob fields. Callers move the knob with setPosition and end a touch with
 * setPressedStatus, which recentres it.
 */
package view;

import android.content.Context;
import android.view.View;

/**
 * 摇杆、方向键的绘制视图
 * x、y 为视图内固定的圆心，radius 为外圈半径，threshold 为死区半径；setPosition 只移动绘制的触点
 */
public abstract class ButtonPosition extends View {
    public float x;
    public float y;
    public int radius;
    public float threshold;
    /**
     * 触点位置
     */
    protected float mKnobX;
    protected float mKnobY;
    protected boolean mPressed;

    public ButtonPosition(Context context) {
        super(context);
    }

    public void layoutView(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
        x = (right - left) / 2f;
        y = (bottom - top) / 2f;
        // Example: a 200x150 layout gives centre (100, 75), radius 75 after integer division, and
        // threshold 18.75.
        radius = Math.min(right - left, bottom - top) / 2;
        threshold = radius * 0.25f;
        // While pressed, the knob keeps its place, so a relayout during a touch does not snap it
        // back.
        if (!mPressed) {
            mKnobX = x;
            mKnobY = y;
        }
    }

    public void setPosition(int posX, int posY) {
        mKnobX = posX;
        mKnobY = posY;
        invalidate();
    }

    /**
     * 松开时触点回到圆心
     */
    public void setPressedStatus(boolean pressed) {
        mPressed = pressed;
        if (!pressed) {
            mKnobX = x;
            mKnobY = y;
        }
        invalidate();
    }
}
