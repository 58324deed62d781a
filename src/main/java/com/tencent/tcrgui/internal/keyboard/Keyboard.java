package com.tencent.tcrgui.internal.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcrgui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads an XML description of a keyboard and stores the attributes of the keys. A keyboard
 * consists of rows of keys.
 */

public class Keyboard {

    // Keyboard XML Tags
    private static final String TAG_KEYBOARD = "com.tencent.tcgui.internal.keyboard.Keyboard";
    /**
     * Tags are matched by exact full name, so layout XML must use these strings verbatim.
     */
    private static final String TAG_ROW = "com.tencent.tcgui.internal.keyboard.Keyboard.Row";
    private static final String TAG_KEY = "com.tencent.tcgui.internal.keyboard.Keyboard.Key";

    /**
     * 当前布局文件的MODE，mode不为0且与之不同的行会被跳过。
     */
    public final int mode;
    /**
     * 修饰按键列表
     */
    public final List<Key> modifierKeys;
    public int keyboardHeight;
    public int keyboardWidth;
    public int keyHeight;
    public int keyWidth;
    public int horizontalGap;
    public int verticalGap;
    public final List<Key> keys;
    /**
     * Only the first two keys with code -1 are remembered as shift keys. Later ones still go into
     * keys and modifierKeys.
     */
    public final Key[] shiftKeys = {null, null};
    public final int[] shiftKeyIndices = {-1, -1};
    public int defaultEdgeFlags;
    public int defaultModifier; //默认修饰按键
    public int proximityThreshold;
    /**
     * 当前屏幕宽度、高度
     */
    public final int displayWidth;
    public final int displayHeight;
    /**
     * Rows skipped for a different mode are still added here, but with no keys.
     */
    public final ArrayList<Row> rows = new ArrayList<>();
    public int[][] popupKeyboards;

    /**
     * Container for keys in the keyboard. All keys in a row are at the same Y-coordinate.
     * Some of the key defaults (such as height and gaps) are taken from the keyboard's own
     * values.
     */
    public static class Row {
        /**
         * 键值行类型
         */
        public int mode;
        /**
         * 键值行属性
         */
        public int edgeFlags;
        /**
         * 键盘属于该行的按键列表
         */
        public ArrayList<Key> keys = new ArrayList<>();
        /**
         * 从键盘上继承的键的默认参数
         */
        public int width;
        public int height;
        public int horizontalGap;
        public int verticalGap;
        /**
         * The keyboard this row belongs to
         */
        public final Keyboard keyboard;

        public static Keyboard getKeyboard(Row obj){
            return obj.keyboard;
        }

        /**
         * Each unset size falls back to the keyboard-level value. Fractions resolve against
         * display width for horizontal values and display height for vertical ones. Keyboard
         * values must already be read, so the keyboard tag has to come before rows.
         */
        public Row(Resources resources, Keyboard parent, XmlResourceParser parser) {
            this.keyboard = parent;
            TypedArray a = resources.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.TcgKeyboard);

            width = readDimension(a,R.styleable.TcgKeyboard_tcg_keyWidth,getDisplayWidth(parent),getKeyWidth(parent));
            height = readDimension(a, R.styleable.TcgKeyboard_tcg_keyHeight,getDisplayHeight(parent),getKeyHeight(parent));
            horizontalGap = readDimension(a,R.styleable.TcgKeyboard_tcg_horizontalGap,getDisplayWidth(parent),getHorizontalGap(parent));
            verticalGap = readDimension(a, R.styleable.TcgKeyboard_tcg_verticalGap,getDisplayHeight(parent),getVerticalGap(parent));
            a.recycle();
            a = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Tcg_Keyboard_Row);
            edgeFlags = a.getInt(R.styleable.Tcg_Keyboard_Row_tcg_rowEdgeFlags, 0);
            // The mode is read as a resource id and compared with the mode given to the
            // constructor; 0 means the row shows in every mode.
            mode = a.getResourceId(R.styleable.Tcg_Keyboard_Row_tcg_keyboardMode,0);
            a.recycle();
        }
    }

    public static int getDisplayWidth(Keyboard parent) {
        return parent.displayWidth;
    }

    public static int getKeyWidth(Keyboard parent) {
        return parent.keyWidth;
    }

    public static int getDisplayHeight(Keyboard parent) {
        return parent.displayHeight;
    }

    public static int getKeyHeight(Keyboard parent) {
        return parent.keyHeight;
    }

    public static int getHorizontalGap(Keyboard parent) {
        return parent.horizontalGap;
    }

    public static int getVerticalGap(Keyboard parent) {
        return parent.verticalGap;
    }

    /**
     * Class for describing the position and characteristics of a single key in the keyboard.
     */
    public static class Key {
        /**
         * All the key codes (unicode or custom code) that this key could generate, zero'th
         * being the most important.
         */
        public int[] codes;
        /**
         * Label to display 标签文字
         */
        public CharSequence label;
        /**
         * 图标
         */
        public Drawable icon;
        /**
         * Preview version of the icon
         */
        public Drawable previewIcon;
        /**
         * Width of the key, not including the gap
         */
        public int width;
        /**
         * Height of the key, not including the gap
         */
        public int height;
        /**
         * The horizontal gap before this key 水平间隔
         */
        public int gap;
        /**
         * Whether this key is sticky, i.e., a toggle key
         */
        public boolean sticky;
        /**
         * X coordinate of the key in the keyboard layout 横坐标
         */
        public int x;
        /**
         * Y coordinate of the key in the keyboard layout 纵坐标
         */
        public int y;
        /**
         * The current pressed state of this key
         */
        public boolean selected;
        /**
         * Is this a toggle key?
         */
        public boolean checked;
        /**
         * Modifier keys are keys like Shift or Control that are states and are either active or not.
         */
        public boolean modifier;
        /**
         * Whether this should be repeating key.
         */
        public boolean repeatable;
        /**
         * states
         */
        public static final int[] STATE_EMPTY = {};
        public static final int[] STATE_PRESSED = {
                android.R.attr.state_pressed
        };
        public static final int[] STATE_CHECKABLE = {
                android.R.attr.state_checkable
        };
        public static final int[] STATE_PRESSED_CHECKABLE = {
                android.R.attr.state_pressed, android.R.attr.state_checkable
        };
        public static final int[] STATE_CHECKABLE_CHECKED = {
                android.R.attr.state_checkable, android.R.attr.state_checked
        };
        public static final int[] STATE_PRESSED_CHECKABLE_CHECKED = {
                android.R.attr.state_pressed, android.R.attr.state_checkable,
                android.R.attr.state_checked
        };
        public final Keyboard keyboard;
        /**
         * 弹出键盘的资源ID
         */
        public int popupResId;
        public CharSequence outputText;

        public int edgeFlags;

        /**
         * Row defaults are copied first. createKeyFromXml then overrides them with any per-key
         * attributes.
         */
        public Key(Row parent) {
            keyboard = Row.getKeyboard(parent);
            height = parent.height;
            width = parent.width;
            gap = parent.horizontalGap;
            edgeFlags = parent.edgeFlags;

        }

        /**
         * 从逗号分隔的字符串中解析出按键码
         *
         * @param codesStr 逗号分隔的按键码
         * @return 按键码数组
         */
        public int[] parseCodes(String codesStr) {
            // Slots are counted by commas, but empty or bad tokens fill nothing. "97,x,65" gives
            // {97, 0, 65}, because index advances before parseInt throws. "" gives an empty array.
            int[] codes;
            int count = 0;
            int lastIndex = 0;

            if (codesStr.length() > 0) {
                count++;
                while ((lastIndex = codesStr.indexOf(",", lastIndex + 1)) > 0) {
                    count++;
                }
            }
            codes = new int[count];
            StringTokenizer st = new StringTokenizer(codesStr, ",");
            int index = 0;
            while (st.hasMoreTokens()) {
                try {
                    codes[index++] = Integer.parseInt(st.nextToken());
                } catch (NumberFormatException nfe) {
                    LogUtils.e("KeyboardView", "Error parsing keycodes " + codesStr);
                }
            }
            return codes;
        }

        /**
         * Returns the square of the distance between the center of the key and the given point.
         *
         * @param x the x-coordinate of the point
         * @param y the y-coordinate of the point
         * @return the square of the distance of the point from the center of the key
         */
        public int distanceSquared(int x, int y) {
            // Centre uses integer halves, e.g. width 101 puts the centre at x + 50.
            int dx = this.x + this.width / 2 - x;
            int dy = this.y + this.height / 2 - y;
            return dx * dx + dy * dy;
        }
    }

    /**
     * Create a key with the given top-left coordinate and extract its attributes from
     * the XML parser.
     *
     * @param res    resources associated with the caller's context
     * @param parent the row that this key belongs to. The row must already be attached to
     *               a keyboard.
     * @param x      the x coordinate of the top-left
     * @param y      the y coordinate of the top-left
     * @param parser the XML parser containing the attributes for this key
     */
    public Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        // The x passed in is the row cursor before the gap. With cursor 0, gap 10 and width 100,
        // key.x is 10 and parse moves the cursor to 110.
        Key key = new Key(parent);
        key.x = x;
        key.y = y;

        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.TcgKeyboard);
        key.width = readDimension(a, R.styleable.TcgKeyboard_tcg_keyWidth, key.keyboard.displayWidth, parent.width);
        key.height = readDimension(a, R.styleable.TcgKeyboard_tcg_keyHeight, key.keyboard.displayHeight, parent.height);
        key.gap = readDimension(a, R.styleable.TcgKeyboard_tcg_horizontalGap, key.keyboard.displayWidth, parent.horizontalGap);
        a.recycle();

        a = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Tcg_Keyboard_Key);
        key.x += key.gap;
        TypedValue codesValue = new TypedValue();
        a.getValue(R.styleable.Tcg_Keyboard_Key_tcg_codes,
                codesValue);
        // codes may be a single int or a comma list. If neither applies, codes stays unset here
        // and the label's first character is used below.
        if (codesValue.type == TypedValue.TYPE_INT_DEC
                || codesValue.type == TypedValue.TYPE_INT_HEX) {
            key.codes = new int[]{codesValue.data};
        } else if (codesValue.type == TypedValue.TYPE_STRING) {
            key.codes = key.parseCodes(codesValue.string.toString());
        }

        key.previewIcon = a.getDrawable(
                R.styleable.Tcg_Keyboard_Key_tcg_iconPreview);
        if (key.previewIcon != null) {
            key.previewIcon.setBounds(0, 0, key.previewIcon.getIntrinsicWidth(),
                    key.previewIcon.getIntrinsicHeight());
        }
        key.popupResId = a.getResourceId(
                R.styleable.Tcg_Keyboard_Key_tcg_popupKeyboard, 0);
        key.repeatable = a.getBoolean(
                R.styleable.Tcg_Keyboard_Key_tcg_isRepeatable, false);
        key.modifier = a.getBoolean(
                R.styleable.Tcg_Keyboard_Key_tcg_isModifier, false);
        key.sticky = a.getBoolean(
                R.styleable.Tcg_Keyboard_Key_tcg_isSticky, false);
        key.edgeFlags = a.getInt(R.styleable.Tcg_Keyboard_Key_tcg_keyEdgeFlags,
                0);
        // Row edge flags are always added to the key's own flags.
        key.edgeFlags |= parent.edgeFlags;

        key.icon = a.getDrawable(R.styleable.Tcg_Keyboard_Key_keyIcon);
        if (key.icon != null) {
            key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(),
                    key.icon.getIntrinsicHeight());
        }
        key.label = a.getText(R.styleable.Tcg_Keyboard_Key_tcg_keyLabel);
        key.outputText = a.getText(
                R.styleable.Tcg_Keyboard_Key_tcg_keyOutputText);

        if (key.codes == null && !TextUtils.isEmpty(key.label)) {
            key.codes = new int[]{key.label.charAt(0)};
        }
        a.recycle();
        return key;
    }

    /**
     * 读取尺寸或比例属性，比例按base换算；未设置或类型不符时返回defValue
     */
    public static int readDimension(TypedArray a, int index, int base, int defValue) {
        // Fractions use the same value as base and parent base, so "10%" and "10%p" both give 108
        // when the value passed is 1080. Callers pass display height for vertical values.
        TypedValue value = a.peekValue(index);
        if (value == null) return defValue;
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return a.getDimensionPixelOffset(index, defValue);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            return Math.round(a.getFraction(index, base, base, defValue));
        }
        return defValue;
    }

    /**
     * Before parsing, keys are displayWidth / 10 square, e.g. 108 px on a 1080 px display, until a
     * keyboard tag overrides them.
     */
    public Keyboard(Context context, int xmlLayoutResId, int mode) {
        this.mode = mode;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.displayWidth = metrics.widthPixels;
        this.displayHeight = metrics.heightPixels;
        this.horizontalGap = 0;
        this.verticalGap = 0;
        this.keyWidth = this.keyHeight = displayWidth / 10;
        keys = new ArrayList<>();
        modifierKeys = new ArrayList<>();

        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(xmlLayoutResId);
        parse(context, parser);
        parser.close();
    }


    public final void parse(Context context, XmlResourceParser parser) {
        Row currentRow = null;
        Resources resources = context.getResources();
        Key key = null;

        boolean inKey = false;
        boolean inRow = false;
        int x = 0;
        int y = 0;
        int event;
        try {
            // x restarts at 0 for each row. y grows by each row's height plus its verticalGap.
            // keyboardWidth tracks the widest row cursor.
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_ROW.equals(tag)) {
                        inRow = true;
                        x = 0;
                        currentRow = new Row(resources, this, parser);
                        rows.add(currentRow);
                        // skipToEndOfRow consumes this row's end tag. Clearing inRow stops a later
                        // end tag from advancing y for it.
                        if (currentRow.mode != 0 && currentRow.mode != mode) {
                            skipToEndOfRow(parser);
                            inRow = false;
                        }
                    } else if (TAG_KEYBOARD.equals(tag)) {
                        readAttributes(resources, parser);
                    } else if (TAG_KEY.equals(tag)) {
                        if (null == currentRow) {
                            // Keys outside any row are ignored. inKey stays false, so their end
                            // tag moves nothing.
                            continue;
                        }
                        key = createKeyFromXml(resources, currentRow, x, y, parser);

                        keys.add(key);
                        // Code -1 marks shift and -6 another modifier; both go into modifierKeys.
                        if (key.codes[0] == -1) {
                            // 记录到第一个空闲的shift位置
                            for (int i = 0; i < shiftKeys.length; i++) {
                                if (shiftKeys[i] == null) {
                                    shiftKeys[i] = key;
                                    shiftKeyIndices[i] = keys.size() - 1;
                                    break;
                                }
                            }
                            modifierKeys.add(key);
                        } else if (key.codes[0] == -6) {
                            modifierKeys.add(key);
                        }
                        currentRow.keys.add(key);
                        inKey = true;
                    }
                } else if (event == XmlResourceParser.END_TAG) {
                    // A key's end tag advances x. The next end tag outside a key closes the row
                    // and advances y. The keyboard's own end tag matches neither flag.
                    if (inKey) {
                        inKey = false;
                        x += key.gap + key.width;
                        if (x > keyboardWidth) {
                            keyboardWidth = x;
                        }
                    } else if (inRow) {
                        inRow = false;
                        y += currentRow.verticalGap;
                        y += currentRow.height;
                    }
                }
            }
        } catch (IOException e) {
            // On a parse error, keys read so far are kept and the height below is still computed.
            LogUtils.e("KeyboardView", "Parse error:" + e);
        } catch (XmlPullParserException e) {
            LogUtils.e("KeyboardView", "Parse error:" + e);
        }
        // The trailing gap is removed using the keyboard's gap. Two rows of height 100 with gap 10
        // give y = 220 and height 210.
        keyboardHeight = y - verticalGap;
    }

    /**
     * If the current row is associated with another mode, skip to the end of the row.
     */
    private void skipToEndOfRow(XmlResourceParser parser) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
            if (event == XmlResourceParser.END_TAG
                    && parser.getName().equals(TAG_ROW)) {
                break;
            }
        }
    }

    public final void readAttributes(Resources res, XmlResourceParser parser) {
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.TcgKeyboard);
        // Without a keyboard tag these defaults never apply. Unset height here is 50 px, not the
        // constructor's displayWidth / 10.
        keyWidth = readDimension(a, R.styleable.TcgKeyboard_tcg_keyWidth, displayWidth, displayWidth / 10);
        keyHeight = readDimension(a, R.styleable.TcgKeyboard_tcg_keyHeight, displayHeight, 50);
        horizontalGap = readDimension(a, R.styleable.TcgKeyboard_tcg_horizontalGap, displayWidth, 0);
        verticalGap = readDimension(a, R.styleable.TcgKeyboard_tcg_verticalGap, displayHeight, 0);
        proximityThreshold = (int) (keyWidth * 1.8F);
        // Stored squared to compare with distanceSquared. keyWidth 108 gives (int)194.4 = 194,
        // then 37636.
        proximityThreshold = proximityThreshold * proximityThreshold;
        a.recycle();
    }
}
