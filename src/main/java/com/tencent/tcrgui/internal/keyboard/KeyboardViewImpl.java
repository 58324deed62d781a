/*
 * An on-screen keyboard view that switches between letter, capital-letter and symbol layouts and
 * reports key codes to an outside listener. init loads the three layouts from XML, registers this
 * view as its own action listener and shows the letter layout. onDraw adds text for
 * multi-character labels and selector icons for a few special codes on top of the base drawing.
 * switchKeyboard changes the layout, and the shifted flag is shared between its cases so leaving
 * the symbols layout restores the caps choice. dispatchKeyCode reports other codes as an immediate
 * press and release.
 */
package com.tencent.tcrgui.internal.keyboard;

import static com.tencent.tcrgui.keyboard.KeyboardView.KEYCODE_GAME;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcrgui.R;

import listener.KeyboardActionListener;

/**
 * KeyboardView的TCR扩展
 * 主要进行子类对应的键盘布局加载，键盘内容与绘制逻辑实现等
 */
public class KeyboardViewImpl extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    /**
     * Key events are reported only when this is non-null.
     */
    public KeyboardActionListener keyboardListener;

    public Keyboard keyboardEn;
    public Keyboard keyboardEnCaps;
    public Keyboard keyboardSymbols;

    public Paint textPaint;
    /**
     * Remembers the caps choice across a visit to the symbols layout.
     */
    public boolean shifted = false;


    public KeyboardViewImpl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardViewImpl(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public KeyboardViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public final void init(Context context) {
        LogUtils.d("KeyboardView", "keyboard view init.");
        keyboardEn = new Keyboard(context, R.xml.keyboard_en, 0);
        keyboardEnCaps = new Keyboard(context, R.xml.keyboard_en_cap, 0);
        // All three layouts are parsed once here with mode 0, so every row is kept whatever its
        // own mode.
        keyboardSymbols = new Keyboard(context, R.xml.keyboard_symbol, 0);

        setOnKeyboardActionListener(this);
        setEnabled(true);
        // Key previews are off and the letter layout is the starting one.
        setPreviewEnabled(false);
        setKeyboard(keyboardEn);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 多字符标签的画笔
        if (null == textPaint) {
            // The paint is made once and reused. At 16sp with scaledDensity 2, the size is
            // (int)(32 + 0.5) = 32 pixels.
            textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize((int) (16 * getContext().getResources().getDisplayMetrics().scaledDensity + .5f));
            textPaint.setColor(Color.WHITE);
        }
        for (Keyboard.Key key : getKeyboard().keys) {
            // draw text
            if (null != key.label && key.label.length() > 1) {
                canvas.drawText(key.label.toString(),
                        (float) (key.x + key.width / 2.0),
                        (float) (key.y + (key.height * 2) / 3.0),
                        textPaint);
            }
            // draw icon
            int icon = -1;
            // Codes 37 and 39 get arrow icons and KEYCODE_GAME gets a game icon. Code 8 gets a
            // backspace icon whose style depends on whether the symbols layout is showing.
            if (key.codes[0] == 37) {
                icon = R.drawable.tcg_kb_left_selector;
            } else if (key.codes[0] == 39) {
                icon = R.drawable.tcg_kb_right_selector;
            } else if(key.codes[0] == KEYCODE_GAME) {
                icon = R.drawable.tcg_kb_game_selector;
            } else if (key.codes[0] == 8) {
                if(keyboardSymbols == getKeyboard()){
                    icon = R.drawable.tcg_kb_symbol_backspace_selector;
                }else{
                    icon = R.drawable.tcg_kb_en_backspace_selector;
                }
            }
            if (-1 != icon) {
                // The drawable is loaded on every draw and stretched to the key's bounds, gap not
                // included.
                Drawable drawable = getContext().getResources().getDrawable(icon);
                drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                drawable.draw(canvas);
            }
        }
    }

    /**
     * 把按键事件上报给监听器处理，切换键盘的按键（9004、9005）与-1不上报
     */
    public void dispatchKeyCode(Keyboard.Key key, final int primaryCode){
        // Layout-switch codes 9004 and 9005 and code -1 are not reported. Every other code becomes
        // a press followed straight away by a release, with the key's modifier flag.
        if (9005 != primaryCode && 9004 != primaryCode) {
            if (null != keyboardListener && -1 != primaryCode) {
                keyboardListener.onKey(primaryCode, true, key.modifier);
                keyboardListener.onKey(primaryCode, false, key.modifier);
            }
        }
    }

    public void switchKeyboard(Keyboard.Key key, final int primaryCode, int[] keyCodes){
        Keyboard nextKeyboard = null;
        // Code 20 toggles caps, 9004 opens symbols, and 9005 returns to letters in the remembered
        // case. Any other code leaves nextKeyboard null, and the current layout stays.
        switch(primaryCode){
            //大小写切换
            case 20:
                shifted = !shifted;
                nextKeyboard = shifted ? keyboardEnCaps : keyboardEn;
                break;
            //切换到符号键盘
            case 9004:
                nextKeyboard = keyboardSymbols;
                break;
            //切换回字母键盘
            case 9005:
                nextKeyboard = shifted ? keyboardEnCaps : keyboardEn;
                break;
        }
        if(null == nextKeyboard){
            return;
        }
        //刷新键盘
        setKeyboard(nextKeyboard);
    }

    /**
     * Swipe gestures are ignored.
     */
    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Replaces any earlier listener; passing null stops key reporting.
     */
    public void setOnKeyboardListener(KeyboardActionListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }
}
