/*
 * Shows a dialog for choosing which event sets the calendar filter keeps. The dialog loads the
 * saved filter ids from CalendarPreference into an EventSetListView, including system sets. The
 * list view holds the filter while the user edits it, and a select-all box adds or removes the id
 * -2. OK writes the filter back to preferences, dismisses and notifies the listener, while Cancel
 * dismisses without saving.
 */
package com.velberia.calendar.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.eventSet.EventSetListView;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.mail.utils.LogUtils;

public class EventSetFilterPickerDialogFragment extends DialogFragment implements EventSetListView.EventListListener,EventSetListView.OnItemClickListener,View.OnClickListener {

    private static final String TAG = "EventSetFilter";

    private EventSetListView mEventSetListView;

    private EventSetPickerListener mPickerListener;
    private View mCancel;
    private View mOk;
    private CheckBox mSelectAll;

    @Override
    public void onClick(View v) {
        // Cancel, OK and the select-all box all route here, distinguished by view id.
        switch (v.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                saveEventSetFilter();
                dismiss();
                if(mPickerListener!=null){
                    mPickerListener.onPickEventSet();
                }
                break;
            case R.id.select_all:
                // The box toggles its own checked state on click, so only the filter entry -2 is
                // flipped here.
                if(mEventSetListView.getEventSetFilter().contains(-2L)){
                    mEventSetListView.removeEventSet(-2L);
                }else{
                    mEventSetListView.addEventSet(-2L);
                }
                break;
            default:
                // Any other id is only logged.
                LogUtils.w(TAG, "Not a invalid handler!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_event_set_picker, container);
        mEventSetListView = (EventSetListView) view.findViewById(R.id.event_set_list);
        mEventSetListView.setItemLayoutResources(R.layout.layout_tag_list_item_picker,R.layout.layout_tag_list_add_tag);
        mEventSetListView.setContainSystemEventSet(true);
        mEventSetListView.setOnItemClickListener(this);
        mEventSetListView.setEventListListener(this);

        // initView must run first, because initWithData sets the select-all box.
        initView(view);
        initWithData();
        return view;
    }

    private void initWithData() {
        mEventSetListView.setEventSetFilter(CalendarPreference.get(getActivity().getApplicationContext()).getEventSetFilterIds());
        // The box starts checked exactly when the saved filter contains -2.
        mSelectAll.setChecked(mEventSetListView.getEventSetFilter().contains(-2L));
    }

    private void saveEventSetFilter() {
        // Stores whatever the list view's filter holds at OK time.
        CalendarPreference.get(getActivity().getApplication())
                .setEventSetFilterIds(mEventSetListView.getEventSetFilter());
    }

    private void initView(View view) {
        mCancel = view.findViewById(R.id.cancel);
        mOk = view.findViewById(R.id.ok);
        mSelectAll = (CheckBox) view.findViewById(R.id.select_all);

        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Fills the screen with a transparent window, leaving all visuals to the inflated layout.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置window背景
    }

    public void setPickerListener(EventSetPickerListener pickerListener){
        mPickerListener = pickerListener;
    }

    @Override
    public void onCreateEventSetItemClicked(EventSetListView eventSetListView) {
    }

    @Override
    public void onDataChanged(EventSetListView eventSetListView) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume returns a non-empty list to its first item.
        if(mEventSetListView != null && mEventSetListView.getItemCount() > 0) {
            mEventSetListView.scrollToPosition(0);
        }
    }

    @Override
    public void onItemClicked(EventSetListView eventSetListView, int position, EventSetUsedView eventSet) {
        // Resyncs the select-all box with whether the filter holds -2 after each item click.
        mSelectAll.setChecked(mEventSetListView.getEventSetFilter().contains(-2L));
    }

    /**
     * Called after the filter is saved and the dialog is dismissed.
     */
    public interface EventSetPickerListener{
        void onPickEventSet();
    }
}
