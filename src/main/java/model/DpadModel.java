/*
 * Copies a d-pad entry's position and size strings from a parsed ButtonInfo, unparsed; the
 * sub-button list is the same list object, not a copy.
 */
package model;

import java.util.List;

/**
 * 方向键配置，buttons 为顺时针的四个子按键：上、右、下、左
 */
public class DpadModel {
    public String xValue;
    public String yValue;
    public String widthValue;
    public String heightValue;
    public List<ButtonInfo> buttons;

    public DpadModel(ButtonInfo info) {
        xValue = info.xPosition;
        yValue = info.yPosition;
        widthValue = info.width;
        heightValue = info.height;
        buttons = info.buttons;
    }
}
