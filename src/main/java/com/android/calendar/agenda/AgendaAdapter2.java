/*
 * Turns an agenda query cursor into a flat list of rows for a ListView and draws each row.
 * buildEventList reads the cursor once, gives multi-day events one row per day through
 * PendingEvent, and may add a "nothing today" row. addMonthHeaders then inserts month header rows
 * into that list. getView picks a view by row type, and event rows reuse the wrapped cursor
 * adapter's view before being adjusted per day. Swipe gestures open dialogs that delete an event,
 * flip its finished flag, or schedule a delete through the static EventStore. While mItems is
 * still null, count, item and view calls fall through to the wrapped cursor adapter.
 */
package com.android.calendar.agenda;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarConstants;
import com.android.calendar.EventStore;
import com.android.calendar.EventTypeResolver;
import com.android.calendar.agenda.customitem.DateView;
import com.android.calendar.agenda.customitem.EventItemView;
import com.android.calendar.agenda.customitem.SwipeDismissBehavior;
import com.android.calendar.event.EventCursorMapper;
import com.android.calendar.event.EventQueryHandler;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.CalendarDateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

class AgendaAdapter2 extends BaseAdapter {
    private final Context mContext;
    /**
     * Holds the cursor itself; every row except TYPE_NONE reaches its cursor row through
     * AgendaItem.mPosition.
     */
    private final AgendaAdapter mCursorAdapter;
    /**
     * Null until setCursor runs. Its indices are list positions, which differ from cursor
     * positions once day rows, header rows and the empty-today row are mixed in.
     */
    private ArrayList<AgendaItem> mItems;
    /**
     * Recomputed on every buildEventList in mTimeZone and passed to each DateView so today can be
     * marked.
     */
    private int mTodayJulianDay;
    private String mTimeZone;
    /**
     * Called only after a delete scheduled by restoreAfterFinish finishes.
     */
    private Refreshable mListener;
    /**
     * Despite the name, this value is also used as top padding on rows that show their date badge.
     */
    private final int mHorizontalPadding;
    private final int mVerticalPadding;
    private final int mTodayColor;
    private final int mNormalDateColor;
    private final float mBigDateSize1;
    private final float mBigDateSize0;
    private final float mSmallDateSize;
    private final String mDayCountFormat;
    private final String mNoTodayText;
	private static float sSwipeThreshold = 0.34f;
	private static float sFullSwipeScale = 1.0f;
	/**
	 * Static and replaced by every constructor call, so the last adapter built supplies the helper
	 * used by restoreAfterFinish and clearPendingEvent.
	 */
	private static EventStore sUndoHelper;
	 /**
	  * Static arrays filled by the instance constructor; getMonthHeaderView indexes mMonthNames
	  * with a month number from 0 to 11.
	  */
	 private static String[] mMonthNames;
	 private static String[] mMonthShortNames;
	 private static String[] mWeekdayNames;
	 /**
	  * Set by buildEventList for a row the resolver marks with 2; that row is left out of the list
	  * and only committed later by clearPendingEvent.
	  */
	 private static AgendaItem sPendingItem;
	 
    /**
     * Hands itself to getTimeZone again, as the constructor does, so the same callback is
     * registered on every reload and the list redraws with the new zone.
     */
    private final Runnable mTimeZoneRefresher = new Runnable() {
        @Override
        public void run() {
            mTimeZone = CalendarColorUtils.getTimeZone(mContext, this);
            notifyDataSetChanged();
        }
    };
    
    /**
     * The context must also be an Activity, because the EventStore call below casts it; any other
     * Context throws ClassCastException.
     */
    AgendaAdapter2(Context context, Refreshable refreshable) {
        Resources res = context.getResources();
    	mContext = context;
        mListener = refreshable;
        // The wrapped adapter inflates agenda_item_2, the same layout that title and empty-today
        // rows inflate directly, so all of them share the date_view and agenda_content ids.
        mCursorAdapter = new AgendaAdapter(context,R.layout.agenda_item_2);
        mTimeZone = CalendarColorUtils.getTimeZone(context, mTimeZoneRefresher);
        mHorizontalPadding = (int) res.getDimension(R.dimen.ui_14_dp);
        mVerticalPadding = (int) res.getDimension(R.dimen.ui_4_dp);
        mTodayColor = mContext.getResources().getColor(R.color.agenda_item_date_today);
        mNormalDateColor = mContext.getResources().getColor(R.color.agenda_item_date_normal);
        mBigDateSize1 = mContext.getResources().getDimension(R.dimen.agenda_item_date_big1); 
        mBigDateSize0 = mContext.getResources().getDimension(R.dimen.agenda_item_date_big0); 
        mSmallDateSize = mContext.getResources().getDimension(R.dimen.agenda_item_date_small); 
        mDayCountFormat = mContext.getString(R.string.agenda_item_day_count);
        mNoTodayText = mContext.getString(R.string.agenda_item_no_today);
        mMonthNames = CalendarDateUtil.getMonthNames(context);
        mMonthShortNames = CalendarDateUtil.getMonthShortNames(context);
        mWeekdayNames = CalendarDateUtil.getWeekdayNames(context);
        
         sUndoHelper = new EventStore(mContext, (Activity) mContext, false);
    }

    /**
     * 任务：获取对应position的事件项的ID，不是当前列表的index
     * @param position position
     * @return eventId
     */
    long getItemEventId(int position) {
        if (mItems != null && position < mItems.size()) {
            return mItems.get(position).mEventId;
        }
        return -1;
    }

    /**
     * 任务：获取对应position的事件的开始时间
     * @param position position
     * @return eventStartTime
     */
    public long getItemStartTime(int position) {
        // For the empty-today row this is today's local midnight, because that row is built with
        // its start and end set to the day start.
        if (mItems != null && position < mItems.size()) {
            return mItems.get(position).mStartMillis;
        }
        return -1;
    }
    
    /**
     * 任务：获取最近日期标题位置
     * 
     * @param position
     * @return
     */
    int findHeaderPosition(int position) {
        // Walks backward to the row that opens the date group. Only the empty-today row or a row
        // with mShowDate counts; month headers never set mShowDate, so the walk passes over them.
        // Example: rows [header, day(showDate), day, day] and position 3 give 1.
        if (mItems == null || position >= mItems.size()) {
            return -1;
        }
        for (int i = position; i >= 0; i--) {
        	AgendaItem item = mItems.get(i);
        	if (item == null) {
        		continue;
        	}
            if (item.mType == AgendaItem.TYPE_NONE || item.mShowDate) { 
                return i;
            }
        }
        return -1;
    }
    
    /**
     * 任务：计算指定位置之后连续的日程事件数量
     * 
     * @param childIndex child index
     * @return events
     */
    int countEventsAfter(int childIndex) {
        // Counts the unbroken run of TYPE_DAY rows after childIndex and stops at the first row of
        // any other type. Example: types [day, day, day, header] from index 0 give 2. Returns 0
        // when the next row is not a day row, and -1 before the list exists.
        if (mItems == null) {
            return -1;
        }
        int i;
        int count = 0;
        for (i = childIndex + 1; i < mItems.size(); i++) {
            if (mItems.get(i).mType != AgendaItem.TYPE_DAY) {
                break;
            } else {
                count++;
            }
        }
        return count;
    }
    
    @Override
    public int getCount() {
        // Before setCursor builds the list, the wrapped adapter's row count is used.
        return (mItems != null ? mItems.size() : mCursorAdapter.getCount());
    }

    /**
     * 任务：获取对应列表项，非今日无事件项返回游标中的数据
     * @param position position
     * @return Object
     *
     */
    @Override
    public Object getItem(int position) {
        // The empty-today row has no cursor row, so the AgendaItem itself is returned. Every other
        // row is looked up in the cursor adapter by its mPosition.
        if (mItems != null) {
            AgendaItem item = mItems.get(position);
            return (item.mType == AgendaItem.TYPE_NONE ? item : mCursorAdapter
                    .getItem(item.mPosition));
        } else {
            return mCursorAdapter.getItem(position);
        }
    }

    /**
     * 任务：获取对应列表项ID
     *
     * @param position position
     * @return long
     */
    @Override
    public long getItemId(int position) {
        if (mItems != null) {
            AgendaItem item = mItems.get(position);
            // The empty-today row gets the negated list position as its id, so row 5 returns -5
            // and row 0 returns 0. Other rows use the cursor row's id.
            return (item.mType == AgendaItem.TYPE_NONE ? -position : mCursorAdapter
                    .getItemId(item.mPosition));
        } else {
            return mCursorAdapter.getItemId(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four TYPE_ constants, because getItemViewType returns mType directly and
        // ListView expects view types from 0 to count-1.
        return 4;
    }

    /**
     * 任务：获取第i位置的列表项类型（0今日无事件，1日程事件，2月份标题，3标题事件）
     * @param i i
     * @return int
     */
    @Override
    public int getItemViewType(int i) {
        // Positions past the list, or any position before the list exists, report TYPE_NONE.
        return (mItems == null || mItems.size() <= i) ? AgendaItem.TYPE_NONE : mItems.get(i).mType;
    }

    /**
     * 任务：具体化所给定位置的列表项
     * @param position position
     * @param convertView view
     * @param parent parent
     * @return View
     *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Before the list exists, rows are drawn straight from the cursor by position.
        if (mItems == null || position > mItems.size()) {
            return mCursorAdapter.getView(position, convertView, parent);
        }
        View resultView = null;
        final AgendaItem item = mItems.get(position);
        final int itemViewType = item.mType;

        // Only TYPE_DAY reuses convertView, through the cursor adapter. Empty, month-header and
        // title rows inflate a new view on every call.
        if (itemViewType == AgendaItem.TYPE_NONE) {
        	resultView = getNoEventsView(item);
        } else if (itemViewType == AgendaItem.TYPE_DAY) {
        	resultView = getDayEventView(convertView, parent, item);
        } else if (itemViewType == AgendaItem.TYPE_MONTH_HEADER) {
        	resultView = getMonthHeaderView(item);
        } else if (itemViewType == AgendaItem.TYPE_TITLE) {
        	resultView = createTitleItemView(item);
        } else {
            throw new IllegalStateException("Unknown event type:" +item.mType);
        }
        return resultView;
    }

	@NonNull
	private View createTitleItemView(AgendaItem item) {
		final View customView2 = LayoutInflater.from(mContext)
				.inflate(R.layout.agenda_item_2, null);
		// A Time in the default zone, used only to turn the row's Julian day into a month day and
		// a weekday.
		final Time time = new Time();
		final DateView dateView = (DateView) customView2.findViewById(R.id.date_view);
		if (item.mShowDate) {
		    customView2.setPadding(0, mHorizontalPadding, mHorizontalPadding, mVerticalPadding);
		    dateView.setVisibility(View.VISIBLE);
		    bindDateView(item.mJulianDay, time, dateView);
		} else {
		    customView2.setPadding(0, 0, mHorizontalPadding, mVerticalPadding);
		    dateView.setVisibility(View.INVISIBLE);
		}
		
		final EventItemView eventItem = (EventItemView) customView2.findViewById(R.id.agenda_content);
		eventItem.setMode(1);
		eventItem.setTitle(item.mTitle);
		return customView2;
	}

	@NonNull
	private View getMonthHeaderView(AgendaItem item) {
		final View customView2 = LayoutInflater.from(mContext)
				.inflate(R.layout.agenda_month_item, null);
        TextView monthView = (TextView) customView2.findViewById(R.id.month_text);
        monthView.setText(mMonthNames[item.mPosition]);
		return customView2;
	}

	/**
	 * One cursor row can give several list rows for a multi-day event. The cursor adapter's view
	 * for mPosition is therefore reused, and the per-day fields (date badge, day index, padding,
	 * swipe) are overwritten from the AgendaItem. If the cursor adapter throws, the stack trace is
	 * printed and the incoming convertView is returned unchanged, which can be null.
	 */
	private View getDayEventView(View view, ViewGroup parent, final AgendaItem item) {
		View convertView = view;
		Time time = new Time();
		try {
			convertView = mCursorAdapter.getView(item.mPosition, convertView, parent);
		} catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }
		// The cursor adapter's getView sets this tag; the fields below only change what that
		// holder already refers to.
		final AgendaAdapter.ViewHolder holder = (AgendaAdapter.ViewHolder) convertView.getTag();
		holder.startTime = item.mStartMillis;
		
		if (item.mShowDate) {
		    // The first row of a day gets both paddings on top, for example 14 + 4 units, to
		    // separate it from the day before.
		    holder.itemView.setPadding(0, mHorizontalPadding + mVerticalPadding, mHorizontalPadding, mVerticalPadding);
		    holder.dateView.setVisibility(View.VISIBLE);
		    bindDateView(item.mJulianDay, time, holder.dateView);
		} else {
		    holder.itemView.setPadding(0, 0, mHorizontalPadding, mVerticalPadding);
		    holder.dateView.setVisibility(View.INVISIBLE);
		}
	    // Day index and count appear only for events that span more than one day, formatted with
	    // mDayIndex then mDayCount; day 2 of a 3-day event passes (2, 3).
	    if (item.mDayCount > 1) {
	        holder.eventView.setDayIndex(String.format(mDayCountFormat, item.mDayIndex, item.mDayCount));
	    } else {
	        holder.eventView.setDayIndex(null);
	    }
		
	    holder.eventId = item.mId;
	    holder.eventView.setDetails(item.mFlags, item.mAlert, item.mAllDay);
	    holder.eventView.setRepeat(item.mRepeating);
        AttendeeCountTask.bind(mContext, item, holder);
	    holder.eventView.setFinished(item.mFinished);
	    
	    // The swipe direction passed to the behavior depends only on mAllDay.
	    setupSwipe(holder, item, item.mAllDay ? 2 : 0);
	    holder.eventView.requestLayout();
	    holder.dateView.invalidate();
		return convertView;
	}

	/**
	 * A new SwipeDismissBehavior is attached on every bind, because recycled rows keep their old
	 * behavior and item. Alphas are reset to 1 since an earlier swipe may have faded them. The
	 * finish icon shows the "unfinish" drawable when the item is already finished. The event
	 * view's layout params must be CoordinatorLayout.LayoutParams, or the cast throws.
	 */
	private void setupSwipe(AgendaAdapter.ViewHolder holder, final AgendaItem item, int swipeDirection) {
		final EventItemView eventView = holder.eventView;
		final ImageView dustbinIcon = holder.dustbinIcon;
		final ImageView finishIcon = holder.finishIcon;
		
		SwipeDismissBehavior swipe = new SwipeDismissBehavior<View>();
        eventView.setAlpha(1f);
        dustbinIcon.setAlpha(1f);
        finishIcon.setAlpha(1f);
        finishIcon.setImageResource(item.mFinished ? R.drawable.icon_agenda_unfinish : R.drawable.icon_agenda_finish);
        swipe.setSwipeDirection(swipeDirection);
        swipe.setStartAlphaSwipeDistance(0.5f);
        swipe.setEndAlphaSwipeDistance(1.0f);
        CoordinatorLayout.LayoutParams coordLp = (CoordinatorLayout.LayoutParams) eventView.getLayoutParams();
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
			@Override
			public void onDismiss(View view, int swipeDirection) {
				// A start-to-end swipe schedules a delete for all-day items and asks first for
				// timed items. The other direction goes to the finish dialog, which acts only on
				// all-day items.
				if (swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END) {
					if(item.mAllDay){
						restoreAfterFinish(dustbinIcon, eventView, item);
					} else {
						showDeleteDialog(dustbinIcon, eventView, item);
					}
				} else {
					showFinishDialog(finishIcon, eventView, item);
				}
			}

			@Override
			public void onDragStateChanged(int state) {
			}

			@Override
			public void onSwipeProgress(float percentage, int swipeDirection) {
				// The icon on the opposite side is hidden first, then the visible one is scaled by
				// the magnitude. Positive percentages grow the dustbin and negative ones grow the
				// finish icon, so -0.5 scales the finish icon to 0.5.
				if (swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END) {
					finishIcon.setScaleX(0);
					finishIcon.setScaleY(0);
					
				} else {
					dustbinIcon.setScaleX(0);
					dustbinIcon.setScaleY(0);
				}
				if (percentage >= 0) {
					dustbinIcon.setScaleX(percentage);
					dustbinIcon.setScaleY(percentage);
				} else {
					finishIcon.setScaleX(-percentage);
					finishIcon.setScaleY(-percentage);
				}
			}
        });
        coordLp.setBehavior(swipe);
        
	}
    /**
     * Does nothing for timed items. Cancel and the negative button slide the row back. OK flips
     * the drawn finished state at once and saves the change through updateEventFinished;
     * item.mFinished itself is left as it was.
     */
    private void showFinishDialog(final ImageView iconButton, final EventItemView eventView,
    		final AgendaItem item) {
        if(item.mAllDay) {
        	AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.CustomAlertDialogStyle).setMessage(item.mFinished ? R.string.mark_this_event_unfinish : R.string.mark_this_event_finish)
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
					eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
                }
            }
           ).create();
        
	        dialog.setButton(
	        		DialogInterface.BUTTON_POSITIVE, 
	        		mContext.getText(android.R.string.ok),
                       new DialogInterface.OnClickListener() {
				    	   @Override
				    		public void onClick(final DialogInterface dialog, int which) {
				    		   eventView.setFinished(!item.mFinished);
				    		   eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
				    		   updateEventFinished(item);
				    		}
				  });
	        
		        
	        dialog.show();
        }        
	}
    
    /**
     * Loads the event by mId and, when the load reports type 0, writes an update for this one
     * occurrence. Start and end come from the row, rrule and rdate are cleared, and finished is
     * flipped before EventCursorMapper.mapEvent runs with mode 1.
     */
    private void updateEventFinished(final AgendaItem item){
        EventQueryHandler eqh = new EventQueryHandler(mContext.getContentResolver(), 
                new EventQueryHandler.EventLoadListener() {
            
            @Override
            public void onEventLoaded(int loadType, CalendarConstants calendarInfo) {
                if (loadType == 0) {
                    // The occurrence's original span is set on the loaded info before copy() is
                    // called.
                    calendarInfo.originalStart = item.mStartMillis;
                    calendarInfo.originalEnd = item.mEndMillis;
                    
                    CalendarConstants updateInfo = calendarInfo.copy();
                    updateInfo.startMillis = item.mStartMillis;
                    updateInfo.endMillis = item.mEndMillis;
                    updateInfo.rrule = null;
                    updateInfo.rdate = null;
                    // Flips the flag: 0 becomes 1, and any nonzero value becomes 0.
                    updateInfo.finished = (calendarInfo.finished == 0) ? 1 : 0;
                    
                    new EventCursorMapper(mContext).mapEvent(updateInfo, calendarInfo, 1);
                }
            }
        });
        eqh.loadEvent(item.mId);
    }
    
    /**
     * Runs a 100 ms alpha animation; fadeIn true goes from 0 to 1, false from 1 to 0.
     */
    private void fadeView(final View eventView, final boolean fadeIn) {
        float fromAlpha = fadeIn ? 0 : 1f;
        float toAlpha = fadeIn ? 1f : 0;
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(fromAlpha, toAlpha).setDuration(100);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                eventView.setAlpha(alpha);
            }
        });
        alphaAnimator.start();
    }
    
    private void slideBackToStart(final EventItemView view) {
    	// Moves the left edge from where the swipe left it back to 0 over 200 ms. The right edge
    	// follows at left plus the measured width, so the view keeps its size while moving.
    	ValueAnimator  translateAnimator = ValueAnimator.ofInt(view.getLeft(), 0);
    	translateAnimator.setDuration(200);
    	translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    		
    		@Override
    		public void onAnimationUpdate(ValueAnimator animation) {
    			Integer trans = (Integer) animation.getAnimatedValue();
    			view.setLeft(trans);
    			view.setRight(trans + view.getMeasuredWidth());
    		}
    	});
    	translateAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// Clicks are blocked during the slide so a tap cannot open the row halfway through
				// the animation.
				view.setClickable(false);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setClickable(true);
				ViewParent parent = view.getParent();
				if(parent != null) {
					// After the slide the parent is asked to lay out again, so the position set by
					// hand is replaced by a normal layout pass.
					parent.requestLayout();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				view.setClickable(true);
			}
		});
    	translateAnimator.start();
    }
    
    /**
     * Runs only for all-day items when the static helper exists. The helper is disabled before
     * scheduleDelete and given two callbacks: the first slides the row back into place, the second
     * asks mListener to refresh the list.
     */
    private void restoreAfterFinish(final ImageView iconButton, final EventItemView eventView,
    		final AgendaItem item) {
    	if(sUndoHelper != null && item.mAllDay) {
    		sUndoHelper.setEnabled(false);
	    	sUndoHelper.scheduleDelete(item.mStartMillis, item.mEndMillis, item.mId, 0, new Runnable() {
				@Override
				public void run() {
					eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.refresh();
					}
				}
			});
    	}
    }
    
    /**
     * Posted with postOnAnimationDelayed and a 0 delay, so it runs on the next animation frame
     * after the dialog or callback returns; the slide and the fade-in then run together.
     */
    private class SlideBackRunnable implements Runnable {
    	private final EventItemView mItemView;
    	private final ImageView mButton;
		SlideBackRunnable(EventItemView eventView, ImageView button) {
			mItemView = eventView;
			mButton = button;
		}
		@Override
		public void run() {
			slideBackToStart(mItemView);
			fadeView(mItemView, true);
		}
	}
    /**
     * Only timed items get this dialog. Cancel slides the row back. OK deletes at once and does
     * not slide back, because the row is removed from the list.
     */
    private void showDeleteDialog(final ImageView iconButton, final EventItemView eventView, final AgendaItem item) {
        if(!item.mAllDay){
        	AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.CustomAlertDialogStyle).setMessage(R.string.delete_this_event_title)
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
					eventView.postOnAnimationDelayed(new SlideBackRunnable(eventView, iconButton), 0);
                }
            }
           ).create();
        
	        dialog.setButton(
	                       DialogInterface.BUTTON_POSITIVE, 
	                       mContext.getText(android.R.string.ok),
	                       new DialogInterface.OnClickListener() {
				    	   @Override
				    		public void onClick(final DialogInterface dialog, int which) {
				    		   deleteEvent(item);
				    		}
				  });
	        
		        
	        dialog.show();
        }
	}
    
    /**
     * Does nothing unless WRITE_CALENDAR is granted. The provider delete uses the negated mId as
     * the _id value, and then a change is announced on the CalendarContract2 authority. A
     * SecurityException prints the trace and shows a bottom dialog about missing calendar
     * permission.
     */
    private void deleteEvent(AgendaItem item) {
        if(!item.mAllDay) {
        	if(android.support.v4.content.ContextCompat.checkSelfPermission(mContext, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
                try {
                    mContext.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "_id = " + (-item.mId), null);
                    mContext.getContentResolver().notifyChange(CalendarContract2.authorityUri, null);
				} catch (SecurityException e) {
					e.printStackTrace();
					BottomActionDialog.create(mContext, R.string.has_no_sys_calendar_permission, null).show();
				}
        		// 倒序遍历，避免删除后跳过相邻的同一事件项
        		for (int i = mItems.size() - 1; i >= 0; i--) {
        			AgendaItem existing = mItems.get(i);
        			// Every row with the same mId is removed, which covers all per-day rows of a
        			// multi-day event, not only the row that was swiped.
        			if(existing.mId == item.mId){
        				mItems.remove(existing);
        			}
				}
        		mItems.remove(item);
        		notifyDataSetChanged();
        		
        	}
        }
	}

	@NonNull
	private View getNoEventsView(AgendaItem item) {
		Time time = new Time();
		View customView = LayoutInflater.from(mContext).inflate(R.layout.agenda_item_2, null);
		EventItemView eventItem = (EventItemView) customView.findViewById(R.id.agenda_content);
		
		customView.setPadding(0, mHorizontalPadding, mHorizontalPadding, mVerticalPadding);
		
		eventItem.setMode(2);
		eventItem.setTitle(mNoTodayText);
		final DateView dateView = (DateView) customView.findViewById(R.id.date_view);
		bindDateView(item.mJulianDay, time, dateView);
		
		return customView;
	}

    /**
     * Uses the given Time to get the month day and weekday from the Julian day. Callers pass new
     * Time() in the default zone, not mTimeZone.
     */
    private void bindDateView(final int julianDay, Time time, final DateView dateView) {
		time.setJulianDay(julianDay);
		dateView.setMonthDay(time.monthDay);
		dateView.setWeekDay(time.weekDay);	
		dateView.setCurJulianDay(julianDay);
		dateView.setTodayJulianDay(mTodayJulianDay);
	}

	/**
	 * buildEventList must run first, because it reads the cursor with moveToNext from its current
	 * position to the end. Only after that does the cursor adapter take the cursor. Month headers
	 * are not added here.
	 */
	public void setCursor(AgendaQuery.QueryResult qr, String query) {
        buildEventList(qr, query);
        mCursorAdapter.setQuery(query);
        mCursorAdapter.changeCursor(qr.cursor); // Takes ownership
    }
    
    /**
     * 提交待处理的删除事件
     */
    public static void clearPendingEvent(){
    	// Commits the held-back row with mode -1 after re-enabling the helper, then clears it, so
    	// a second call does nothing until buildEventList sets another item.
    	if(sPendingItem != null && sUndoHelper != null) {
    		sUndoHelper.setEnabled(true);
    		sUndoHelper.scheduleDelete(sPendingItem.mStartMillis, sPendingItem.mEndMillis, sPendingItem.mId, -1, false);
    		sPendingItem = null;
    	}
    }

    /**
     * Carries a multi-day event through the cursor scan so buildEventList can add one row for each
     * later day. mCurrentDay holds the start time in milliseconds of the next day to add, not a
     * Julian day. mEndDay is the last Julian day to add.
     */
    private static class PendingEvent {
        final int mType;
        final int mStartDay;
        final int mEndDay;
        final long mStartMillis;
        long mCurrentDay;
        long mEndMillis;
        final long mEventId;
        final boolean mAllDay;
        boolean mHasAlert;
        boolean mShowDate;
        boolean mDayCount;
        final int mFirstDay;
        int mFlags;
        boolean mRepeating; 
        
        PendingEvent(int type, int startDay, int firstDay, int endDay, long startMillis, long currentDay, long endMillis,
                     long eventId, boolean allDay, boolean hasAlert, boolean showDate, boolean isDayCount, int flags,
                     boolean repeating) {
            // Fills the shared fields first, then the three flags that the shorter constructor
            // leaves false.
            this(type, startDay, firstDay, endDay, startMillis, currentDay, endMillis, eventId, allDay, flags, repeating);
            mHasAlert = hasAlert;
            mShowDate = showDate;
            mDayCount = isDayCount;
        }
        
        PendingEvent(int type, int startDay, int firstDay, int endDay, long startMillis, long currentDay, long endMillis,
                     long eventId, boolean allDay, int flags, boolean repeating) {
            mType = type;
            mStartDay = startDay;
            mFirstDay = firstDay;
            mEndDay = endDay;
            mStartMillis = startMillis;
            mCurrentDay = currentDay;
            mEndMillis = endMillis;
            mEventId = eventId;
            mAllDay = allDay;
            mFlags = flags;
            mRepeating = repeating;
        }
    }

    /**
     * 任务：根据游标生成事件列表，用于填充Item
     * @param qr qr
     * @param searchQuery searchQuery
     */
    private void buildEventList(AgendaQuery.QueryResult qr, String searchQuery) {
        // Days are Julian day numbers. Cursor rows are read in order; a row for a day before
        // prevDay is not sorted back into place.
        final Cursor cursor = qr.cursor;
        int firstDayToDisplay = qr.firstJulianDay;
        int lastDayToDisplay = qr.lastJulianDay;
        ArrayList<AgendaItem> events = new ArrayList<AgendaItem>();
        HashSet<Integer> eventDays = new HashSet<Integer>();
        final Time time = new Time(mTimeZone);
        final long now = System.currentTimeMillis();
        time.set(now);
        // Today is computed in mTimeZone using the offset Time.set found for now.
        mTodayJulianDay = Time.getJulianDay(now, time.gmtoff);
        LinkedList<PendingEvent> pendingEvents = new LinkedList<PendingEvent>();
        int prevDay = -1;
        int position = 0;
        while (cursor.moveToNext()) {
            final int startDay = cursor.getInt(10);
            final int endDay = cursor.getInt(11);
            final long id = cursor.getLong(9);
            final long startTime = cursor.getLong(7);
            long endTime = cursor.getLong(8);
            final long eventId = cursor.getLong(0);
            final boolean allDay = cursor.getInt(3) != 0;
            final boolean hasAlert = cursor.getInt(19) == 1;
            final boolean hasLocation = !TextUtils.isEmpty(cursor.getString(6));
            final boolean hasDescription = !TextUtils.isEmpty(cursor.getString(20));
            final boolean hasDetails = hasLocation || hasDescription;
            final boolean repeating = cursor.getInt(21) != 0;
            // A title row is chosen only when the column text is exactly "1"; null or any other
            // text gives a normal event row.
            final boolean specialType = "1".equals(cursor.getString(22));
            final int firstDay = cursor.getInt(12);
            final boolean ownEvent;
            final String ownerAccount = cursor.getString(13);
            final String organizer = cursor.getString(23);
            // ownEvent is true only when the owner account is non-null and equals the organizer.
            if (ownerAccount != null && ownerAccount.equals(organizer)) {
            	ownEvent = true;
            } else {
            	ownEvent = false;
            }
            long dayStartMillis = startTime;
            // All-day times are moved to local midnights. 1 ms is taken off the end so it falls
            // inside the last day and not at the following midnight.
            if (allDay) {
                dayStartMillis = CalendarColorUtils.toLocalAllDayMillis(time, startTime, mTimeZone);
                endTime = CalendarColorUtils.toLocalAllDayMillis(time, endTime, mTimeZone) - 1;
            }

            // Events that began before the window are clamped to its first day. Example: a start
            // on day 95 with the window starting at day 100 gives currentDay 100 and currentMillis
            // equal to day 100's midnight, unless the event starts later that day.
            int currentDay = Math.max(startDay, firstDayToDisplay);
            long currentMillis = Math.max(dayStartMillis, time.setJulianDay(currentDay));
            // When the scan reaches a new day, pending multi-day events are first given rows for
            // each day from prevDay+1 through currentDay. Continuation rows therefore come before
            // that day's own events. Example: prevDay 100 and currentDay 102 add pending rows for
            // 101 and 102.
            if (currentDay != prevDay) {
                // Fill in any pending events between the days
                if (prevDay != -1) {
                    for (int day = prevDay + 1; day <= currentDay; day++) {
                        Iterator<PendingEvent> itr = pendingEvents.iterator();
                        while (itr.hasNext()) {
                            PendingEvent pe = itr.next();
                            // A pending event whose last day has passed is dropped, so it is not
                            // looked at again on later days.
                            if (pe.mEndDay < day) {
                                itr.remove();
                                continue;
                            }
                            long nextDayMillis = CalendarColorUtils.getNextMidnight(time, pe.mCurrentDay, mTimeZone);
                            // A continuation row ends at the next midnight, except on its last
                            // day, where it takes the event's real end.
                            long endMillis = pe.mEndDay == day ? pe.mEndMillis : nextDayMillis;
                            AgendaItem item = new AgendaItem(AgendaItem.TYPE_DAY, day, pe.mType, pe.mStartMillis,
                                    pe.mCurrentDay, endMillis, pe.mEventId, pe.mAllDay, pe.mHasAlert, pe.mShowDate,
                                    pe.mDayCount, pe.mFlags, pe.mRepeating);
                            // The date badge goes only on the first row added for a Julian day;
                            // eventDays records which days already have a row.
                            item.mShowDate = !eventDays.contains(item.mJulianDay);
                            // mFirstDay holds the event's end-day column, as the call below stores
                            // it, so this gives the same span as the first-day row. Example: days
                            // 100 to 102 give count 3, and the row for day 101 gets index 2.
                            item.mDayCount = pe.mFirstDay - pe.mStartDay + 1;
                            item.mDayIndex = item.mJulianDay - pe.mStartDay + 1;
                            events.add(item);
                            eventDays.add(item.mJulianDay);
                            pe.mCurrentDay = nextDayMillis;
                        }
                    }
                }
                prevDay = currentDay;
            }

            // The event's end day, clipped to the window, decides whether later days still need
            // rows.
            int lastDay = Math.min(cursor.getInt(11), lastDayToDisplay);

            final AgendaItem item;
            if(specialType) {
            	final String title = cursor.getString(1);
            	item = new AgendaItem(AgendaItem.TYPE_TITLE, startDay, position, id, currentMillis, endTime, eventId, title);
            }else if (lastDay > currentDay) {
                // Multiday event which hasn't ended yet
                long endMillis = CalendarColorUtils.getNextMidnight(time, currentMillis, mTimeZone);
                // The arguments are matched by position. Cursor position goes to mType, the
                // end-day column to mFirstDay, the clipped last day to mEndDay, the row id to
                // mStartMillis, and the next midnight to mCurrentDay. The continuation code reads
                // them back from those same fields.
                PendingEvent pe = new PendingEvent(position, startDay, endDay, lastDay, id, endMillis,
                        endTime, eventId, allDay, hasAlert, hasDetails, repeating, firstDay, ownEvent);
                pendingEvents.add(pe);
                item = new AgendaItem(AgendaItem.TYPE_DAY, currentDay, position, id, currentMillis, endMillis, eventId,
                        allDay, hasAlert, hasDetails, repeating, firstDay, ownEvent);
                item.mDayCount = endDay - startDay + 1;
                item.mDayIndex = currentDay - startDay + 1;
            } else {
                item = new AgendaItem(AgendaItem.TYPE_DAY, currentDay, position, id, currentMillis,endTime, eventId,
                        allDay, hasAlert, hasDetails, repeating, firstDay, ownEvent);
            }
            // With a resolver result of 2 the row is held in sPendingItem and left out, with 1 it
            // is dropped, and with any other value it is added.
            int resolved = EventTypeResolver.resolve(id, currentMillis, hasDetails);
            if(resolved == 2) {
            	AgendaAdapter2.sPendingItem = item;
            } else if(resolved != 1) {
	            item.mShowDate = !eventDays.contains(item.mJulianDay);
	            events.add(item);
	            eventDays.add(item.mJulianDay);
            }
            // Increments for every cursor row, including dropped and held-back ones, so each row's
            // mPosition still matches its cursor row index.
            position++;
        }

        // After the last cursor row, pending events are given rows for each remaining day up to
        // the end of the window.
        if (prevDay > 0) {
            // Fill in any pending events between the days
            for (int day = prevDay + 1; day <= lastDayToDisplay; day++) {
                Iterator<PendingEvent> itr = pendingEvents.iterator();
                while (itr.hasNext()) {
                    PendingEvent pe = itr.next();
                    if (pe.mEndDay < day) {
                        itr.remove();
                        continue;
                    }
                    long nextDayMillis = CalendarColorUtils.getNextMidnight(time, pe.mCurrentDay, mTimeZone);
                    long endMillis = pe.mEndDay == day ? pe.mEndMillis : nextDayMillis;
                    AgendaItem item = new AgendaItem(AgendaItem.TYPE_DAY, day, pe.mType, pe.mStartMillis, pe.mCurrentDay,
                            endMillis, pe.mEventId, pe.mAllDay, pe.mHasAlert, pe.mShowDate, pe.mDayCount, pe.mFlags,
                            pe.mRepeating);
                    item.mShowDate = !eventDays.contains(item.mJulianDay);
                    item.mDayCount = pe.mFirstDay - pe.mStartDay + 1;
                    item.mDayIndex = item.mJulianDay - pe.mStartDay + 1;
                    events.add(item);
                    eventDays.add(item.mJulianDay);
                    pe.mCurrentDay = nextDayMillis;
                }
            }
        }

        // A placeholder is added only when today lies in [first, last), no row exists for today,
        // and no search text is set. It goes before the first row dated after today, or at the
        // end. Example: rows on days 98 and 103 with today 100 put it at index 1.
        if (firstDayToDisplay <= mTodayJulianDay && lastDayToDisplay > mTodayJulianDay
                && !eventDays.contains(mTodayJulianDay) && TextUtils.isEmpty(searchQuery)) {
            time.setJulianDay(mTodayJulianDay);
            long dayStartMillis = time.normalize(false);
            AgendaItem item = new AgendaItem(AgendaItem.TYPE_NONE, mTodayJulianDay, -1, -1L, dayStartMillis,
                    dayStartMillis, -1L, false, true, false, false, 0, true);
            int insertAt = -1;
            int index = 0;
            for (AgendaItem existingItem : events) {
                if (existingItem.mJulianDay > mTodayJulianDay) {
                    insertAt = index;
                    break;
                }
                index += 1;
            }
            if (insertAt < 0) {
                events.add(item);
            } else {
                events.add(insertAt, item);
            }
        }

        // The list is swapped in only once complete, so readers never see a half-built list.
        mItems = events;
    }

    /**
     * Finds the row to scroll to. A row with the same id and an exact start match is returned at
     * once. Otherwise the matching-id row with the closest start wins, then the row containing the
     * time with the smallest distance, then the row nearest by distance. Month headers are
     * skipped, and 0 is returned before the list exists.
     */
    int findPosition(Time goToTime, long eventId) {
        if (mItems == null) {
            return 0;
        }
        long goToTimeMillis = goToTime.toMillis(false);
        Time time = new Time();
        // The search starts at Integer.MAX_VALUE milliseconds, about 24.8 days, so a row farther
        // away than that is never chosen and bestPos stays 0.
        long bestStartDelta = Integer.MAX_VALUE;
        long matchingIdStartDelta = Integer.MAX_VALUE;
        int bestPos = 0;            // Closest event
        int bestMatchingIdPos = 0;
        int bestContainingPos = -1; // Event containing the given time
        boolean matchingIdFound = false;
        
        int count = mItems.size();
        for (int pos = 0; pos < count; pos++) {
            AgendaItem item = mItems.get(pos);
            if (item.mType == AgendaItem.TYPE_MONTH_HEADER) {
                continue;
            }

            // Check for matching Event id
            if (item.mId == eventId) {
                if (item.mStartMillis == goToTimeMillis) {
                    return pos;
                }
                // A matching id counts only when eventId is not -1 or the row is all-day.
                if (eventId != -1 || item.mAllDay) {
                    long startDelta = Math.abs(goToTimeMillis - item.mStartMillis);
                    if (startDelta < matchingIdStartDelta) {
                        bestMatchingIdPos = pos;
                        matchingIdStartDelta = startDelta;
                    }
                    matchingIdFound = true;
                }
            }
            // If we found an event that has the same event id then don't look
            // for best start delta.
            if (matchingIdFound) {
                continue;
            }

            // Rows flagged mUseJulianDay are measured from their day's midnight in the default
            // zone, other rows from their start time.
            long dayDelta = Math.abs(goToTimeMillis
                    - (item.mUseJulianDay ? time.setJulianDay(item.mJulianDay) : item.mStartMillis));

            // The event contains the given time.
            if (goToTimeMillis >= item.mStartMillis && goToTimeMillis <= item.mEndMillis) {
                if (bestContainingPos == -1 || dayDelta < bestStartDelta) {
                    bestContainingPos = pos;
                    bestStartDelta = dayDelta;
                }
            } else if (bestContainingPos == -1 && dayDelta < bestStartDelta) {
                bestStartDelta = dayDelta;
                bestPos = pos;
            }
        }
        if (matchingIdFound) {
            bestPos = bestMatchingIdPos;
        } else if (bestContainingPos != -1) {
            bestPos = bestContainingPos;
        }
        return bestPos;
    }

    /**
     * 任务：获取指定位置所属日期的儒略日
     * @param childPosition childPosition
     * @return getJulianDayAt
     */
    int getJulianDayAt(int childPosition) {
        // Same backward walk as findHeaderPosition, but returns the Julian day of the row opening
        // the group, or 0 when none is found or the position is out of range.
        if (mItems == null || childPosition < 0 || childPosition >= mItems.size()) {
            return 0;
        }
        for (int position = childPosition; position >= 0; position--) {
            AgendaItem item = mItems.get(position);
            if (item.mType == AgendaItem.TYPE_NONE || item.mShowDate) {
                return (item.mJulianDay);
            }
        }
        return 0;
    }

    AgendaItem getItemAt(int childPosition) {
        if (mItems == null || childPosition < 0 || childPosition >= mItems.size()) {
            return null;
        }
        // Unlike the date lookups, any row that is not TYPE_DAY ends the walk, so a month header
        // or title row above is returned as it is.
        for (int position = childPosition; position >= 0; position--) {
            AgendaItem item = mItems.get(position);
            if (item.mType != AgendaItem.TYPE_DAY || item.mShowDate) {
                return (item);
            }
        }
        return null;
    }

    /**
     * 任务：标记指定位置列表项为选中
     * @param childPosition childPosition
     */
    void markItemSeen(int childPosition) {
        if (mItems == null || childPosition < 0 || childPosition > mItems.size()) {
            return;
        }
        // Only sets the flag on the row; nothing in this adapter reads mSelected when drawing.
        mItems.get(childPosition).mSelected = true;
    }

    /**
     * Event and title rows return their cursor position. Other rows look at the next row and
     * return its cursor position negated, so a header at row 3 followed by a day row with cursor
     * position 7 gives -7. If the next row is also not an event, its negative result becomes
     * Integer.MIN_VALUE here.
     */
    int findPreviousEventPosition(int childPosition) {
        if (mItems == null || childPosition < 0) {
            return Integer.MIN_VALUE;
        }
        AgendaItem item = mItems.get(childPosition);
        if (item.mType == AgendaItem.TYPE_DAY || item.mType == AgendaItem.TYPE_TITLE) {
            return item.mPosition;
        } else if (childPosition + 1 >= mItems.size()) {
            return Integer.MIN_VALUE;
        } else {
            int nextPosition = findPreviousEventPosition(childPosition + 1);
            return nextPosition >= 0 ? -nextPosition : Integer.MIN_VALUE;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must return false, because header, title and empty rows are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
    		// Only TYPE_DAY rows are clickable. Positions past the list, or any position before it
    		// exists, report enabled.
    		return (mItems == null || position >= mItems.size()) ? true : mItems.get(position).mType == AgendaItem.TYPE_DAY;
    }

    /**
     * Walks the list and, wherever a row's month is later than the previous row's, inserts a
     * header for each month after the previous one up to and including the row's month. It then
     * adds headers before the first row back to the window's first day, and after the last row up
     * to the window's last day. Does nothing before the list exists.
     */
    public void addMonthHeaders(int firstDayToDisplay, int lastDayToDisplay) {
        if (mItems == null) {
            return;
        }
        final Time time = new Time();
        if (mItems.size() == 0) {
            // With an empty list, headers are added for each month after the window's first month
            // through its last month, appended in order.
            addMonthHeadersBetween(lastDayToDisplay, firstDayToDisplay, time, false);
            return;
        }

        int listIndex = 0;
        int prevYear = -1;
        int prevMonth = -1;
        while (listIndex < mItems.size()) {
            time.setJulianDay(mItems.get(listIndex).mJulianDay);
            int month = time.month;
            int year = time.year;
            if (prevMonth != -1 && prevYear != -1) {
                // A year and month not later than the previous row's are treated as the same
                // month, and the previous values are kept for the next comparison.
                if (year <= prevYear && month <= prevMonth) {
                    year = prevYear;
                    month = prevMonth;
                } else {
                    // Headers are placed on day 1 of each month. Example: a January row followed
                    // by a March row in the same year inserts February and March headers before
                    // the March row.
                    time.monthDay = 1;
                    // Add all the intervening months boundaries between the previous and now
                    int insertionCount = 0;
                    for (int y = prevYear; y <= year; y++) {
                        time.year = y;
                        int m;
                        int firstMonth;
                        int lastMonth;
                        if (y == prevYear) {
                            firstMonth = prevMonth + 1;
                            if (y == year) {
                                // Beginning and ending on same year
                                lastMonth = month;
                            } else {
                                // This is not the last year
                                lastMonth = 11;
                            }
                        } else {
                            firstMonth = 0;
                            if (y == year) {
                                lastMonth = month;
                            } else {
                                lastMonth = 11;
                            }
                        }
                        for (m = firstMonth; m <= lastMonth; m++) {
                            time.month = m;
                            long dayStartMillis = time.normalize(false);
                            AgendaItem item = new AgendaItem(AgendaItem.TYPE_MONTH_HEADER,
                                    Time.getJulianDay(dayStartMillis, time.gmtoff), m, -1L, dayStartMillis,
                                    dayStartMillis, -1L, false, true, false, false, 0, true);
                            // Headers go in front of the current row, and listIndex then moves
                            // past them so the current row is not checked again.
                            mItems.add(listIndex + insertionCount, item);
                            insertionCount += 1;
                        }
                    }
                    listIndex += insertionCount;
                }
            }
            prevYear = year;
            prevMonth = month;
            listIndex++;
        }
        // The first row's own month gets its header here, because the walk above never adds one
        // before the first row.
        addMonthHeadersBetween(firstDayToDisplay, mItems.get(0).mJulianDay, time, true);
        addMonthHeadersBetween(lastDayToDisplay, mItems.get(mItems.size() - 1).mJulianDay,
                time, false);
    }


    private void addMonthHeadersBetween(int firstJulianDay, int lastJulianDay,
            Time time, boolean atStart) {

        // The month being counted from comes from the first argument at the start and from the
        // second at the end. The loop below begins one month after it, so that month gets no
        // header.
        time.setJulianDay(atStart ? firstJulianDay : lastJulianDay);
        int firstmonth = time.month;
        int firstyear = time.year;

        time.setJulianDay(atStart ? lastJulianDay : firstJulianDay);
        int lastmonth = time.month;
        int lastyear = time.year;
        
        if (firstJulianDay == lastJulianDay || (lastyear == firstyear && firstmonth == lastmonth)) {
            return;
        }
        int insertionCount = 0;
        // Resets the time to midnight on day 1, so each normalize below returns the start of a
        // month.
        time.set(0, 0, 0, 1, 0, 0);

        for (int y = firstyear; y <= lastyear; y++) {
            time.year = y;
            int m;
            int firstMonth;
            int lastMonth;
            if (y == firstyear) {
                firstMonth = firstmonth + 1;
                // 如果开始和结束在同一年
                lastMonth = y == lastyear ? lastmonth : 11;
            } else {
                firstMonth = 0;
                lastMonth = y == lastyear ? lastmonth : 11;
            }

            for (m = firstMonth; m <= lastMonth; m++) {
                time.month = m;
                long dayStartMillis = time.normalize(false);

                AgendaItem item = new AgendaItem(AgendaItem.TYPE_MONTH_HEADER,
                        Time.getJulianDay(dayStartMillis, time.gmtoff), m, -1L, dayStartMillis, dayStartMillis, -1L,
                        false, true, false, false, 0, true);
                // At the start, headers go in at 0, 1, 2 and so on, keeping them in order ahead of
                // the existing rows; at the end they are appended.
                mItems.add(atStart? insertionCount : mItems.size(), item);
                insertionCount += 1;
            }
    }
    }

    /**
     * 任务：列表项数据
     */
    protected static class AgendaItem extends AgendaData.Attendees {
        /**
         * The Julian day this row is drawn under; for continuation rows it is the day being shown,
         * not the event's first day.
         */
        final int mJulianDay;
        final long mStartMillis;
        final long mEndMillis;
        final long mId;
        /** the offset of this event in CursorAdapter */
        final int mPosition;
        final long mEventId;
        /**
         * Tells findPosition to measure from this row's day midnight and not from mStartMillis.
         */
        final boolean mUseJulianDay;
        boolean mSelected;
        boolean mShowDate;
        boolean mAllDay;
        int mFlags;
        int mDayIndex;
        int mDayCount;
        boolean mAlert;
        boolean mRepeating;
        boolean mFinished;
        String mTitle;
        int mSortOrder = -1;
        final int mType;


        /**
         * These values double as the adapter's view types, so they must stay within 0 to 3.
         */
        static final int TYPE_TITLE = 3;
        static final int TYPE_MONTH_HEADER = 2;
        static final int TYPE_DAY = 1;
        static final int TYPE_NONE = 0;

        
        @Deprecated
        AgendaItem(int type, int julianDay, int position, long id, long startMillis, long endMillis, long eventId,
                   boolean useJulianDay) {
            mType = type;
            mJulianDay = julianDay;
            mPosition = position;
            mId = id;
            mStartMillis = startMillis;
            mEndMillis = endMillis;
            mSelected = false;
            mEventId = eventId;
            mUseJulianDay = useJulianDay;
            // Also fills the inherited Attendees fields: a row counts as local when its id is zero
            // or more.
            this.eventId = id;
            isLocal = id >= 0;
        }

        AgendaItem(int type, int julianDay, int position, long id, long startMillis, long endMillis, long eventId,
                   boolean useJulianDay, boolean allDay, boolean repeating, boolean finished, int flags, boolean alert) {
            this(type, julianDay, position, id, startMillis, endMillis, eventId, useJulianDay);
            mAllDay = allDay;
            mRepeating = repeating;
            mFinished = finished;
            mFlags = flags;
            mAlert = alert;
        }
        
        //标题类事件初始化
        AgendaItem(int type, int julianDay, int position, long id, long startMillis, long endMillis, long eventId,
                String title) {
            // Title rows are fixed as all-day, not finished and with alert set, with useJulianDay
            // false.
            this(type, julianDay, position, id, startMillis, endMillis, eventId, false, true, false, true, 0, true);
            mTitle=title;
        }
    }
}
