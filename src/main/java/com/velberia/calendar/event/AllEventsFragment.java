/*
 * Shows the events of one event set, or of every set when none is chosen, as a sectioned list, and
 * keeps it current. Loading goes through reloadEvent, which restarts loader 5 with an
 * AllEventsLoaderCallback. That callback fills the shared SectionEventListAdapter and then calls
 * onUpdate here, which switches between the list and the empty view and starts ScrollTodayTask to
 * find today's section, or the nearest day. The jump to that section happens once after each
 * resume or set change. An EventObserver on the events view is registered with this fragment as
 * its listener, and the top bar handles back, members, share and jump-to-today clicks.
 */
package com.velberia.calendar.event;

import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.share.ShareDialog;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.HttpServiceProxy;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AllEventsFragment extends Fragment implements View.OnClickListener,
		EventLoaderInDayCallback.UICallback, AllEventsLoaderCallback.UICallback, EventObserver.IEventObserver {

	private View mRoot;
	private SwipeMenuRecyclerView mListView;
	private View mToToday;
	private View mTopBar;
	private View mEventSetTitleBar;
	private View mTopShadow;
	private EventSetView mEventSetIcon;
	private TextView mTitle;
	private View mMemberBtn;
	private View mShareEventSet;
	private SectionEventListAdapter mEventAdapter;
	private View mEmptyView;
	/**
	 * Adapter position of the first row in today's section, or in the nearest day's section; -1
	 * when none was found, and then neither the scroll listener nor scrollToToday acts on it.
	 */
	private int mTodayPosition;
	/**
	 * Set on resume and whenever a set is chosen, and cleared after the first jump, so later
	 * reloads leave the user's scroll position alone.
	 */
	private boolean mShouldScrollToToday;

	/**
	 * Requested visibilities are kept here so that setters called before the view exists still
	 * take effect when init applies them.
	 */
	private boolean mShowTopBar = true;
	private boolean mShowEventSetTitleBar = true;
	private EventSet mCurrentEventSet;
	/**
	 * Passed as the millis argument to both the loader and the content observer.
	 */
	private static final long ALL_EVENTS_MILLIS = -1;
	private static final String TAG = "AllEventsFragment";
	private LinearLayoutManager mLinearLayoutManager;
	private String mShareURL = null;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_all_events, container, false);

		init();
		// A set whose server id is -2 is handled like no set: the adapter gets mode 0 and the
		// vertical line is hidden.
		boolean isCustomEventSet = (mCurrentEventSet != null && mCurrentEventSet.getEventSetId() != -2L);
		mEventAdapter = new SectionEventListAdapter(getContext(), isCustomEventSet ? 1 : 0);
		// 隐藏右侧竖线
		if (!isCustomEventSet) {
			findViewById(R.id.vertical_line).setVisibility(View.GONE);
		}

		// The adapter exists now, so this call starts the first load and updates the share views.
		// Before onCreateView, setEventSet only records the set, because mEventAdapter is still
		// null.
		setEventSet(mCurrentEventSet);
		initEventListView(mRoot);

		return mRoot;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//start to load content
		registerContentObserver(ALL_EVENTS_MILLIS);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops listening for event changes once the views this fragment updates are gone.
		unregisterContentObserver();
	}

	@Override
	public void onResume() {
		super.onResume();

		EventsMonitor.getInstance(getActivity().getApplicationContext()).start();

		// The stored set is re-read by its local id. If it has been deleted, or its sync flag is
		// 3, the hosting activity is closed instead of showing stale data.
		mShouldScrollToToday = true;
		if (mCurrentEventSet != null && mCurrentEventSet.getId() > 0) {
			mCurrentEventSet = EventSet.restoreContentWithId(getContext(), mCurrentEventSet.getId());
			if (mCurrentEventSet == null || mCurrentEventSet.getSyncFlag() == 3) {
				finish();
			} else if (mTitle != null) {
				updateEventSetTitle();
			}
		}
	}

	public void setShouldShowTopBar(boolean shouldShowTopBar) {
		mShowTopBar = shouldShowTopBar;
		// The bars exist only after init; until then only the flag is stored.
		if (mTopBar != null) {
			int visibility = mShowTopBar ? View.VISIBLE : View.GONE;
			mTopBar.setVisibility(visibility);
			mTopShadow.setVisibility(visibility);
		}
	}

	public void setShouldShowEventSetTitleBar(boolean should) {
		mShowEventSetTitleBar = should;
		if (mEventSetTitleBar != null) {
			int visibility = mShowEventSetTitleBar ? View.VISIBLE : View.GONE;
			mEventSetTitleBar.setVisibility(visibility);
		}
	}

	public String getTitle() {
		return (mCurrentEventSet != null) ? mCurrentEventSet.getTitle() : getString(R.string.all_events);
	}

	public void setEventSet(EventSet eventSet) {
		mCurrentEventSet = eventSet;
		if (mTitle != null) {
			updateEventSetTitle();
		}

		if (mEventAdapter != null) {
			// A newly chosen set opens at today; reloads on content changes keep the position.
			mShouldScrollToToday = true;
			//start to load content
			if (mCurrentEventSet != null) {
				reloadEvent(ALL_EVENTS_MILLIS, mCurrentEventSet.getId());
			} else {
				reloadEvent(ALL_EVENTS_MILLIS, -2L);
			}

			updateShareView();
		}
	}

	private void updateEventSetTitle() {
		mTitle.setText(getTitle());
		if (mCurrentEventSet != null) {
			mEventSetIcon.setAttributes(mCurrentEventSet.getColor(), 0, mCurrentEventSet.getTitle(), mCurrentEventSet.getIsPublic());
		}
	}

	private void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void reloadEvent(long millis) {
		// -2 is the same filter value used when no set is chosen.
		long eventSetLocalId = -2L;
		if (mCurrentEventSet != null) {
			eventSetLocalId = mCurrentEventSet.mId;
		}

		reloadEvent(ALL_EVENTS_MILLIS, eventSetLocalId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_back:
			finish();
			break;
		case R.id.member_btn:
			if (mCurrentEventSet != null) {
				CommonUtil.showEventSetMemberActivity(getContext(), mCurrentEventSet);
				AnalyzeUtil.onEvent(getContext(), "EVENT-VIEW_EVENT_SET_DETAIL-03");
			}
			break;
		case R.id.btn_share:
			//To share calendar user
			performShare(v);
			break;
		case R.id.to_today:
			scrollToToday();
			break;
		default:
			break;
		}
	}

	@Override
	public void onUpdate(int loaderId, ArrayList<EventView> events) {
		// Results that arrive while the fragment is not shown are ignored.
		if (isDetached() || isHidden() || isRemoving()) {
			return;
		}

		LogUtils.d(TAG, "count = " + mEventAdapter.getItemCount(), new Object[0]);
		// onLoadFinished calls setList before this callback, so the adapter's count already
		// reflects the new data, whatever the events argument holds.
		if (mEventAdapter.getItemCount() == 0) {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}

		// computeToday scans every adapter position off the UI thread; the result is applied in
		// onPostExecute.
		new ScrollTodayTask().execute();
	}

	class ScrollTodayTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			computeToday();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			updateShareView();

			if (mShouldScrollToToday) {
				scrollToToday();
				mShouldScrollToToday = false;
			}
		}
	}

	private void init() {
		// mRoot is replaced by the R.id.root view inside the inflated layout, and later
		// findViewById calls search from there.
		mRoot = findViewById(R.id.root);
		mTopBar = findViewById(R.id.calendar_top_bar);
		mEventSetTitleBar = findViewById(R.id.event_set_title_layout);
		mTopShadow = findViewById(R.id.top_bar_shadow);
		findViewById(R.id.nav_back).setOnClickListener(this);
		setShouldShowTopBar(mShowTopBar);
		setShouldShowEventSetTitleBar(mShowEventSetTitleBar);

		mShareEventSet = findViewById(R.id.btn_share);
		mShareEventSet.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.event_set_title);
		mEventSetIcon = (EventSetView) findViewById(R.id.event_set_icon);
		mMemberBtn = findViewById(R.id.member_btn);
		mMemberBtn.setOnClickListener(this);

		mToToday = findViewById(R.id.to_today);
		mToToday.setOnClickListener(this);
		// Stays hidden until the scroll listener finds today's row off screen.
		mToToday.setVisibility(View.GONE);

		mTitle.setText(R.string.all_events);
	}

	private void initEventListView(View root) {

		//set event list
		if (null != root) {
			mListView = (SwipeMenuRecyclerView) root.findViewById(R.id.event_list);
			mListView.setHasFixedSize(true);
			mLinearLayoutManager = new LinearLayoutManager(getContext());
			mListView.setLayoutManager(mLinearLayoutManager);
			mEmptyView = root.findViewById(R.id.empty_view);

			mListView.setAdapter(mEventAdapter);

			mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					LogUtils.w(TAG, "onScrollStateChanged:" + newState);
					// Checked only when scrolling stops. The button shows when today's row lies
					// outside the visible range and hides when it is inside. With mTodayPosition
					// at -1, the button keeps its current state.
					if (RecyclerView.SCROLL_STATE_IDLE == newState && mTodayPosition >= 0) {
						LinearLayoutManager llm = (LinearLayoutManager) mListView.getLayoutManager();
						int firstPosition = llm.findFirstVisibleItemPosition();
						int lastPosition = llm.findLastVisibleItemPosition();
						if (mTodayPosition < firstPosition || mTodayPosition > lastPosition) {
							LogUtils.w(TAG, "scroll to today");
							mToToday.setVisibility(View.VISIBLE);
						} else {
							mToToday.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					LogUtils.w(TAG, "onScrolled: " + dx + ", " + dy);
				}
			});
		}
	}

	private void computeToday() {
		mTodayPosition = -1;
		Map<Long, String> keyToTag = mEventAdapter.getKeyToSectionTag();
		// With zero or one section key, no search is done and the position stays -1.
		if (keyToTag.size() > 1) {
			// Section keys are looked up as midnight timestamps, so today is normalised the same
			// way.
			long today = CalendarDateUtils.toMidnightOfDay(System.currentTimeMillis());
			String tag = keyToTag.get(today);
			if (tag == null) {
				// no section for today: use the nearest future day, else the nearest past day
				long pastClosest = Long.MIN_VALUE;
				long futureClosest = Long.MAX_VALUE;
				for (long key : keyToTag.keySet()) {
					if (key < today) {
						pastClosest = Math.max(pastClosest, key);
					} else {
						futureClosest = Math.min(futureClosest, key);
					}
				}

				if (futureClosest < Long.MAX_VALUE) {
					tag = keyToTag.get(futureClosest);
				} else {
					tag = keyToTag.get(pastClosest);
				}

			}
			if (tag != null) {
				// A linear scan finds the first position whose section is the tagged one; the cost
				// grows with the item count.
				for (int i = 0; i < mEventAdapter.getItemCount(); i++) {
					Section sec = mEventAdapter.getSectionForPosition(i);
					if (sec == mEventAdapter.getSection(tag)) {
						mTodayPosition = i;
						LogUtils.w(TAG, "today position: " + mTodayPosition);
						break;
					}
				}
			}
		}
	}

	private void scrollToToday() {
		if (mTodayPosition >= 0) {
			LinearLayoutManager llm = (LinearLayoutManager) mListView.getLayoutManager();
			// An offset of 0 puts that row at the top of the list.
			llm.scrollToPositionWithOffset(mTodayPosition, 0);
			mToToday.setVisibility(View.GONE);
		}
	}

	private void updateShareView() {
		// Sharing needs a saved set (local id above 0) with at least one row. The member button
		// needs only the saved set.
		if (mCurrentEventSet != null && mCurrentEventSet.mId > 0 && mEventAdapter.getItemCount() > 0) {
			mShareEventSet.setVisibility(View.VISIBLE);
		} else {
			mShareEventSet.setVisibility(View.GONE);
		}
		mMemberBtn.setVisibility(mCurrentEventSet == null || mCurrentEventSet.getId() <= 0 ? View.GONE : View.VISIBLE);
	}

	private View findViewById(int resid) {
		return mRoot.findViewById(resid);
	}

	/**
	 * 	reload the events of the given event set
	 */
	private void reloadEvent(long millis, long eventSetLocalId) {
		if (mEventAdapter != null && !isDetached()) {
			// The fixed loader id 5 means each call replaces the previous load, using a new
			// callback that carries the current set id as a one-element filter and 1 as the day
			// count. forceLoad starts loading at once.
			Loader<ArrayList<EventView>> loader = getActivity().getLoaderManager().restartLoader(
					5, null,
					new AllEventsLoaderCallback(getContext(), mEventAdapter, millis, 1, Sets.newHashSet(eventSetLocalId),
							this));
			loader.forceLoad();
		}
	}

	EventObserver mEventObserver;

	/**
	 * 	register content observer
	 * 	@param millis passed to the event observer
	 */
	private void registerContentObserver(long millis) {
		// Removing any earlier observer first keeps repeated registrations from stacking.
		unregisterContentObserver();
		mEventObserver = new EventObserver(null, millis, this);
		//listen to the content change
		getActivity().getContentResolver().registerContentObserver(EventContract.EventsView.CONTENT_URI, false, mEventObserver);
	}

	private void unregisterContentObserver() {
		if (mEventObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mEventObserver);
		}
	}

	/**
	 * 	share the current event set through a share dialog
	 * 	@param view the share button, disabled while the share URL is requested
	 */
	private void performShare(final View view) {
		// Nothing happens unless CommonUtil.loginCheck passes.
		if (CommonUtil.loginCheck(getContext())) {
			AnalyzeUtil.onEvent(getContext(), "EVENT-VIEW_EVENT_SET_DETAIL-01");

			if (mCurrentEventSet != null) {
				// A server id of 0 or less means the set has not reached the server yet. The user
				// gets a "data is syncing" toast and a sync is started instead of sharing.
				if (mCurrentEventSet.getEventSetId() <= 0) {
					Utility.showToast(getContext(), "数据正在同步,请稍后再进行此操作");

					CommonUtil.commonSync(getContext());
				} else {
					// The button is enabled again when the share-URL request succeeds or fails.
					view.setEnabled(false);
					String title = mCurrentEventSet.getTitle();
					String snip = getString(R.string.wps_calendar_share);
					// create the share dialog
					final ShareDialog dialog = new ShareDialog(getContext(), mCurrentEventSet.getAllowAdd(), mShareURL, snip,
							title, null, null, null);

					// The dialog is shown right away. When no URL is known, one is requested, and
					// it is put into the dialog only if the dialog is still showing when the reply
					// comes.
					if (TextUtils.isEmpty(mShareURL)) {
						// request a share URL
						HttpServiceProxy.getInstance(getContext()).createShare(
								mCurrentEventSet.getEventSetId(),
								mCurrentEventSet.getTitle(),
								new Callback<com.velberia.calendar.model.Result<ShareResult>>() {

									@Override
									public void success(com.velberia.calendar.model.Result<ShareResult> shareResultResult,
											Response response) {
										view.setEnabled(true);
										if (CommonUtil.isResponseValid(shareResultResult)) {
											// A valid response also triggers a sync before the URL
											// is read.
											CommonUtil.commonSync(getContext());
											// get the share URL
											ShareResult shareResult = shareResultResult.getData();
											if (dialog != null && dialog.isShowing()) {
												dialog.setURL(shareResult.getShareUrl());
											}
										}
									}

									@Override
									public void failure(RetrofitError error) {
										view.setEnabled(true);
										Utility.showToast(getContext(), error != null ?
												error.getMessage() : error.toString());
									}
								});
					}

					dialog.getWindow().setGravity(Gravity.BOTTOM);
					dialog.show();
				}
			}
		}
	}
}
