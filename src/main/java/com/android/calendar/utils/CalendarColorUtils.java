package com.android.calendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.calendar.state.CollectionUtils;
import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.provider.calendar.ApiException;

import java.util.HashMap;

/**
 * Static lookup tables for the six calendar colors, their lighter companions and their display
 * names.
 */
public class CalendarColorUtils {
    // Maps each calendar color to its lighter companion color.
    public static final HashMap<Integer, Integer> colorPairs = Maps.newHashMap();
    public static final int blueColor,lightBlueColor;
    private static final SparseArray<String> colorNames = new SparseArray<>();

    static {
        blueColor = Color.parseColor("#679ff6");
        lightBlueColor = Color.parseColor("#a5c9f6");
        colorPairs.put(Color.parseColor("#679ff6"), Color.parseColor("#a5c9f6"));
        // Each companion is keyed twice: once by the parsed hex color above and once by the signed
        // int the name and index lookups below use.
        colorPairs.put(-12344081, Color.parseColor("#a5c9f6"));
        colorPairs.put(Color.parseColor("#48c9bf"), Color.parseColor("#fcc8ff"));
        colorPairs.put(-950024, Color.parseColor("#fcc8ff"));

        colorPairs.put(Color.parseColor("#65ce6a"), Color.parseColor("#c0ec96"));
        colorPairs.put(-10826656, Color.parseColor("#c0ec96"));

        colorPairs.put(Color.parseColor("#f6bf26"), Color.parseColor("#fef1a5"));
        colorPairs.put(-409821, Color.parseColor("#fef1a5"));

        colorPairs.put(Color.parseColor("#f65e58"), Color.parseColor("#fbcdcb"));
        colorPairs.put(-432518, Color.parseColor("#fbcdcb"));

        colorPairs.put(Color.parseColor("#8c71e5"), Color.parseColor("#c9bbf7"));
        colorPairs.put(-7310607, Color.parseColor("#c9bbf7"));

        // The default color maps to itself, so a lookup for it never returns null.
        colorPairs.put(ApiException.defaultColor,ApiException.defaultColor);
    }


    /**
     * Fills the shared array on first call only, so later calls return the same instance and
     * ignore the context passed in.
     */
    public static SparseArray<String> getColorNames(Context context){
        if (CollectionUtils.isEmpty(colorNames)){
            colorNames.put(-12344081,context.getString(R.string.calendar_color_text_blue));
            colorNames.put(-10826656,context.getString(R.string.calendar_color_text_green));
            colorNames.put(-409821,context.getString(R.string.calendar_color_text_yellow));
            colorNames.put(-432518,context.getString(R.string.calendar_color_text_red));
            colorNames.put(-950024,context.getString(R.string.calendar_color_text_flower));
            colorNames.put(-7310607,context.getString(R.string.calendar_color_text_purple));
        }
        return colorNames;
    }

    /**
     * Any color outside the six known values falls back to the blue name rather than returning
     * null.
     */
    public static String getColorName(Context context,int color){
        switch (color){
            case -12344081: return context.getString(R.string.calendar_color_text_blue);
            case -10826656: return context.getString(R.string.calendar_color_text_green);
            case -409821: return context.getString(R.string.calendar_color_text_yellow);
            case -432518: return context.getString(R.string.calendar_color_text_red);
            case -950024: return context.getString(R.string.calendar_color_text_flower);
            case -7310607: return context.getString(R.string.calendar_color_text_purple);
            default: return context.getString(R.string.calendar_color_text_blue);
        }
    }

    /**
     * Accepts two int values per color name; anything unmatched, including the blue values, yields
     * the blue string id.
     */
    public static int getColorNameResId(int color) {
        switch (color) {
            case -12006977:
            case -950024: return R.string.calendar_color_text_flower;
            case -10826656:
            case -10105238: return R.string.calendar_color_text_green;
            case -7573019:
            case -7310607: return R.string.calendar_color_text_purple;
            case -631208:
            case -432518: return R.string.calendar_color_text_red;
            case -606426:
            case -409821: return R.string.calendar_color_text_yellow;
            default: return R.string.calendar_color_text_blue;
        }
    }

    /**
     * Returns 1 to 6 for the known colors and 0 for any other value, since SparseIntArray.get
     * defaults to 0.
     */
    public static int getColorIndex(int color){
        // Rebuilt on every call rather than cached.
        SparseIntArray colorIndex = new SparseIntArray();
        colorIndex.put(-12344081,1);
        colorIndex.put(-10826656,2);
        colorIndex.put(-409821,3);
        colorIndex.put(-432518,4);
        colorIndex.put(-950024,5);
        colorIndex.put(-7310607,6);
        return colorIndex.get(color);
    }
}
