/*
 * Edit-mode container that shows each configured button as a ButtonDrawView and lets one finger
 * drag one button at a time. The new top-left corner is written back into that ButtonInfo as
 * percentages. Views are rebuilt in onMeasure only when the buttons list reference changes, and
 * mViews and mInfos stay index-aligned. Edits change the caller's ButtonInfo objects in place. The
 * confirm and cancel controls both pass the same buttons list to the listener and differ only in
 * the flag.
 */
package view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import editor.EditCallbacks;
import model.ButtonInfo;
import model.ButtonSkin;
import util.LayoutUtils;

/**
 * 虚拟按键编辑器：拖动按键修改其位置（写回为百分比），确定或取消后回调监听器
 */
public class GamepadEditorView extends ViewGroup {
    private static final int GAP = 16;

    /**
     * The list handed back through onFinish; its entries are the same objects that drags modify.
     */
    public List<ButtonInfo> buttons;

    private List<ButtonInfo> mCreatedButtons;
    private final List<ButtonInfo> mInfos = new ArrayList<>();
    private final List<ButtonDrawView> mViews = new ArrayList<>();
    private final TextView mConfirm;
    private final TextView mCancel;
    private EditCallbacks.EditListener mListener;
    /**
     * Index into mViews of the button being dragged, or -1 when no drag is active.
     */
    private int mDragIndex = -1;
    private float mDownX;
    private float mDownY;
    /**
     * Corner of the dragged view at touch-down. Each move is recomputed from this corner and the
     * original touch point, so rounding does not accumulate.
     */
    private int mStartLeft;
    private int mStartTop;

    public GamepadEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mConfirm = createControl(context, "确定", true);
        mCancel = createControl(context, "取消", false);
    }

    private TextView createControl(Context context, String text, final boolean confirmed) {
        TextView control = new TextView(context);
        control.setText(text);
        control.setTextColor(Color.WHITE);
        control.setPadding(GAP * 2, GAP, GAP * 2, GAP);
        control.setBackgroundColor(0x88FFFFFF);
        control.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFinish(confirmed, buttons);
                }
            }
        });
        addView(control);
        return control;
    }

    public void setOnEditListener(EditCallbacks.EditListener listener) {
        mListener = listener;
    }

    private void createButtons() {
        // Identity comparison: the same list object means the views already match, even if its
        // entries were edited in place.
        if (mCreatedButtons == buttons) {
            return;
        }
        // Only button views are removed; the two controls added in the constructor stay.
        for (View v : mViews) {
            removeViewInLayout(v);
        }
        mViews.clear();
        mInfos.clear();
        mCreatedButtons = buttons;
        if (buttons == null) {
            return;
        }
        for (ButtonInfo info : buttons) {
            if (info == null) {
                continue;
            }
            // Null entries are skipped, so indices in mViews and mInfos can differ from indices in
            // buttons.
            ButtonDrawView v = new ButtonDrawView(getContext(), new ButtonSkin(info.normalSkin, info.name, false));
            // 按键在确定、取消按钮之下
            addViewInLayout(v, mViews.size(), generateDefaultLayoutParams(), true);
            mViews.add(v);
            mInfos.add(info);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        createButtons();
        // The controls are measured against the parent's specs. Button views are not measured,
        // because onLayout sets their bounds directly.
        measureChild(mConfirm, widthMeasureSpec, heightMeasureSpec);
        measureChild(mCancel, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();
        // 与按键相同的换算：x、宽、高按宽度，y 按高度
        for (int i = 0; i < mViews.size(); i++) {
            ButtonInfo info = mInfos.get(i);
            // Example: xPosition "25%" in a 1920-wide view gives left 480; pixel values go through
            // LayoutUtils.scale instead.
            int left = (int) LayoutUtils.resolve(info.xPosition, w);
            int top = (int) LayoutUtils.resolve(info.yPosition, h);
            mViews.get(i).layoutView(left, top, left + (int) LayoutUtils.resolve(info.width, w),
                    top + (int) LayoutUtils.resolve(info.height, w));
        }
        int cw = mConfirm.getMeasuredWidth();
        // Confirm ends GAP to the left of the centre line and cancel starts GAP to the right of
        // it, both GAP below the top.
        mConfirm.layout(w / 2 - GAP - cw, GAP, w / 2 - GAP, GAP + mConfirm.getMeasuredHeight());
        mCancel.layout(w / 2 + GAP, GAP, w / 2 + GAP + mCancel.getMeasuredWidth(), GAP + mCancel.getMeasuredHeight());
    }

    private int findButton(float x, float y) {
        // Scans from the last added view backwards, so the button drawn on top wins where buttons
        // overlap; right and bottom edges are exclusive.
        for (int i = mViews.size() - 1; i >= 0; i--) {
            View v = mViews.get(i);
            if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches on the controls are consumed first by those clickable TextViews. A
                // ButtonDrawView is not clickable, so touches on it reach here.
                mDragIndex = findButton(event.getX(), event.getY());
                if (mDragIndex >= 0) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mStartLeft = mViews.get(mDragIndex).getLeft();
                    mStartTop = mViews.get(mDragIndex).getTop();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragIndex >= 0) {
                    View v = mViews.get(mDragIndex);
                    // Each offset is the gap between the wanted position and the current one,
                    // applied to both edges so the size is kept.
                    v.offsetLeftAndRight(mStartLeft + (int) (event.getX() - mDownX) - v.getLeft());
                    v.offsetTopAndBottom(mStartTop + (int) (event.getY() - mDownY) - v.getTop());
                    ButtonInfo info = mInfos.get(mDragIndex);
                    // Only position is written; the width and height strings keep their form.
                    // Example: left 480 in a 1920-wide view becomes "25.00%".
                    info.xPosition = percent(v.getLeft(), getWidth());
                    info.yPosition = percent(v.getTop(), getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragIndex = -1;
                break;
            default:
                break;
        }
        // Returning true for every action keeps the later MOVE and UP events of a gesture
        // arriving, even when it started on empty space.
        return true;
    }

    private static String percent(int value, int base) {
        // Locale.ENGLISH forces a dot decimal separator so LayoutUtils.resolve can parse the value
        // back; a zero base gives "0.00%".
        return String.format(Locale.ENGLISH, "%.2f%%", base == 0 ? 0f : value * 100f / base);
    }
}
