/*
 * Copies a stick entry's type, position and size strings from a ButtonInfo, unchanged and
 * unparsed, for the stick button to resolve.
 */
package model;

/**
 * 摇杆配置，type 为 stick_left、stick_right 或 stick_xr
 */
public class StickModel {
    public String type;
    public String xValue;
    public String yValue;
    public String widthValue;
    public String heightValue;

    public StickModel(ButtonInfo info) {
        type = info.type;
        xValue = info.xPosition;
        yValue = info.yPosition;
        widthValue = info.width;
        heightValue = info.height;
    }
}
