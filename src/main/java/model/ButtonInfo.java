/*
 * Plain record that Gson fills from one configuration entry. Every field stays a string, so
 * positions are parsed later by LayoutUtils.resolve, and type picks the view GamepadView creates.
 */
package model;

import java.util.List;

/**
 * 虚拟按键配置中的一个按键，由 Gson 解析与序列化
 * 位置与尺寸为 "NN%"（x、宽、高按父视图宽度，y 按父视图高度）或 1920 宽设计稿上的像素值
 */
public class ButtonInfo {
    public String type;
    public String name;
    public String xPosition;
    public String yPosition;
    public String width;
    public String height;
    public String clickMode;
    public String normalSkin;
    public String pressedSkin;
    public String maxValue;
    public String damperStep;
    /**
     * 方向键的四个子按键，顺时针：上、右、下、左
     */
    public List<ButtonInfo> buttons;
}
