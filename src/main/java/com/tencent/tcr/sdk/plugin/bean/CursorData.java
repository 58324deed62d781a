package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Cursor image on "cd". An empty img_data means the image cached under img_key.
 */
public class CursorData {

    @SerializedName("data_type")
    public String dataType;

    /**
     * Base64 image.
     */
    @SerializedName("img_data")
    public String imgData;

    @SerializedName("hot_spot_x")
    public int hotSpotX;

    @SerializedName("hot_spot_y")
    public int hotSpotY;

    @SerializedName("img_key")
    public String imgKey;
}
