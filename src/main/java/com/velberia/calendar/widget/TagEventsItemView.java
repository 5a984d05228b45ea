/*
 * Shows one event as a row with its start time and formatted content. The view inflates its layout
 * into itself on construction, and bindData fills the two text views.
 */
package com.velberia.calendar.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

public class TagEventsItemView extends LinearLayout {
    public static final String TAG = "TagEventsItemView";

    private TextView mDateInfo;
    private TextView mContentView;
    private Event mData;

    public TagEventsItemView(Context context) {
        this(context, null);
    }

    public TagEventsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagEventsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TagEventsItemView(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.tag_events_item, this);
        mDateInfo = (TextView) findViewById(R.id.tag_event_info);
        mContentView = (TextView) findViewById(R.id.tag_event_content);
    }

    public void bindData(Event data) {
        // A null event is logged and ignored, leaving the previously bound text in place.
        if (data == null) {
            LogUtils.e(TAG, "bindDate() event is null");
            return;
        }

        mData = data;

        // The start time is formatted with a flag that is true only for status 0. The first space
        // then becomes a line break, so the text before it and the rest fall on two lines.
        String dateInfo = CalendarDateUtils.getTimestampString(getContext(),
                data.getStartTime(), data.getStatus() == 0);
        mDateInfo.setText(dateInfo.replaceFirst(" ", "\n"));
        // The content is formatted together with the event's creation time.
        mContentView.setText(CommonUtil.formatEventContent(getContext(),
                data.getContent(), data.getCreateTime()));
    }

}
