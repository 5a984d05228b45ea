/*
 * Shows the message list for one notification type. A CursorLoader reads the messages view newest
 * first. updateList switches between an empty-state view and a RecyclerView, starts one user sync
 * for the distinct user ids found in column 3, and hands the cursor to MessageAdapter. The adapter
 * binds each row from fixed column positions of the current cursor row: it builds a colored
 * sentence from the row's action type and wires row, accept and reject clicks that open an event,
 * a shared calendar or a web page, or start an invitation reply. The notification type is read
 * once from the fragment arguments and picks the loader id, the empty-state title and the row
 * binder, so it has to stay fixed for the lifetime of the view.
 */
package com.velberia.calendar.widget.calendar;

import android.accounts.Account;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.CalendarModel;
import com.android.calendar.EventInfoActivity;
import com.android.multicalendar.PreviewCalendarActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.google.common.base.Joiner;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.BaseFragment;
import com.velberia.calendar.R;
import com.velberia.calendar.WebViewActivity;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.crypto.CalendarConfig;
import com.velberia.calendar.filemanager.FileManageImageLoader;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.CalendarProviderContract;
import com.velberia.util.AppUtils;
import com.velberia.util.CalendarDateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fragment to display text messages.
 */
public class MessageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Set once from the "extra_notification_type" argument in onCreateView. Every type check in
	 * the fragment and the adapter reads this field, so the loader id chosen when the loader
	 * restarts matches the one destroyed later.
	 */
	private int notificationType = CalendarConfig.TYPE_DEFAULT;

	private RecyclerView messageList;
	private LinearLayoutManager layoutManager;
	private MessageAdapter adapter;
	private View emptyView;
	private TextView titleView;
	private TextView subTitleView;
	private ImageView emptyImage;
	/**
	 * Shared by the divider decoration; its color is set again from dividerColor before each strip
	 * is drawn.
	 */
	private Paint dividerPaint;
	private int dividerColor;
	/**
	 * Pixel height reserved below every row by getItemOffsets and filled by onDraw.
	 */
	private int dividerHeight;
	/**
	 * Extra left offset for every divider except the one under the last attached child.
	 */
	private int dividerIndent;

	/**
	 * Starts as an empty User, so buildMessageText has an object to read a name from before
	 * loadCurrentUser runs or if that lookup throws.
	 */
	private User currentUser = new User();

	/**
	 * Inflates the layout, sets the empty-state text for the current type, attaches the list,
	 * adapter and divider decoration, then starts the loader. The list starts hidden, and
	 * updateList chooses between it and the empty view once data arrives.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (null != bundle) {
			// A bundle without this key makes getInt return 0, which then replaces the
			// TYPE_DEFAULT initial value.
			notificationType = bundle.getInt("extra_notification_type");
		}

		// Runs before the adapter is built so the user name is ready for rows whose sentence
		// starts with the current user.
		loadCurrentUser();

		adapter = new MessageAdapter(getActivity());
		View view = inflater.inflate(R.layout.fragment_message, container, false);
		emptyView = view.findViewById(R.id.empty_view);
		emptyImage = (ImageView) view.findViewById(R.id.image);
		titleView = (TextView) view.findViewById(R.id.title);
		subTitleView = (TextView) view.findViewById(R.id.sub_title);
		
		// The empty state uses only the image and the title; the subtitle stays hidden for both
		// types.
		subTitleView.setVisibility(View.GONE);
		
		emptyImage.setImageResource(R.drawable.no_message);
		if (notificationType == CalendarConfig.TYPE_DEFAULT) {
			titleView.setText(R.string.no_notification);
		} else {
			titleView.setText(R.string.no_update);
		}
		
		messageList = (RecyclerView) view.findViewById(R.id.message_list);
		// Tells the RecyclerView that its own size does not depend on the adapter contents, so
		// adapter updates need not re-measure it.
		messageList.setHasFixedSize(true);
		messageList.setVisibility(View.GONE);

		dividerPaint = new Paint();
		dividerColor = getResources().getColor(R.color.split_line_color);
		dividerHeight = getResources().getDimensionPixelSize(R.dimen.separator_line_height);
		layoutManager = new LinearLayoutManager(getActivity());
		messageList.setLayoutManager(layoutManager);
		messageList.setAdapter(adapter);

		// Divider decoration: every row gets a bottom gap of dividerHeight, and onDraw paints that
		// gap, so the dividers line up with the bottom edges of the children.
		messageList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the bottom is set, so the first row has no line above it, and the strip
                // drawn in onDraw always sits in space reserved here.
                outRect.bottom = dividerHeight;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Dividers run from the list's left padding to its full width; the right padding
                // is not subtracted.
                int left = parent.getPaddingLeft();
                int right = parent.getWidth();
                // The child count covers only the attached children, so "last" below means the
                // last child on screen, not the last adapter item.
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                	View child = parent.getChildAt(i);
                	// The strip starts at the child's bottom edge, which is where the
                	// getItemOffsets gap begins. Example: a child ending at y=300 with
                	// dividerHeight 2 gets a rect from 300 to 302.
                	int top = child.getBottom();
                	dividerPaint.setColor(dividerColor);
                	int bottom = top + dividerHeight;
                	int dividerLeft;
                	
                	if (i == (childCount - 1)) {
                		// If a child item is the last one, draw a left aligned divider.
                		c.drawRect(left, top, right, bottom, dividerPaint);
                		dividerLeft = left;
                	} else {
                		// If not, draw an indented divider.
                		dividerLeft = left + dividerIndent;
                	}
                    
                    // With dividerIndent 16 and left padding 0, inner dividers start at x=16 while
                    // the last one starts at x=0.
                    c.drawRect(dividerLeft, top, right, bottom, dividerPaint);
                }
            }
        });

		// Restarting instead of initializing drops any loader kept from an earlier view of this
		// fragment, so each new view runs a fresh query.
		restartLoaderForType();

		return view;
	}

	/**
	 * Looks up the account for BasicContent.ACCOUNT_TYPE, parses its name as a numeric server id
	 * and restores that User. Any failure on the way, such as a missing account or a non-numeric
	 * name, is caught and printed, and currentUser keeps its previous value.
	 */
	private void loadCurrentUser() {
		Account account = null;
		try {
			account = GenericAccountService.getAccount(getActivity(), BasicContent.ACCOUNT_TYPE);
			long userId = Long.parseLong(account.name);
			currentUser = User.restoreContentWithServerId(getActivity(), userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// The loader is destroyed before super, so it stops delivering cursors to a list whose
		// views are being torn down.
		destroyLoaderForType();
		super.onDestroyView();

	}

	/**
	 * Loader ids are chosen by type. destroyLoaderForType uses the same mapping, and the two have
	 * to agree for the running loader to be destroyed.
	 */
	private void restartLoaderForType() {
		if (notificationType == CalendarConfig.TYPE_DEFAULT) {
			getLoaderManager().restartLoader(2114, null, this);
		} else {
			getLoaderManager().restartLoader(2113, null, this);
		}
	}

	private void destroyLoaderForType() {
		if (notificationType == CalendarConfig.TYPE_DEFAULT) {
			getLoaderManager().destroyLoader(2114);
		} else {
			getLoaderManager().destroyLoader(2113);
		}
	}

	/**
	 * Only calls the base class; all setup happens in onCreateView.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * For the default type, queries MessagesView with projection4, newest first by create_time.
	 * updateList and bindNotificationItem read that projection by column position.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (notificationType == CalendarConfig.TYPE_DEFAULT) {
			return new CursorLoader(getActivity(), CalendarProviderContract.MessagesView.viewUri,
					CalendarProviderContract.MessagesView.projection4, null, null,
					 "create_time DESC");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The class implements the raw LoaderCallbacks interface, so the loader and data arrive
		// untyped and are cast back to the Cursor types the loader created.
		updateList((Loader<Cursor>) loader, (Cursor) data);
	}

	/**
	 * For an empty result, shows the empty view. Otherwise it shows the list, collects the
	 * distinct positive user ids in column 3, starts one user sync for all of them and gives the
	 * cursor to the adapter.
	 */
	public void updateList(Loader<Cursor> loader, Cursor result) {
		if (result.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			messageList.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			messageList.setVisibility(View.VISIBLE);

			if (result != null) {
				Set<Long> userIds = new HashSet<Long>();
				// This walk leaves the cursor past its last row. bindItem moves to each position
				// explicitly before reading, so the list still binds from the right rows.
				while (result.moveToNext()) {
					long userId = result.getLong(3);
					// Ids of 0 or below are skipped, so rows without a user id add nothing, and
					// the set drops ids repeated across rows.
					if (userId > 0) {
						userIds.add(userId);
					}
				}

				if (userIds.size() > 0) {
					// Ids are joined with commas in the set's iteration order. Example: {12, 40}
					// gives "12,40" or "40,12". The set holds values boxed from getLong, so
					// skipNulls finds nothing to drop.
					SyncService.startUserSync(getActivity(), Joiner.on(",").skipNulls().join(userIds));
				}
			}

			// The adapter only keeps a reference; the cursor stays owned by the loader that
			// delivered it.
			adapter.swapCursor(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getActivity is still non-null here, because onDestroy comes before the fragment is
		// detached.
		SyncService.clearNotificationState(getActivity());
	}

	/**
	 * @param loader The active Loader that is being informed that it has been
	 *            abandoned. This is provided for informative purposes only and
	 *            the Loader must not retain a reference to it.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Adapter over the loader's cursor. On each bind it positions the cursor and reads that row's
	 * columns directly, so it keeps no copy of the data.
	 */
	class MessageAdapter extends RecyclerView.Adapter {

		/**
		 * Built on first use by getAvatarOptions and then shared by every row.
		 */
		private DisplayImageOptions avatarOptions;
		private Context context;
		private Cursor cursor;

		public MessageAdapter(Context ctx) {
			context = ctx;
			// Runs once per adapter, before any bind calls ImageLoader.getInstance() to show an
			// avatar.
			FileManageImageLoader.ensureImageLoader(context);
		}

		/**
		 * Replaces the cursor reference and rebinds every row; the previous cursor is not closed
		 * here.
		 */
		public void swapCursor(Cursor newCursor)
		{
		    cursor = newCursor;
		    notifyDataSetChanged();
		}

		@Override
		public int getItemCount()
		{
		    // Returns zero before the first load, so the list shows nothing until swapCursor runs.
		    return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// Every holder comes from onCreateViewHolder as a MessageViewHolder, which is why this
			// cast holds.
			bindItem((MessageViewHolder) viewHolder, position);
		}

	    public MessageViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	    {
	            // The row is inflated without being attached, because the RecyclerView attaches it
	            // itself.
	            View v = LayoutInflater.from(parent.getContext()).inflate(
	                    R.layout.layout_message_item, parent, false);
	            return new MessageViewHolder(v);
	    }

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

	    /**
	     * Moves the cursor to the row first, because bindNotificationItem reads columns from the
	     * cursor's current position. If the move fails, nothing is bound and the holder keeps what
	     * it showed before.
	     */
	    public void bindItem(MessageViewHolder viewHolder, final int position)
	    {
	            if (cursor.moveToPosition(position)) {
	                    if (notificationType == CalendarConfig.TYPE_DEFAULT) {
	                        bindNotificationItem(viewHolder);
	                    } else if (notificationType == CalendarConfig.TYPE_ALTERNATE) {
	                        bindUpdateItem(viewHolder);
	                    }
	            }
	    }

	    private void bindUpdateItem(MessageViewHolder viewHolder) {
	    }

	    /**
	     * Builds the options lazily. Avatars are cached in memory and on disk and drawn with a
	     * 6-pixel corner radius.
	     */
	    public DisplayImageOptions getAvatarOptions() {
	            if (null == avatarOptions) {
	                avatarOptions = new DisplayImageOptions.Builder()
	                .cacheInMemory(true)
	                .displayer(new RoundedBitmapDisplayer(6))
	                .cacheOnDisk(true)
	                .build();
	            }

	            return avatarOptions;
	    }

	    /**
	     * Binds one notification row from the cursor's current position. It reads the columns,
	     * sets the click handlers, enables or disables the row by action type, fills in the name,
	     * text and avatar, and sets the right-hand status area. Every view is set on each bind
	     * because holders are reused for other rows.
	     */
	    private void bindNotificationItem(MessageViewHolder viewHolder) {
	        // The cursor column indexes here follow the order of
	        // CalendarProviderContract.MessagesView.projection4. Changing that projection means
	        // updating every index here and in updateList.
	        final String messageType = cursor.getString(19);
	        // Values are copied into final locals, so the listeners below act on this row's data
	        // even after the shared cursor has moved to other rows.
	        final String promotionUrl = cursor.getString(14);
	        final String uid = cursor.getString(5);
		    final String syncId = cursor.getString(15);
	        final String messageId = cursor.getString(1);
	        final int actionType = cursor.getInt(9);
	        final String calendarSyncId = cursor.getString(17);
	        final String calendarName = cursor.getString(6);
	        final String eventTitle = cursor.getString(8);
	        String senderName = cursor.getString(4);
	        final String avatarUrl = cursor.getString(22);


	        final String subject = cursor.getString(18);

	        // Accept acts only on action type 6, the only type for which updateStatusView shows
	        // the option area that holds these buttons. It sends code 7 with the message id.
	        viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network check comes first, so a tap while offline only shows a toast and
                    // starts nothing.
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        AppUtils.showToast(getActivity(), R.string.network_unavailable);
                    } else {
                        if (actionType == 6) {
                            SyncService.startAcceptInvitation(getActivity(), 
                                            7, 
                                            messageId);
                        }
                    }
                }
	        });

	        // Reject mirrors accept but sends code 9. The codes 7 and 9 are also the action types
	        // that updateStatusView labels with fixed status text.
	        viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        AppUtils.showToast(getActivity(), R.string.network_unavailable);
                    } else {
                        if (actionType == 6) {
                            SyncService.startAcceptInvitation(getActivity(),
                                            9,
                                            messageId);
                        }
                    }
                }
	        });

	        // Rows of these nine types are disabled and get a plain white background; all other
	        // rows get the pressed-state selector. Both branches are needed because a reused view
	        // may come from a row of the other kind.
	        if (actionType == 18 ||
	                        actionType == 9 ||
	                        actionType == 1 ||
	                        actionType == 16 ||
	                        actionType == 14 ||
	                        actionType == 11 ||
	                        actionType == 12 ||
	                        actionType == 13 ||
	                        actionType == 19) {
	                disableView(viewHolder.itemView);
	        } else {
	                enableView(viewHolder.itemView);
	        }

	        // Row click. A promotion opens its URL in WebViewActivity. Any other row is logged to
	        // analytics and then, by action type, opens the event detail, opens a shared calendar
	        // preview, or does nothing further.
	        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("promotion".equals(messageType)) {
						// A promotion without a URL ignores the tap.
						if (!TextUtils.isEmpty(promotionUrl)) {
							Intent intent = new Intent(getActivity(),
									WebViewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// setPackage limits the intent to this app's package. The URL travels
							// in EXTRA_ORIGINATING_URI, and the "from" extra is 2.
							intent.setPackage(getActivity().getPackageName());
							intent.putExtra("from", 2);
	                        intent.putExtra(Intent.EXTRA_ORIGINATING_URI, promotionUrl);
	                        getActivity().startActivity(intent);
						}
					} else {
						AnalyticsSender.sendEvent(getActivity(), "EVENT-MESSAGE_CENTER-00");
	                    // These six types open the event and type 10 opens a calendar; any other
	                    // type sends only the analytics event.
	                    if (actionType == 5 ||
	                                    actionType == 2 ||
	                                    actionType == 7 ||
	                                    actionType == 0 ||
	                                    actionType == 15 ||
	                                    actionType == 17) {
	                            // Type 7 rows also reach this call, and openEventDetail skips its
	                            // event_deleted toast for that type.
	                            openEventDetail(uid, syncId, actionType);
	                    } else if (actionType == 10) {
	                            // The calendar is looked up by the row's calendar sync id. A null
	                            // result means no local calendar matches, and that is reported
	                            // with the calendar_deleted toast.
	                            CalendarModel calendarModel = CalendarModel.queryBySyncId(
	                                            getActivity(), calendarSyncId);
	                            if (calendarModel != null) {
	                                Intent intent = new Intent(getActivity(),
	                                                PreviewCalendarActivity.class);
	                                Bundle data = new Bundle();
	                                // The whole CalendarModel is passed as a Serializable extra
	                                // under "key_calendar".
	                                data.putSerializable("key_calendar",
	                                                calendarModel);
	                                intent.putExtras(data);
	                                startActivity(intent);
	                            } else {
	                                AppUtils.showToast(context,
	                                                R.string.calendar_deleted);
	                            }
	                    }
					}
				}
			});

	            // The styled sentence is built for every row, promotion or not. The arguments map
	            // as extra = subject, title = calendarName and extra2 = eventTitle.
	            Spannable styleText = buildMessageText(actionType, subject,
	                            calendarName, eventTitle, senderName, uid);

				// Promotion rows use columns 20 and 21 as title and body instead of the sender and
				// the generated sentence.
				if ("promotion".equals(messageType)) {
	                String title = cursor.getString(20);
	                String description = cursor.getString(21);
	                viewHolder.userName.setText(title);
	                viewHolder.content.setText(description);
				} else {
					viewHolder.userName.setText(senderName);
	                viewHolder.content.setText(styleText);
				}
				
				// An empty URL sets the default avatar explicitly, so a reused holder does not
				// keep the previous row's image.
				if (!TextUtils.isEmpty(avatarUrl)) {
			            ImageLoader.getInstance().displayImage(
			            		avatarUrl,
			            		viewHolder.avatar, 
			            		getAvatarOptions());
				} else {
					viewHolder.avatar.setImageDrawable(
							getActivity().getResources().getDrawable(R.drawable.default_avatar));
				}

	        updateStatusView(viewHolder, actionType);
	    }


	    /**
	     * Finds the local event for a message and opens EventInfoActivity on it. The sync id is
	     * the preferred key; only when it is null or empty does the lookup match uid against the
	     * uid2445 column instead. Only the first row of the result is used.
	     */
	    private void openEventDetail(String uid, String syncId, int actionType) {
	        String locator;
	        String localKey;
	        if (!TextUtils.isEmpty(syncId)) {
	            localKey = "_sync_id";
	            locator = syncId;
	        }else {
	            localKey = "uid2445";
	            locator = uid;
	        }
	            // The selection uses a bound argument, so the locator goes in as a parameter and
	            // is not spliced into the selection text.
	            Cursor cursor = context.getContentResolver().query(
	                            CalendarContract2.CalendarColumns2.contentUri, 
	                            new String[] { "_id", 
	                                            "allDay", 
	                                            "dtstart", 
	                                            "dtend", 
	                                            "title", 
	                                            "eventColor" }, 
	                            localKey + "=?", 
	                            new String[] { String.valueOf(locator) }, null);
	            if (cursor != null) {
	            try {
	                    // An empty result means no local event matches; the else branch below
	                    // handles that case.
	                    if (cursor.getCount() > 0) {
	                            if (cursor.moveToFirst()) {
	                                    // Columns are found by name, so their order in the
	                                    // projection above does not matter here.
	                                    long eventID = cursor.getLong(cursor
	                                                    .getColumnIndex("_id"));
	                                    long beginTime = cursor.getLong(cursor
	                                                    .getColumnIndex("dtstart"));
	                                    long endTime = cursor.getLong(cursor
	                                                    .getColumnIndex("dtend"));
	                                    String title = cursor.getString(cursor
	                                                    .getColumnIndex("title"));
		                                int eventColor = cursor.getInt(cursor
		                                        .getColumnIndex("eventColor"));
	                                    boolean isAllDay = cursor.getInt(cursor
	                                                    .getColumnIndex("allDay")) != 0;
	                                    // All-day start and end times are converted with
	                                    // CalendarDateUtil.getUtcOffsetDiff, using the device's
	                                    // default time zone id, before they are passed to the
	                                    // detail screen.
	                                    if (isAllDay) {
	                                            beginTime = CalendarDateUtil.getUtcOffsetDiff(
	                                                            (Calendar) null, beginTime, TimeZone
	                                                                            .getDefault().getID());
	                                            endTime = CalendarDateUtil.getUtcOffsetDiff(
	                                                            (Calendar) null, endTime, TimeZone
	                                                                            .getDefault().getID());
	                                    }

	                                    // The data URI is the events content URI with the event id
	                                    // appended, and the explicit class sends it straight to
	                                    // EventInfoActivity.
	                                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                                    Uri uri = ContentUris.withAppendedId(
	                                                    CalendarContract2.CalendarColumns2.contentUri, 
	                                                    eventID);
	                                    intent.setData(uri);
	                                    intent.setClass(getActivity(),
	                                                    EventInfoActivity.class);
	                                    // SINGLE_TOP and REORDER_TO_FRONT reuse an existing
	                                    // EventInfoActivity instance instead of stacking another
	                                    // one.
	                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
	                                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                                    intent.putExtra("beginTime", beginTime);
	                                    intent.putExtra("endTime", endTime);
	                                    intent.putExtra("eventColor", eventColor);
	                                    intent.putExtra("title",
	                                                    title);
	                                    startActivity(intent);

	                            }
	                    } else {
	                    	// For type 7 a missing event is ignored without a toast; every other
	                    	// type shows event_deleted.
	                    	if (actionType != 7) {
		                            AppUtils.showToast(context,
		                                            R.string.event_deleted);
	                    	}
	                    }
	            } finally {
	                    // Closed in finally so the cursor is released even if reading a column
	                    // throws.
	                    cursor.close();
	            }
	            }
	    }

	    /**
	     * Sets the right-hand area of a row. Type 6 shows the accept and reject options, types 7
	     * and 9 show fixed status text instead, and every other type hides the area. Each branch
	     * sets the views it relies on because holders are reused.
	     */
	    private void updateStatusView(MessageViewHolder viewHolder,
	            int actionType) {
	            if (actionType == 6) {
	                    viewHolder.rightArea.setVisibility(View.VISIBLE);
	                    viewHolder.optionArea.setVisibility(View.VISIBLE);
	                    // INVISIBLE rather than GONE keeps the status view's space in the layout
	                    // while the options are shown.
	                    viewHolder.statusView.setVisibility(View.INVISIBLE);
	            } else if (actionType == 7) {
	                    viewHolder.rightArea.setVisibility(View.VISIBLE);
	                    viewHolder.optionArea.setVisibility(View.INVISIBLE);
	                    viewHolder.statusView.setVisibility(View.VISIBLE);
	                    viewHolder.statusView.setText("已加入");
	            } else if (actionType == 9) {
	                    viewHolder.rightArea.setVisibility(View.VISIBLE);
	                    viewHolder.optionArea.setVisibility(View.INVISIBLE);
	                    viewHolder.statusView.setVisibility(View.VISIBLE);
	                    viewHolder.statusView.setText("已拒绝");
	            } else {
	                    // GONE takes the whole right-hand area out of layout for rows that have no
	                    // options or status.
	                    viewHolder.rightArea.setVisibility(View.GONE);
	            }
	    }

	    /**
	     * Maps each action type from 0 to 19 to one string resource label; any other type returns
	     * null. buildMessageText calls it once per bind.
	     */
	    private String getActionText(int actionType) {
	            String text = null;
	            switch (actionType) {
	            case 0:
	                    text = getActivity().getResources().getString(R.string.create_sub_event_in_event);
	                    break;
	            case 1:
	                    text = getActivity().getResources().getString(R.string.delete);
	                    break;
	            case 2:
	                    text = getActivity().getResources().getString(R.string.edit);
	                    break;
	            case 3:
	                    text = getActivity().getResources().getString(R.string.completed);
	                    break;
	            case 4:
	                    text = getActivity().getResources().getString(R.string.cancel_complete);
	                    break;
	            case 5:
	                    text = getActivity().getResources().getString(R.string.joined_event);
	                    break;
	            case 6:
	                    text = getActivity().getResources().getString(R.string.invite_you_to_event);
	                    break;
	            case 7:
	                    text = getActivity().getResources().getString(R.string.accept_the_invitation);
	                    break;
	            case 8:
	                    text = getActivity().getResources().getString(R.string.assign);
	                    break;	            
	            case 9:
	                    text = getActivity().getResources().getString(R.string.reject);
	                    break;
	            case 10:
	                    text = getActivity().getResources().getString(R.string.shared_the_calendar);
	                    break;
	            case 11:
	                    text = getActivity().getResources().getString(R.string.leave_event);
	                    break;
	            case 12:
	                    text = getActivity().getResources().getString(R.string.had_been_kicked_out_event);
	                    break;
	            case 13:
	                    text = getActivity().getResources().getString(R.string.had_been_kicked_out_calendar);
	                    break;
	            case 14:
	                    text = getActivity().getResources().getString(R.string.leaved_the_calendar);
	                    break;
	            case 15:
	            	text = getActivity().getResources().getString(R.string.add_event_in_calendar);
	            	break;
	            case 16:
	            	text = getActivity().getResources().getString(R.string.delete_event_in_calendar);
	            	break;
	            case 17:
	            	text = getActivity().getResources().getString(R.string.modify_event_in_calendar);
	                break;
	            case 18:
	            	text = getActivity().getResources().getString(R.string.reject_join_event);
	            	break;
	            case 19:
	            	text = getActivity().getResources().getString(R.string.deleted_share_calendar);
	                break;

	            default:
	                    break;
	            }

	            return text;
	    }

	    /**
	     * Builds the row sentence and colors parts of it. Each case appends pieces and records
	     * character offsets in positions. The final loop reads the offsets in pairs as start and
	     * end, so every case adds an even number, and only the text between paired offsets is
	     * colored. Example, type 5 with sender "AB", a 4-character label and title "XYZ":
	     * positions are [0, 2, 6, 9], so "AB" (0 to 2) and "XYZ" (6 to 9) are colored while the
	     * label is not.
	     */
	    private Spannable buildMessageText(int type, String extra, String title,
	            String extra2, String senderName, String uid) {
	        // Capacity 4 is only a starting size; cases that add six offsets grow the list.
	        List<Integer> positions = new ArrayList<Integer>(4);

	            StringBuilder message = new StringBuilder();

	            String actionText = getActionText(type);

	            switch (type) {
	            case 1:
	            case 2:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    // Without a sub-event title (extra2), the sentence names only title, with
	                    // four offsets. With one, it names both and colors both, with six offsets.
	                    if (TextUtils.isEmpty(extra2)) {
	                    	message.append(actionText);
	                    	message.append("了日程");
	                    	positions.add(message.length());
		                    message.append(title);
		                    positions.add(message.length());
	                    } else {
		                    message.append("在");
		                    positions.add(message.length());
		                    message.append(title);
		                    positions.add(message.length());
		                    message.append("日程下");
	                    	message.append(actionText);
	                    	message.append("了子日程");
	                    	positions.add(message.length());
		                    message.append(extra2);
		                    positions.add(message.length());
	                    }
	                    break;
	            // The six offsets color the sender, the title and extra2; the label between the
	            // title and extra2 stays plain.
	            case 0:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append("在");
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    message.append(actionText);
	                    positions.add(message.length());
	                    message.append(extra2);
	                    positions.add(message.length());
	                    break;
	            // Types 5 and 18, and types 11 and 6 below, build the same shape: sender and title
	            // colored, with the label between them left plain.
	            case 5:
	            case 18:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append(actionText);
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    break;
	            case 11:
	            case 6:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append(actionText);
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    break;
	            // Types 9 and 7 use fixed literal text in place of the getActionText label, which
	            // is fetched but not appended.
	            case 9:
	            case 7:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append("邀请你加入日程");
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    break;
	            // Here extra (the subject) sits between the sender and the title, and all three
	            // are colored.
	            case 16:
	            case 15:
	            case 17:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append("在");
	                    positions.add(message.length());
	                    message.append(extra);
	                    positions.add(message.length());
	                    message.append("下");
	                    message.append(actionText);
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    break;
	            // Type 12 starts with the current user's name instead of the sender.
	            case 12:
	                    positions.add(message.length());
	                    message.append(currentUser.getUserName());
	                    positions.add(message.length());
	                    message.append(actionText);
	                    positions.add(message.length());
	                    message.append(title);
	                    positions.add(message.length());
	                    break;
	            // The label gets a fixed literal prefix, and only the sender and extra are
	            // colored.
	            case 10:
	                    positions.add(message.length());
	                    message.append(senderName);
	                    positions.add(message.length());
	                    message.append("向你" + actionText);
	                    positions.add(message.length());
	                    message.append(extra);
	                    positions.add(message.length());
	                    break;
	            case 13:
	        		// With no current user, the name and its two offsets are skipped, leaving two
	        		// offsets that color only extra. With a user, four offsets color the name and
	        		// extra.
	        		if (currentUser != null) {
		            	positions.add(message.length());
			            message.append(currentUser.getUserName());
	        			positions.add(message.length());
	        		}
	                message.append(actionText);
	                positions.add(message.length());
	                message.append(extra);
	                positions.add(message.length());
	                break;
	            case 14:
	            case 19:
	            	positions.add(message.length());
	            	message.append(senderName);
	            	positions.add(message.length());
	            	message.append(actionText);
	            	positions.add(message.length());
	            	message.append(extra);
	            	positions.add(message.length());
	            	break;	
	            // Types 3, 4 and 8 have labels in getActionText but land here, so the log shows
	            // their label; for types outside 0 to 19 it shows null. No offsets are added and
	            // the text stays empty.
	            default:
	                LogUtils.warn(MessageFragment.class.getSimpleName(), "unknown action: " + actionText);
	                    break;
	            }

	            SpannableString ss = new SpannableString(message);
	            for (int i = 0; i < positions.size(); i++) {
	                    // A new span object is created for each pair, because setting the same
	                    // span object again would move it instead of adding a second colored
	                    // range.
	                    @SuppressWarnings("deprecation")
	                    ForegroundColorSpan fgcs = new ForegroundColorSpan(getResources()
	                                    .getColor(R.color.update_action_color));
	                    // ++i moves to the pair's end offset, and the loop's own i++ then steps to
	                    // the next start. EXCLUSIVE_EXCLUSIVE keeps the color from spreading to
	                    // text inserted at either edge.
	                    ss.setSpan(fgcs, positions.get(i), positions.get(++i),
	                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	            }
	            return ss;
	    }

	    /**
	     * Turns the row off and replaces the selector with plain white, so the row shows no
	     * pressed feedback.
	     */
	    private void disableView(View view) {
	            view.setEnabled(false);
	            view.setClickable(false);
	            view.setBackgroundColor(getActivity().getResources().getColor(
	                            R.color.white));
	    }

	    /**
	     * Reverses disableView for a reused row and restores the pressed-state selector.
	     */
	    private void enableView(View view) {
	            view.setEnabled(true);
	            view.setClickable(true);
	            view.setBackgroundResource(R.drawable.message_item_color_selector);
	    }
	}

	/**
	 * Holds a row's subviews, looked up once when the row is inflated, so binds skip findViewById.
	 */
	static class MessageViewHolder extends RecyclerView.ViewHolder {
		private ImageView avatar;
		private TextView userName;
		private TextView content;
		/**
		 * Container for the accept/reject options and the status text; updateStatusView decides
		 * whether it shows.
		 */
		private View rightArea;
		private View optionArea;
		private TextView rejectButton;
		private TextView acceptButton;
		private TextView statusView;

		public MessageViewHolder(View view) {
			super(view);
            avatar = (ImageView) view.findViewById(R.id.user_avatar);
            userName = (TextView) view.findViewById(R.id.user_name);
            content = (TextView) view.findViewById(R.id.content);

            rightArea = view.findViewById(R.id.message_item_right_area);
            optionArea = view.findViewById(R.id.message_item_option_area);
            rejectButton = (TextView) view.findViewById(R.id.reject);
            acceptButton = (TextView) view.findViewById(R.id.accept);
            statusView = (TextView) view.findViewById(R.id.status);
		}
	}

}
