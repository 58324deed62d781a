/*
 * Copies a ButtonInfo's type, name, click mode and geometry strings. Its normal and pressed skins
 * become ButtonSkin objects built with the button name.
 */
package model;

/**
 * 普通按键的配置
 */
public class ButtonConfig {
    public String type;
    public String name;
    public String clickMode;
    public String xPosition;
    public String yPosition;
    public String width;
    public String height;
    public ButtonSkin normalSkin;
    public ButtonSkin pressedSkin;

    public ButtonConfig(ButtonInfo info) {
        type = info.type;
        name = info.name;
        clickMode = info.clickMode;
        xPosition = info.xPosition;
        yPosition = info.yPosition;
        width = info.width;
        height = info.height;
        // The last argument is false for the normal skin and true for the pressed one.
        normalSkin = new ButtonSkin(info.normalSkin, info.name, false);
        pressedSkin = new ButtonSkin(info.pressedSkin, info.name, true);
    }
}
