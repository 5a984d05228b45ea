/*
 * Holds a calendar list row's views; the adapter stores it as the row tag and refills it on each
 * bind.
 */
package com.android.calendar.view;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.calendar.widget.DifferentColorCheckBox;

class CalendarItemHolder {
    DifferentColorCheckBox checkBox;
    TextView contentText;
    ImageView detailsImage;
    LinearLayout checkBoxContainer;
    TextView creatorText;
}
