/*
 * Decodes a Base64 string using DEFAULT flags into a Bitmap; decodeByteArray returns null when the
 * bytes do not form a decodable image.
 */
package com.tencent.tcr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtil {

    public static Bitmap string2bitmap(String string) {
      //将字符串转换成Bitmap类型
      byte[] byteArray = Base64.decode(string, Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
}
