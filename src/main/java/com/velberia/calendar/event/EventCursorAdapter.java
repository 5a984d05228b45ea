/*
 * An ArrayAdapter that draws EventView rows with swipe menus for editing and deleting. getView
 * reuses a ViewHolder per row view and binds the title, time and colour tag. Delete plays an
 * animation and then asks EventAsyncHandler to remove the event. Edit plays an animation and then
 * calls IEventOperation.doEdit. sort() reorders the items with the comparator below.
 */
package com.velberia.calendar.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.EventAsyncHandler;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.widget.ReciprocateAnimHelper;
import com.velberia.calendar.widget.SwipeHelper;
import com.velberia.mail.utils.LogUtils;

import java.util.Comparator;

public class EventCursorAdapter extends ArrayAdapter<EventView> implements SwipeHelper.ActionListener {

	private static final String TAG = "EventCursorAdapter";

	private Context mContext;
	private IEventOperation mEventOperation;

	/**
	 * Rows are grouped by sort priority first. Priorities 0 and 1 are ordered by earlier remind
	 * time; priority 2 is ordered by newer create time. Example: two priority-2 rows created at
	 * 200 and 100 compare as Long.compare(100, 200), which is negative, so the row created at 200
	 * comes first.
	 */
	private Comparator<EventView> mComparator = new Comparator<EventView>() {
		@Override
		public int compare(EventView lhs, EventView rhs) {
			int lSortPriority = getSortPriority(lhs);
			int rSortPriority = getSortPriority(rhs);
			if (lSortPriority == rSortPriority) {
				if (lSortPriority == 0 || lSortPriority == 1) {
					return Long.compare(lhs.getRemindTime(), rhs.getRemindTime());
				} else {
					return Long.compare(rhs.getCreateTime(), lhs.getCreateTime());
				}
			} else {
				// Priorities range from 0 to 2, so the difference is -2 to 2; for example, 0
				// against 2 gives -2 and puts the priority-0 row first.
				return lSortPriority - rSortPriority;
			}
		}
	};

	public EventCursorAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
	}

	public void setEventOperation(IEventOperation operation) {
		mEventOperation = operation;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventView item = getItem(position);

		final String content = item.getContent();
		final long createTime = item.getCreateTime();


		ViewHolder vh;
		final ViewHolder holder;
		if (convertView == null) {
			vh = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_event_item, null);

			vh.mTagIcon = (EventSetView) convertView.findViewById(R.id.tag_item);
			vh.mFromUSer = (TextView) convertView.findViewById(R.id.from_user);
			vh.mTime = (TextView) convertView.findViewById(R.id.time);
			vh.mTitle = (TextView) convertView.findViewById(R.id.title);
			vh.mScrollView = convertView.findViewById(R.id.swipe_content);
			vh.mSwipeLeftMenu = convertView.findViewById(R.id.swipe_left_menu);
			vh.mSwipeLeftLayout = convertView.findViewById(R.id.swipe_left_layout);
			vh.mEditView = convertView.findViewById(R.id.edit_image);
			vh.mDeleteView = convertView.findViewById(R.id.delete_image);
			vh.mSwipeLayout = convertView.findViewById(R.id.sml);
			vh.mSeparator = (ImageView) convertView.findViewById(R.id.separator);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder)convertView.getTag();
		}

		// The menu is sized to the row's content. A reused view that is not scrolled open has its
		// menu hidden.
		vh.mSwipeLeftMenu.setMinimumHeight(vh.mScrollView.getHeight());
		if(vh.mScrollView.getScrollX() <= 0){
			vh.mSwipeLeftMenu.setVisibility(View.GONE);
		}
		holder = vh;
		// Listeners are set again on every bind so they act on the current item rather than the
		// one the recycled view last showed.
		vh.mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.w(TAG, "Delete the event");
				ReciprocateAnimHelper.uiDelete(mContext, holder.mSwipeLayout, holder.mScrollView,500,
					new ReciprocateAnimHelper.ActionInterface() {
						@Override
						public void onSuccess() {
							EventAsyncHandler.getInstance(mContext)
								.startDelete(item.getEventId(), item.getId());
							AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_EVENT-00");
						}

						@Override
						public void onFailure() {
						}
					});
			}
		});

		vh.mEditView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.d(TAG, "edit the event", new Object[0]);
				// Rows of type 0 are not editable, and nothing happens until an IEventOperation is
				// set.
				if (mEventOperation != null && item.getType() != 0) {
					///edit anim and skip edit page
					ReciprocateAnimHelper.uiEdit(mContext, holder.mSwipeLayout, holder.mScrollView,500,
						new ReciprocateAnimHelper.ActionInterface() {
							@Override
							public void onSuccess() {
								mEventOperation.doEdit(item.getId());
							}

							@Override
							public void onFailure() {
							}
						});

				}
			}
		});

		vh.mTitle.setText(CommonUtil.formatEventContent(mContext, content, createTime));
		if (item.getStatus() == 1) {
			// For status 1, a remind time that is set and earlier than the start is shown instead
			// of the start time. For example, a remind at 9:45 for a 10:00 start shows 9:45, and a
			// remind time of 0 shows the start time.
			if (item.getRemindTime() > 0 && item.getRemindTime() < item.getStartTime()) {
				vh.mTime.setText(CalendarDateUtils.getRemindTimeString(mContext, item.getRemindTime()));
			} else {
				vh.mTime.setText(CalendarDateUtils.getStartTimeString(mContext, item.getStartTime()));
			}
			vh.mTime.setVisibility(View.VISIBLE);
		} else {
			vh.mTime.setText("");
			vh.mTime.setVisibility(View.GONE);
		}

		vh.mFromUSer.setVisibility(View.GONE);

		int colorValue = item.getColor();
		vh.mSeparator.setBackgroundColor(colorValue);
		vh.mTagIcon.setAttributes(colorValue, 0, item.getTitle(), item.isPublic());
		// Only type-1 rows open their event set from the tag. Other rows clear the listener so
		// that a recycled view does not keep one from an earlier row.
		if (item.getType() == 1) {
			vh.mTagIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtil.showEventSetEventListActivity(mContext, item.getEventSetLocalId());
				}
			});
		} else {
			vh.mTagIcon.setOnClickListener(null);
		}

		return convertView;
	}

	@Override
	public void doAction(SwipeHelper.ActionType direction, int position) {
	}

	public void sort() {
		super.sort(mComparator);
	}


	static class ViewHolder {
		View mScrollView;
		View mSwipeLeftMenu;
		View mSwipeLeftLayout;
		EventSetView mTagIcon;
		TextView mTitle;
		TextView mTime;
		TextView mFromUSer;
		View mEditView;
		View mDeleteView;
		ImageView mSeparator;
		View mSwipeLayout;
	}

	public interface IEventOperation {
		void doEdit(long eventId);
	}

	/**
	 * Events with Android event data rank 0, other events with a status other than 1 rank 2, and
	 * the rest rank 1.
	 */
	private static int getSortPriority(EventView eventView) {
		if (eventView.getAndroidEventData() != null) {
			return 0;
		} else if (eventView.getStatus() != 1) {
			return 2;
		} else {
			return 1;
		}
	}

}
