/*
 * Gson target for the PC desktop info pushed on "km", with value equality over all seven fields.
 */
package com.tencent.tcr.sdk.plugin.bean;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * Desktop info of a PC cloud instance, pushed on "km".
 */
public class KmRemoteDeviceEnv {

    @SerializedName("cpu")
    public String cpu;

    @SerializedName("gpu")
    public String gpu;

    @SerializedName("cursor_showing")
    public boolean cursorShowing;

    /**
     * Field names differ from the JSON keys: left, top, width and height come from the app window
     * offset and screen size keys.
     */
    @SerializedName("app_window_left_offset")
    public int left;

    @SerializedName("app_window_top_offset")
    public int top;

    @SerializedName("screen_width")
    public int width;

    @SerializedName("screen_height")
    public int height;

    /**
     * True only when both sizes are positive; a push without screen_width leaves width 0 and
     * counts as invalid.
     */
    public boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null and other types.
        if (!(o instanceof KmRemoteDeviceEnv)) {
            return false;
        }
        KmRemoteDeviceEnv that = (KmRemoteDeviceEnv) o;
        // Primitives compare with ==, strings with Objects.equals, so two null cpu values count as
        // equal.
        return cursorShowing == that.cursorShowing && left == that.left && top == that.top
                && width == that.width && height == that.height
                && Objects.equals(cpu, that.cpu) && Objects.equals(gpu, that.gpu);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping both consistent for use in maps and
        // sets.
        return Objects.hash(cpu, gpu, cursorShowing, left, top, width, height);
    }
}
