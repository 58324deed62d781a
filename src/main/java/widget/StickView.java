/*
 * Draws a stick as a faint outer disc and a knob of half the outer radius. The knob is always
 * shown and brighter while pressed; after release the base class has already moved it back to the
 * centre.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import model.StickModel;

import view.ButtonPosition;

/**
 * 摇杆：外圈与触点
 */
public class StickView extends ButtonPosition {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickView(Context context, StickModel model) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x44FFFFFF);
        canvas.drawCircle(x, y, radius, mPaint);
        mPaint.setColor(mPressed ? 0xCCFFFFFF : 0x88FFFFFF);
        canvas.drawCircle(mKnobX, mKnobY, radius / 2f, mPaint);
    }
}
