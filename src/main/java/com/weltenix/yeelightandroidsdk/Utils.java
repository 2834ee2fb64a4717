/*
 * Holds a shared Gson that serializes only @Expose fields, and helpers that pack red, green and
 * blue into one 0xRRGGBB integer.
 */
package com.weltenix.yeelightandroidsdk;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {
    public static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    public static int clampAndComputeRGBValue(int r, int g, int b) {
        // For example, r=300, g=-5, b=16 clamps to 255, 0, 16 and gives 255*65536+16 = 16711696.
        return (clamp(r,0,255) * 65536) + (clamp(g,0,255) * 256) + clamp(b,0,255);
    }
    public static int getRGBFromAndroidColor(int color) {
        return Color.red(color) * 65536 + Color.green(color) * 256 + Color.blue(color);
    }

}
