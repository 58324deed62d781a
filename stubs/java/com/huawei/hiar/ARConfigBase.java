// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

public class ARConfigBase {

    public enum FocusMode {
        AUTO_FOCUS, FIXED_FOCUS
    }

    public enum PlaneFindingMode {
        DISABLED, ENABLE, HORIZONTAL_ONLY
    }

    public enum UpdateMode {
        BLOCKING, LATEST_CAMERA_IMAGE
    }

    private FocusMode focusMode = FocusMode.FIXED_FOCUS;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.ENABLE;
    private UpdateMode updateMode = UpdateMode.LATEST_CAMERA_IMAGE;
    private int lightingMode;

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    public void setLightingMode(int lightingMode) {
        this.lightingMode = lightingMode;
    }
}
