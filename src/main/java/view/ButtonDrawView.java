/*
 * Renders one plain button from a ButtonSkin, using one of three sources chosen in setSkin: a
 * drawable resource, a decoded bitmap, or a drawn circle with the label. setSkin clears both image
 * fields before choosing, so switching skins never shows a stale image, and onDraw checks the
 * sources in the same order. GamepadEditorView positions it through layoutView.
 */
package view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.utils.BitmapUtil;

import model.ButtonSkin;

/**
 * 普通按键的绘制视图：有皮肤图片时铺满绘制，否则绘制显示按键名与按下状态的圆形占位
 */
public class ButtonDrawView extends View {
    private static final String TAG = "TCRButtonDrawView";
    private ButtonSkin mSkin;
    private Drawable mDrawable;
    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ButtonDrawView(Context context, ButtonSkin skin) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setSkin(skin);
    }

    /**
     * 皮肤图片为 drawable 资源名或 Base64 编码的图片
     */
    public void setSkin(ButtonSkin skin) {
        mSkin = skin;
        mDrawable = null;
        mBitmap = null;
        if (skin == null || TextUtils.isEmpty(skin.image)) {
            return;
        }
        // A drawable of that name in this package wins; getIdentifier returns 0 when none exists,
        // which sends the string on to image decoding.
        int id = getResources().getIdentifier(skin.image, "drawable", getContext().getPackageName());
        if (id != 0) {
            mDrawable = getResources().getDrawable(id);
            return;
        }
        try {
            // A decoding IllegalArgumentException is logged and leaves both fields null, so the
            // placeholder circle is drawn.
            mBitmap = BitmapUtil.string2bitmap(skin.image);
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "setSkin() bad skin:" + skin.image);
        }
    }

    public void layoutView(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, getWidth(), getHeight());
            mDrawable.draw(canvas);
            return;
        }
        if (mBitmap != null) {
            // A null source rectangle draws the whole bitmap stretched to the view, ignoring its
            // aspect ratio.
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
            return;
        }
        boolean pressed = mSkin != null && mSkin.pressed;
        // The circle fills the shorter side; a 120x80 view gets radius 40, centred at (60, 40).
        float r = Math.min(getWidth(), getHeight()) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? 0xCCFFFFFF : 0x66FFFFFF);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
        if (mSkin != null && mSkin.label != null) {
            mPaint.setColor(pressed ? Color.BLACK : Color.WHITE);
            mPaint.setTextSize(r / 2);
            // 名称过长时缩小到圆内
            float textWidth = mPaint.measureText(mSkin.label);
            // Text starts at half the radius and shrinks in proportion when wider than 1.8 radii.
            // With r 40 (size 20) and a 90-pixel label, 72/90 of 20 gives size 16.
            if (textWidth > r * 1.8f) {
                mPaint.setTextSize(r / 2 * r * 1.8f / textWidth);
            }
            // ascent is negative and descent positive, so subtracting their mean puts the glyphs'
            // vertical centre on the circle's centre rather than on the baseline.
            canvas.drawText(mSkin.label, getWidth() / 2f, getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}
