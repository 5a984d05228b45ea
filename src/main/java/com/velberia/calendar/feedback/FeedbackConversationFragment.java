/*
 * Shows a feedback conversation as a cursor-backed list with a text box, and sends text, image and
 * log-file messages through the FeedbackController passed to setFeedbackController. A global
 * layout listener measures the soft keyboard height once, and popUpSoftKeyBoard and
 * hideSoftKeyBoard slide the root layout up or back by that height, with mShowKeyBoard making each
 * act only from the opposite state. Every send or delete goes to the controller asynchronously
 * with mOnMessageUpdateListener, whose callback requeries the cursor through loadMessage and
 * scrolls to the newest row. Picked images are compressed before they are sent, while log files
 * are written on a background thread and their path is handed back to the main thread through a
 * Handler. A home-key receiver, registered in onCreate and unregistered in onDestroy, hides the
 * keyboard when the home key closes system dialogs.
 */
package com.velberia.calendar.feedback;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.dialog.AskDialog;
import com.velberia.calendar.filemanager.FileManager;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.velberia.email.statistics.AppDeviceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackConversationFragment extends Fragment implements OnClickListener {

	public static final String TAG = FeedbackConversationFragment.class.getSimpleName();

	private static final int REQUEST_PICK_PICTURE = 0;
	public static final int DISPLAY_NUM = 20;
	/**
	 * Bundle key under which PrepareLogThread passes the log file's absolute path to
	 * mHandlerSendLogMsg.
	 */
	private static final String LOG_PATH = "log_path";
	/**
	 * The what code that mHandlerSendLogMsg checks before it reads LOG_PATH, so other messages are
	 * ignored.
	 */
	private static final int SEND_LOG_MESSAGE = 257;

	private ImageView mSend;
	private ImageView mFeedbackTools;
	private CustomEditText mInput;
	private ListView mListView;
	private TextView mAddImage;
	private TextView mUploadLog;


	private FeedbackModel.OnMessageUpdateListener mOnMessageUpdateListener;
	private FeedbackModel.OnCompressCompletedListener mOnCompressCompletedListener;

	private Cursor mCursor;

	private CursorAdapter mListAdapter;
	private FeedbackController mFeedbackController;
	private PopupWindow mSelectFeedbackFashion;

	private boolean isFeedbackTextChanged = false;

	/**
	 * True while the root layout is translated up for the keyboard, so show and hide never apply
	 * the same animation twice in a row.
	 */
	private boolean mShowKeyBoard = false;
	/**
	 * Pixel height the layout listener derived for the keyboard; both keyboard methods do nothing
	 * while it is 100 or less.
	 */
	private int mSoftKeyBoardHeight;
	private LinearLayout mRootView;
	/**
	 * Duration of the translation animation in milliseconds, as ObjectAnimator.setDuration
	 * expects.
	 */
	private int POP_UP_KEYBOARD_TIME = 300;

	/**
	 * Filled by compressImageAsync and read by sendImageMessages once compression completes;
	 * cleared before each new pick so only that pick's images are sent.
	 */
	private ArrayList<FeedbackImage> mFeedbackImageList = new ArrayList<FeedbackImage>();

	private KeyboardStateChangedListener mStateListener;
	private View mPopupWindowView = null;

	/**
	 * Kept so uploadLog can refuse a second upload while this thread is still alive.
	 */
	private PrepareLogThread mPrepareLogThread = null;
	private Handler mHandlerSendLogMsg;

	public FeedbackConversationFragment() {
	}

	/**
	 * Only this constructor sets mStateListener; an instance made with the no-argument
	 * constructor, as the framework uses when it recreates fragments, skips the keyboard state
	 * callback.
	 */
	@SuppressLint("ValidFragment")
	public FeedbackConversationFragment(KeyboardStateChangedListener listener) {
		mStateListener = listener;
	}

	public void setFeedbackController(FeedbackController feedbackController) {
		mFeedbackController = feedbackController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy; the receiver and filter are instance
		// fields, so they already exist here.
		getActivity().registerReceiver(homeKeyReceiver,homeKeyFilter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		root = inflater.inflate(R.layout.feedback_conversation, container, false);
		// ALWAYS_HIDDEN keeps the keyboard closed on entry, and ADJUST_RESIZE shrinks the window
		// so the visible frame read below reflects the keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindowView = inflater.inflate(R.layout.feedback_tool, null);

		mListView = (ListView) root.findViewById(android.R.id.list);
		// The header occupies list position 0, so the list's count is one higher than the number
		// of messages.
		mListView.addHeaderView(inflater.inflate(R.layout.feedback_item_top, null));
		mInput = (CustomEditText) root.findViewById(android.R.id.input);
		mRootView =(LinearLayout)root.findViewById(R.id.root);
		ViewTreeObserver viewTreeObserver = mRootView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = CommonUtil.getScreenHeight(getActivity());
				int statusbarHeight = CommonUtil.getStatusBarHeight(getActivity());
				// Example: screen 1920, status bar 60 and a visible frame 1000 tall give 1920 -
				// 1000 - 60 = 860, read as a keyboard; with no keyboard the frame is 1860 tall and
				// the difference is 0.
				int heightDifference = screenHeight - (r.bottom - r.top) - statusbarHeight;
				mSoftKeyBoardHeight = heightDifference;
				if (heightDifference > 100){
					popUpSoftKeyBoard();
					// After the first height above 100 is seen the listener removes itself, so
					// that height is used for every later slide.
					mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard; returning false lets the list still scroll
				// and handle clicks.
				hideSoftKeyBoard();
				return false;
			}
		});

		mInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					popUpSoftKeyBoard();
				} else {
					isFeedbackTextChanged = false;
				}
			}
		});

		mInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popUpSoftKeyBoard();
			}
		});

		// mShowKeyBoard is reported before hideSoftKeyBoard resets it, so the listener receives
		// the state from before hiding.
		mInput.setOnHideKeyboardListener(new CustomEditText.OnHideKeyboardListener() {
			@Override
			public void onHideKeyboard() {
				if (mStateListener != null) {
					mStateListener.onStateChanged(mShowKeyBoard);
				}
				hideSoftKeyBoard();
			}
		});
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				isFeedbackTextChanged = true;
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Created on the main thread, so handleMessage and the sendLogMessage it calls run there
		// even though the message comes from PrepareLogThread.
		mHandlerSendLogMsg = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == SEND_LOG_MESSAGE) {
					Bundle data = msg.getData();
					String logPath = data.getString(LOG_PATH);
					sendLogMessage(logPath);
				}
			}
		};

		mFeedbackTools = (ImageView) root.findViewById(R.id.feedback_tools);
		mSend = (ImageView) root.findViewById(R.id.send_conversation);

		// The delete-all button belongs to the activity's layout rather than this fragment's root,
		// so it is found through getActivity.
		getActivity().findViewById(R.id.delete_all).setOnClickListener(this);

		return root;
	}

	private void popUpSoftKeyBoard() {
		// Before the layout listener has measured a keyboard taller than 100 pixels, this does
		// nothing, not even the showKeyboard call.
		if (!mShowKeyBoard && mSoftKeyBoardHeight > 100) {
			Animator translate = ObjectAnimator.ofFloat(mRootView, "translationY", 0, -mSoftKeyBoardHeight);
			translate.setDuration(POP_UP_KEYBOARD_TIME);
			translate.start();
			CommonUtil.showKeyboard(getActivity(), mInput);
			mShowKeyBoard = true;
		}
	}

	private void hideSoftKeyBoard() {
		if (mShowKeyBoard && mSoftKeyBoardHeight > 100) {
			Animator translate = ObjectAnimator.ofFloat(mRootView, "translationY", -mSoftKeyBoardHeight, 0);
			translate.setDuration(POP_UP_KEYBOARD_TIME);
			translate.start();
			CommonUtil.hideKeyboard(mInput);
			mShowKeyBoard = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This one listener goes to the adapter, the model singleton and every send or delete
		// call; each update reloads with smooth scrolling.
		mOnMessageUpdateListener = new FeedbackModel.OnMessageUpdateListener() {
			@Override
			public void afterMessageUpdate() {
				loadMessage(true);
			}
		};

		mOnCompressCompletedListener = new FeedbackModel.OnCompressCompletedListener() {
			@Override
			public void onCompleted() {
				sendImageMessages();
			}
		};

		// Marking messages read and the first query run off the main thread; loadMessage posts
		// only the adapter change back to the UI thread, without scrolling.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mFeedbackController != null) {
					mFeedbackController.markAllMessageRead();
				}	
				loadMessage(false);
			}
		}).start();

		mSend.setOnClickListener(this);
		mFeedbackTools.setOnClickListener(this);
		mListAdapter = new FeedbackAdapter(getActivity(), mFeedbackController, mOnMessageUpdateListener);
		mListView.setAdapter(mListAdapter);

		// The model singleton is fetched with the application context, and the listener set here
		// replaces any earlier one given to it.
		FeedbackModel feedbackModel = FeedbackModel.getInstance(this.getActivity().getApplicationContext());
		feedbackModel.setMessageUpdateLister(mOnMessageUpdateListener);
	 }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tools button is re-enabled on every result, cancelled picks included.
		mFeedbackTools.setEnabled(true);
		if(requestCode == REQUEST_PICK_PICTURE && resultCode == Activity.RESULT_OK){
			// The picker returns paths under "selectedFiles"; compression fills mFeedbackImageList
			// and then calls onCompleted, which runs sendImageMessages.
			List<String> filePaths = data.getStringArrayListExtra("selectedFiles");
			mFeedbackImageList.clear();
			mFeedbackController. compressImageAsync(filePaths,mFeedbackImageList,mOnCompressCompletedListener);
		}  else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListAdapter != null) {
			// Detaching the cursor first keeps the adapter from using it once it is closed below.
			mListAdapter.changeCursor(null);
			FeedbackAdapter adapter = (FeedbackAdapter) mListAdapter;
			adapter.onDestroy();
			mListAdapter = null;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		mOnMessageUpdateListener = null;
		mFeedbackTools = null;
		getActivity().unregisterReceiver(homeKeyReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opening the conversation clears the shared unread flag each time the fragment starts.
		if (FeedbackController.sHasUnreadFeedback) {
			FeedbackController.sHasUnreadFeedback = false;
		}

	}



	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_tools:
			// The keyboard is closed and the root slid back before the tool popup is shown below
			// the tools button.
			hideSoftKeyBoard();
			createPopupWindow();
			break;
		case R.id.send_conversation:
			this.sendTextMessages();
			break;
		case R.id.delete_all:
			mFeedbackController.deleteAllMessageAsync(mOnMessageUpdateListener);
			break;
		default:
			break;
		}
	}

	private void createPopupWindow(){
		// A new focusable popup is built on each open, but it reuses the same inflated view, so
		// the listeners below are set again on the same views.
		mSelectFeedbackFashion = new PopupWindow(mPopupWindowView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mSelectFeedbackFashion.showAsDropDown(mFeedbackTools, 0, mFeedbackTools.getHeight());
		mPopupWindowView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// A touch that reaches the popup's root view dismisses it; returning false does
				// not consume the event.
				if (mSelectFeedbackFashion!=null && mSelectFeedbackFashion.isShowing()) {
					mSelectFeedbackFashion.dismiss();
					mSelectFeedbackFashion =null;
				}

				return false;
			}
		});
		mAddImage = (TextView)mPopupWindowView.findViewById(R.id.add_image);
		mUploadLog = (TextView)mPopupWindowView.findViewById(R.id.upload_log);
		mAddImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(getActivity(),FileManager.class);
				intent.putExtra("loaderId", 5);
				intent.setType("*/*");
				// The result comes back to onActivityResult under REQUEST_PICK_PICTURE.
				startActivityForResult(intent, REQUEST_PICK_PICTURE);
				mSelectFeedbackFashion.dismiss();
			}
		});

		mUploadLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
					// 如果没有网络, 提醒打开网络且不关闭log界面
					if (!Utility.isNetworkAvailable(getActivity())) {
						Utility.showToast(getActivity(), R.string.mail_header_network_not_available);
					}
					// SD卡无效也不关闭log界面, 提醒SD卡无效
					else if (!Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						Utility.showToast(getActivity(), R.string.sdcard_cannot_use);
					}
					else {
						showUploadLogConfigDialog();
						// Only this branch closes the popup, so the two error branches leave it
						// open for a retry.
						mSelectFeedbackFashion.dismiss();
					}
			}
		});
	}

	private void showUploadLogConfigDialog() {
		final AskDialog dialog = new AskDialog(getActivity());
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append(getString(R.string.upload_log_title));
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When the active network is mobile, a warning is appended to the dialog title; with no
		// active network, info is null and nothing is added.
		if (info != null && FeedbackUtils.isNetworkTypeMobile(info.getType())) {
			stringbuilder.append(getString(R.string.you_are_in_mobile_network));
		}
		dialog.setTitle(stringbuilder.toString());
		dialog.setNoButtonText(R.string.upload_log_no);
		dialog.setYseButtonText(R.string.upload_log_yes);
		dialog.setYseButtonListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadLog();
				dialog.dismiss();
			}
		});
		dialog.setNoButtonListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private boolean uploadLog() {
		// Only one log thread may run at a time; a second request while it is alive just shows a
		// toast.
		if (mPrepareLogThread != null && mPrepareLogThread.isAlive()) {
			Utility.showToast(getActivity(), R.string.uploading_logs);
		} else {
			mPrepareLogThread = new PrepareLogThread();
			mPrepareLogThread.start();
		}
		return true;
	}

	private void sendLogMessage(String logPath) {
		if (TextUtils.isEmpty(logPath)) {
			return;
		}
		// Example: "/x/logs/" has its last separator at length - 1 and is rejected, while
		// "/x/logs/a.txt" passes; a path with no separator gives -1 and also passes.
		int separatorIndex = logPath.lastIndexOf(File.separator);
		// 路径以分隔符结尾, 没有文件名
		if (separatorIndex == logPath.length() - 1) {
			return;
		}
		FeedbackMessage msg = new FeedbackMessage(FeedbackMessage.Type.LogTxt, logPath,
			getString(R.string.upload_log_failed), new Date(), FeedbackMessage.Role.ClientSide);
		List<FeedbackMessage> lstMsgs = new ArrayList<FeedbackMessage>();
		lstMsgs.add(msg);
		// The single log message is sent through the same asynchronous path as text and images, so
		// the list refreshes via mOnMessageUpdateListener.
		mFeedbackController.sendMessageAsync(lstMsgs, mOnMessageUpdateListener, false);
	}


	private void sendImageMessages() {
		mFeedbackController.hideSoftKeyboard(getActivity(), mInput.getWindowToken());
		List<FeedbackMessage> lstMsgs = new ArrayList<FeedbackMessage>();
		// Each compressed image becomes its own client-side message in the Function category; if
		// compression produced none, the blank-feedback toast is shown instead.
		if(mFeedbackImageList.size() > 0) {
			for (final FeedbackImage feedbackImage : mFeedbackImageList) {
				FeedbackMessage msg = new FeedbackMessage(new Date(), feedbackImage ,FeedbackMessage.Role.ClientSide);
				msg.messagecategory = FeedbackMessage.MessageCategory.Function;
				lstMsgs.add(msg);
			}
		}


		if (lstMsgs.size() == 0) {
			Utility.showToast(getActivity(), R.string.blank_feedback_toast);
		} else {
			mFeedbackController.sendMessageAsync(lstMsgs, mOnMessageUpdateListener,false);
		}


	}

	private void sendTextMessages() {
		// Trimming makes a whitespace-only entry count as empty, which refocuses the input and
		// shows a toast without sending.
		String content = mInput.getText().toString().trim();
		 if(TextUtils.isEmpty(content)) {
				 mInput.setFocusable(true);
				 mInput.requestFocus();
				 Utility.showToast(getActivity(), R.string.blank_feedback_toast);
			} else {
				List<FeedbackMessage> lstMsgs = new ArrayList<FeedbackMessage>();
				FeedbackMessage msg = new FeedbackMessage(content ,new Date(),FeedbackMessage.Role.ClientSide);
				msg.messagecategory = FeedbackMessage.MessageCategory.Function;
				lstMsgs.add(msg);
				mFeedbackController.sendMessageAsync(lstMsgs, mOnMessageUpdateListener,false);
				// The input is cleared only after the message has been handed to the controller.
				mInput.setText("");
			}
	}

	private void onBackPressed() {
		mFeedbackController.hideSoftKeyboard(getActivity(), mInput.getWindowToken());
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		getActivity().onBackPressed();
	}

	public void loadMessage(final boolean smooth) {
		// mCursor is replaced on every load and is still assigned when the checks below return
		// early, so onDestroy closes the latest one.
		mCursor = mFeedbackController.queryAllMessages();
		if (getActivity() == null || isRemoving() || isDetached())
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListAdapter.changeCursor(mCursor);
				// Because of the header, a count above 1 means at least one message exists; it
				// then scrolls to the last row.
				if (smooth && mListView.getCount() > 1) {
					mListView.smoothScrollToPosition(mListView.getCount() - 1);
				}
			}
		});
	}


	public class HomeKeyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				// Only the "homekey" reason hides the keyboard; other closes of system dialogs are
				// ignored.
				if (reason != null && reason.equals("homekey")) {
					hideSoftKeyBoard();
				}

			}
		}

	}

	private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();
	private IntentFilter homeKeyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

	private class PrepareLogThread extends Thread {

		public PrepareLogThread() {
			super("PrepareLogThread");
		}
		@Override
		public void run() {
			if (getActivity() == null)
				return;
			File dir = new File(getActivity().getExternalCacheDir() + "document",
					"debug_log");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			AppDeviceInfo appDeviceInfo = AppDeviceInfo
					.getTheAppDeviceInfo(getActivity());
			String appVersionName = appDeviceInfo.getAppVersionName();
			long nowTime = System.currentTimeMillis();
			// An existing log file from LogUploadUtils for this version and time is reused;
			// otherwise a new one named <version>_<yyyyMMdd_HHmmss>.txt is written, and a failed
			// dump ends the thread without sending.
			File file = LogUploadUtils.getLastUploadLogFile(dir, nowTime, appVersionName);
			if (file == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(appVersionName).append("_");
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
				sb.append(format.format(new Date(nowTime))).append(".txt");
				file = new File(dir, sb.toString());
				boolean suc = LogUploadUtils.dumpLogsToFile(getActivity(), file);
				if (!suc && getActivity() != null) {
					Utility.showToast(getActivity(), getString(R.string.upload_log_failed));
					return;
				}
			}
			// The path goes through the Handler so the message is built and sent on the main
			// thread.
			Message mgs = mHandlerSendLogMsg.obtainMessage();
			mgs.what = SEND_LOG_MESSAGE;
			Bundle bundle = new Bundle();
			bundle.putString(LOG_PATH, file.getAbsolutePath());
			mgs.setData(bundle);
			mHandlerSendLogMsg.sendMessage(mgs);
		}
	}
}
