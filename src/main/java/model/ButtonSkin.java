/*
 * Immutable value handed to ButtonDrawView: an image key that is tried first, plus a label and
 * pressed flag that only the placeholder drawing uses.
 */
package model;

/**
 * 按键皮肤：图片（drawable 名或 Base64 PNG）与无图片时占位绘制所需的名称和按下状态
 */
public class ButtonSkin {
    public final String image;
    public final String label;
    public final boolean pressed;

    public ButtonSkin(String image, String label, boolean pressed) {
        this.image = image;
        this.label = label;
        this.pressed = pressed;
    }
}
