// Stand-in for the AOSP colorpicker library's HsvColorComparator: orders colours by hue, then
// saturation, then value, so a palette reads like a colour wheel.
package com.android.colorpicker;

import android.graphics.Color;

import java.util.Comparator;

public class HsvColorComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer lhs, Integer rhs) {
        float[] a = new float[3];
        float[] b = new float[3];
        Color.colorToHSV(lhs, a);
        Color.colorToHSV(rhs, b);
        for (int i = 0; i < 3; i++) {
            int c = Float.compare(a[i], b[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
