/*
 * Hosts the feedback conversation screen. onCreate builds a FeedbackController from account
 * labels, wires the action bar and adds the conversation fragment to the content container. The
 * home and title views close the screen. The back key is swallowed while showKeyBoard is true, a
 * flag kept current through onStateChanged from KeyboardStateChangedListener.
 */
package com.velberia.calendar.feedback;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.widget.swipe.app.SwipeBackActivity;

public class FeedbackHomeActivity extends SwipeBackActivity implements View.OnClickListener ,
	KeyboardStateChangedListener{
	private static final String CURRENT_TYPE = "current_type";
	private static final int CONVERSATION = 0;
	private FeedbackController mFeedbackController;
	private int mCurrentType = -1;
	private RelativeLayout mActionBarView;
	private TextView mActionBarTitle;
	private View mDeleteAll;

	private FeedbackConversationFragment mConversationFragment;

	/**
	 * Written only by onStateChanged and read by onKeyDown.
	 */
	boolean showKeyBoard = false;

	/**
	 * Needs only a Context, so any screen can open this one; the account travels as the "account"
	 * extra.
	 */
	public static void start(Context launcher, Account selectedAccount) {
		final Intent activity = new Intent(launcher, FeedbackHomeActivity.class);
		activity.putExtra("account", selectedAccount);
		launcher.startActivity(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_home_activity);

		String currentAccount = "Unknown";
		String allAccounts = "Unknown";
		// Both labels stay "Unknown" unless a server ID has been saved, in which case both use the
		// R.string.me text.
		String serverID = CalendarPreference.get(this).getLatestUserServerID();
		if (!TextUtils.isEmpty(serverID)) {
			currentAccount = getString(R.string.me);
			allAccounts = getString(R.string.me);
		}
		mFeedbackController = new FeedbackController(this, currentAccount, allAccounts);
		initActionBar();
		showConversation();
	}

	private void initActionBar() {
		mActionBarView = (RelativeLayout) findViewById(R.id.feedback_actionbar);
		mActionBarTitle = (TextView) findViewById(android.R.id.title);
		mActionBarView.findViewById(android.R.id.home).setOnClickListener(this);
		mActionBarView.findViewById(android.R.id.title).setOnClickListener(this);
		mDeleteAll = (View) mActionBarView.findViewById(R.id.delete_all);
		UiUtilities.setOnClickListenerSafe(mDeleteAll, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves which view is shown: -1 means none yet, 0 the conversation.
		outState.putInt(CURRENT_TYPE, mCurrentType);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.home:
		case android.R.id.title:
			finish();
			break;
		default:
			break;
		}
	}

	public void showConversation() {
		mCurrentType = CONVERSATION;
		if (mActionBarTitle != null) {
			mActionBarTitle.setText(R.string.feedback_suggest);
		}
		if (mDeleteAll != null) {
			mDeleteAll.setVisibility(View.VISIBLE);
		}
		// After recreation the framework re-adds the old fragment to the container, so it is
		// reused here instead of adding a second copy on top.
		if (mConversationFragment == null) {
			Fragment restored = getFragmentManager().findFragmentById(R.id.content_fragment);
			if (restored instanceof FeedbackConversationFragment) {
				mConversationFragment = (FeedbackConversationFragment) restored;
			}
		}
		if (mConversationFragment == null) {
			mConversationFragment = new FeedbackConversationFragment(this);
		}
		// The controller is set on every call, so a restored fragment gets the controller built in
		// this onCreate.
		mConversationFragment.setFeedbackController(mFeedbackController);
		showFragment(mConversationFragment);
	}

	public void showFragment(Fragment fragment) {
		// Adding only when the fragment is not already added makes repeated showConversation calls
		// harmless.
		if (!fragment.isAdded()) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.content_fragment, fragment, "");
			ft.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back press, so the screen stays open while the keyboard
			// is shown.
			if (showKeyBoard) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStateChanged(boolean show) {
		showKeyBoard = show;
	}
}
