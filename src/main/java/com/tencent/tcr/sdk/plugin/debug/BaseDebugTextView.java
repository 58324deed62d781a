/*
 * Gives debug text views one overlay style, applied at the end of every constructor chain so that
 * subclasses inherit it.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class BaseDebugTextView extends TextView {
    public BaseDebugTextView(Context context) {
        this(context, null);
    }

    public BaseDebugTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDebugTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle();
    }

    /**
     * Sets a translucent dark background, light grey text and a 10dp size; running after super
     * means these override any XML attribute values.
     */
    private void applyStyle() {
        setBackgroundColor(Color.parseColor("#3f000000"));
        setTextColor(Color.parseColor("#f1f1f1"));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    }
}
