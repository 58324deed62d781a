/*
 * Draws a d-pad: a faint full disc, four arrow triangles and, only while pressed, a small knob at
 * the touch point. The geometry comes from ButtonPosition's layout.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import model.DpadModel;

import view.ButtonPosition;

/**
 * 方向键：外圈、四个方向箭头与触点
 */
public class DpadView extends ButtonPosition {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();

    public DpadView(Context context, DpadModel model) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x44FFFFFF);
        canvas.drawCircle(x, y, radius, mPaint);
        // 上、右、下、左四个箭头
        mPaint.setColor(0xAAFFFFFF);
        // With radius 100, each arrow has its tip 90 above the centre and a 40-wide base 70 above
        // it.
        float a = radius * 0.2f;
        for (int i = 0; i < 4; i++) {
            // save and restore undo each rotation, so the clockwise turns of 0, 90, 180 and 270
            // degrees place arrows up, right, down and left instead of adding up.
            canvas.save();
            canvas.rotate(90 * i, x, y);
            mArrow.reset();
            mArrow.moveTo(x, y - radius * 0.9f);
            mArrow.lineTo(x - a, y - radius * 0.9f + a);
            mArrow.lineTo(x + a, y - radius * 0.9f + a);
            mArrow.close();
            canvas.drawPath(mArrow, mPaint);
            canvas.restore();
        }
        if (mPressed) {
            mPaint.setColor(0xCCFFFFFF);
            // The knob radius is a quarter of the outer radius.
            canvas.drawCircle(mKnobX, mKnobY, radius / 4f, mPaint);
        }
    }
}
