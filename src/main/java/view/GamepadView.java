/*
 * Play-mode container that turns each ButtonInfo into a stick, d-pad, trigger or normal button by
 * type prefix and gives all of them one instruction listener. Buttons are rebuilt in onMeasure
 * only when the buttons list reference changes. In onLayout each child gets the full view bounds
 * and works out its own place. Touches that no child consumes go to the touch delegate.
 */
package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcrgamepad.IGamepadTouchDelegate;
import com.tencent.tcrgamepad.button.ButtonListeners;
import com.tencent.tcrgamepad.button.DpadButton;
import com.tencent.tcrgamepad.button.NormalButton;
import com.tencent.tcrgamepad.button.StickButton;
import com.tencent.tcrgamepad.button.TriggerButton;

import java.util.List;

import model.ButtonConfig;
import model.ButtonInfo;
import model.DpadModel;
import model.StickModel;
import model.TriggerModel;

/**
 * 虚拟手柄视图：按 buttons 创建按键，并把按键指令交给监听器
 * buttons 在构造后设置，按键在第一次测量时创建；没有按键消费的触摸交给 IGamepadTouchDelegate
 */
public class GamepadView extends ViewGroup {
    private static final String TAG = "TCRGamepadView";

    /**
     * 至少一个按键需要连接虚拟手柄
     */
    public boolean connected;
    public List<ButtonInfo> buttons;

    private List<ButtonInfo> mCreatedButtons;
    private ButtonListeners.InstructionListener mListener;
    private IGamepadTouchDelegate mTouchDelegate;

    public GamepadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInstructionListener(ButtonListeners.InstructionListener listener) {
        // The listener is stored so buttons created later get it too, and existing children are
        // updated at once, so it can be set before or after measurement.
        mListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            ((ButtonListeners) getChildAt(i)).setOnInstructionListener(listener);
        }
    }

    public void setGamePadTouchDelegate(IGamepadTouchDelegate delegate) {
        mTouchDelegate = delegate;
    }

    private void createButtons() {
        // Identity check: a new list object triggers a rebuild, while edits inside the same list
        // do not.
        if (mCreatedButtons == buttons) {
            return;
        }
        // Removes every child, since this view holds nothing but buttons.
        removeAllViewsInLayout();
        mCreatedButtons = buttons;
        if (buttons == null) {
            return;
        }
        for (ButtonInfo info : buttons) {
            // Entries without a type are skipped without logging.
            if (info == null || info.type == null) {
                continue;
            }
            View button;
            try {
                // Prefix order decides. Any type that matches none of stick_, dpad or trigger_
                // becomes a NormalButton, including keyboard and mouse ids.
                if (info.type.startsWith("stick_")) {
                    button = new StickButton(getContext(), new StickModel(info));
                } else if (info.type.startsWith("dpad")) {
                    button = new DpadButton(getContext(), new DpadModel(info));
                } else if (info.type.startsWith("trigger_")) {
                    button = new TriggerButton(getContext(), new TriggerModel(info));
                } else {
                    button = new NormalButton(getContext(), new ButtonConfig(info));
                }
            } catch (RuntimeException e) {
                // A RuntimeException from a model or button constructor drops just that entry and
                // keeps the rest.
                LogUtils.e(TAG, "createButtons() bad button " + info.type + ": " + e);
                continue;
            }
            ((ButtonListeners) button).setOnInstructionListener(mListener);
            // Appending keeps configuration order, so later entries draw above earlier ones.
            addViewInLayout(button, -1, generateDefaultLayoutParams(), true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        createButtons();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 按键按父视图尺寸自行计算位置
        for (int i = 0; i < getChildCount(); i++) {
            ((ButtonListeners) getChildAt(i)).layoutView(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a delegate the event is not consumed, so the gesture goes back to the parent.
        return mTouchDelegate != null && mTouchDelegate.onGamepadTouch(event);
    }
}
