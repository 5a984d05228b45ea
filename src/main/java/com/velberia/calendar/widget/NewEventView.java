package com.velberia.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The card that opens under a tapped day of the month view: a title field for the event of that
 * day and a cancel button, drawn on the arrow background of NewEventLayout.
 */
public class NewEventView extends NewEventLayout {
    private final EditText mTitle;
    private final TextView mCancel;

    public NewEventView(Context context) {
        this(context, null);
    }

    public NewEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this a layout skips its own onDraw and its background drawing.
        setWillNotDraw(false);
        // Keeps the row below the indicator area at the top.
        setPadding(0, getResources().getDimensionPixelSize(R.dimen.indicator_height), 0, 0);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new EditText(context);
        // Width 0 with weight 1: the title takes all the width the cancel text leaves.
        row.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mCancel = new TextView(context);
        mCancel.setText(R.string.cancel);
        row.addView(mCancel);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCancelListener(OnClickListener listener) {
        mCancel.setOnClickListener(listener);
    }

    /** The day of the new event: the title field shows it as its hint, e.g. "3月5号". */
    public void setChosenTime(long chosenTime) {
        // Default locale and time zone, e.g. 5 March gives "3月5号".
        mTitle.setHint(new SimpleDateFormat("M月d号").format(new Date(chosenTime)));
    }

    public void initWithEventId(long eventId) {
        Event event = Event.restoreContentWithId(getContext(), eventId);
        // An event that cannot be loaded leaves the title empty.
        mTitle.setText(event != null ? event.getContent() : "");
    }

    public void initWithoutEvent() {
        mTitle.setText("");
        // Only a new event opens the keyboard; an existing one is shown without it.
        CommonUtil.showKeyboard(getContext(), mTitle);
    }

    public void cancel() {
        mTitle.setText("");
        CommonUtil.hideKeyboard(mTitle);
    }
}
