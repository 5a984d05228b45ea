package com.android.calendar.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event colours each account offers (rows of the colors table with color_type 1), and the
 * colour key stored with each colour.
 */
public class CalendarColorList {
    private final Map<String, ArrayList<Integer>> colorsByAccount =
            new LinkedHashMap<String, ArrayList<Integer>>();
    private final Map<String, Integer> colorKeys = new HashMap<String, Integer>();

    public void addColor(String accountName, String accountType, int color, int colorKey) {
        String account = accountName + "::" + accountType;
        ArrayList<Integer> colors = colorsByAccount.get(account);
        if (colors == null) {
            colors = new ArrayList<Integer>();
            colorsByAccount.put(account, colors);
        }
        colors.add(color);
        colorKeys.put(account + "::" + color, colorKey);
    }

    /**
     * The account's colours, or null when it has none.
     */
    public int[] getColors(String accountName, String accountType) {
        ArrayList<Integer> colors = colorsByAccount.get(accountName + "::" + accountType);
        if (colors == null) {
            return null;
        }
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = colors.get(i);
        }
        return result;
    }

    /**
     * The colour key of the account's colour, or -1 when the account has no such colour.
     */
    public int getColorKey(String accountName, String accountType, int color) {
        Integer key = colorKeys.get(accountName + "::" + accountType + "::" + color);
        return key == null ? -1 : key;
    }

    public void sort(Comparator<Integer> comparator) {
        for (ArrayList<Integer> colors : colorsByAccount.values()) {
            Collections.sort(colors, comparator);
        }
    }
}
