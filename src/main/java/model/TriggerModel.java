/*
 * Adds a trigger's maximum and damper-step strings, unparsed, on top of the ButtonConfig built
 * from the same ButtonInfo.
 */
package model;

/**
 * 扳机键配置：maxValue 为最大值（通常 255），damperStep 为每毫秒的变化量
 */
public class TriggerModel extends ButtonConfig {
    public String maxValue;
    public String damperStep;

    public TriggerModel(ButtonInfo info) {
        super(info);
        maxValue = info.maxValue;
        damperStep = info.damperStep;
    }
}
