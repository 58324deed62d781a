/*
 * Draws the keys of a Keyboard and turns touches into key callbacks. setKeyboard supplies the
 * layout, onMeasure sizes the view from it and onDraw paints every key. On down and move, getKeyAt
 * picks a key and setCurrentKey marks it selected, which gives the highlight in onDraw. On up, the
 * last picked key goes to the listener. mCurrentKey is the only touch state; it is cleared on up,
 * on cancel and when the keyboard changes.
 */
package com.tencent.tcrgui.internal.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 绘制 Keyboard 布局并把触摸转换为按键回调的基础视图
 * 子类负责多字符标签与特殊按键图标的绘制
 */
public class KeyboardView extends View {

    /**
     * 按键回调：抬起时先 dispatchKeyCode，再 switchKeyboard
     */
    public interface OnKeyboardActionListener {

        void dispatchKeyCode(Keyboard.Key key, int primaryCode);

        /**
         * Called right after dispatchKeyCode for the same release, with the key's full codes
         * array.
         */
        void switchKeyboard(Keyboard.Key key, int primaryCode, int[] keyCodes);

        void swipeLeft();

        void swipeRight();

        void swipeDown();

        void swipeUp();
    }

    /**
     * Null until setKeyboard is called. While null, the view measures to its padding only, draws
     * nothing and matches no key.
     */
    private Keyboard mKeyboard;
    private OnKeyboardActionListener mListener;
    private boolean mPreviewEnabled;
    /**
     * The one key whose selected flag is set, or null. setCurrentKey keeps at most one key
     * selected at a time.
     */
    private Keyboard.Key mCurrentKey;
    private final Paint mKeyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(Color.WHITE);
        // 20 scaled pixels, so with scaledDensity 3 the label text size is 60 px.
        mLabelPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        mPreviewEnabled = previewEnabled;
    }

    public void setKeyboard(Keyboard keyboard) {
        // Unmarks the old keyboard's pressed key so it does not stay highlighted if that keyboard
        // is shown again.
        if (mCurrentKey != null) {
            mCurrentKey.selected = false;
            mCurrentKey = null;
        }
        mKeyboard = keyboard;
        // The measured size comes from the keyboard's dimensions, so a new layout pass is needed,
        // not only a redraw.
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
            return;
        }
        // Width follows the parent's constraints through resolveSize. Height is always the
        // keyboard height plus padding, whatever the spec says.
        int width = resolveSize(mKeyboard.keyboardWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, mKeyboard.keyboardHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * 绘制按键背景（按下时高亮）、按键图标与单字符标签
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeyboard == null) {
            return;
        }
        for (Keyboard.Key key : mKeyboard.keys) {
            mKeyPaint.setColor(key.selected ? 0xFF6A6A6A : 0xFF3A3A3A);
            // Each background is inset 2 px on every side, which leaves a 4 px gap between
            // adjacent keys.
            canvas.drawRect(key.x + 2, key.y + 2, key.x + key.width - 2, key.y + key.height - 2, mKeyPaint);
            if (key.label != null && key.label.length() == 1) {
                // Centers the text vertically, since ascent is negative. For y 0, height 100,
                // ascent -20 and descent 5, the baseline is (100 + 20 - 5) / 2 = 57.5.
                float baseline = key.y + (key.height - mLabelPaint.ascent() - mLabelPaint.descent()) / 2;
                canvas.drawText(key.label.toString(), key.x + key.width / 2f, baseline, mLabelPaint);
            } else if (key.label == null && key.icon != null) {
                int left = key.x + (key.width - key.icon.getIntrinsicWidth()) / 2;
                int top = key.y + (key.height - key.icon.getIntrinsicHeight()) / 2;
                key.icon.setBounds(left, top, left + key.icon.getIntrinsicWidth(), top + key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
            }
        }
    }

    /**
     * 命中按键区域；落在间隙时取 proximityThreshold 内最近的按键
     */
    private Keyboard.Key getKeyAt(int x, int y) {
        if (mKeyboard == null) {
            return null;
        }
        List<Keyboard.Key> keys = mKeyboard.keys;
        Keyboard.Key nearest = null;
        // Because the search starts at the threshold, a point in a gap only matches a key whose
        // distanceSquared value is strictly below proximityThreshold. Otherwise null is returned.
        int nearestDist = mKeyboard.proximityThreshold;
        for (Keyboard.Key key : keys) {
            if (x >= key.x && x < key.x + key.width && y >= key.y && y < key.y + key.height) {
                // A key that contains the point is returned at once, even if an earlier key was
                // nearer.
                return key;
            }
            int dist = key.distanceSquared(x, y);
            // The strict comparison keeps the earlier key when two are equally near.
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = key;
            }
        }
        return nearest;
    }

    private void setCurrentKey(Keyboard.Key key) {
        // Returning early for an unchanged key avoids a redraw on every ACTION_MOVE inside one
        // key.
        if (mCurrentKey == key) {
            return;
        }
        if (mCurrentKey != null) {
            mCurrentKey.selected = false;
        }
        mCurrentKey = key;
        if (key != null) {
            key.selected = true;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false while disabled means the view gets no further events of that
            // gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setCurrentKey(getKeyAt((int) event.getX(), (int) event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                // The key is read before setCurrentKey(null) clears it. If the finger slid into a
                // gap with no key in range, it is null and nothing is reported.
                Keyboard.Key key = mCurrentKey;
                setCurrentKey(null);
                // 抬起时上报按键，再按需切换布局
                if (key != null && mListener != null) {
                    // Both callbacks use codes[0], so every key needs at least one code.
                    mListener.dispatchKeyCode(key, key.codes[0]);
                    mListener.switchKeyboard(key, key.codes[0], key.codes);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setCurrentKey(null);
                break;
            default:
                break;
        }
        // Consuming every event keeps the whole gesture, including MOVE and UP, coming to this
        // view.
        return true;
    }
}
