/*
 * Runs the feedback chat screen: a list of messages read from a cursor, a text box, a send button
 * and a tools popup for attaching files or uploading a device log. Every send and query goes
 * through the FeedbackFacade given by setModel, and loadListener then re-queries the cursor and
 * scrolls to the newest message. The keyboard is handled by hand: rootLayout slides up by the
 * measured keyboard height and back again, while keyboardShown and keyboardState track the
 * direction. Layout changes, list touches and the home key all slide it back. Log upload runs on a
 * background thread and hands the file path to the UI thread through logHandler.
 */
package com.velberia.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.velberia.analytics.BaseFragment;
import com.velberia.crypto.ThreadPools;
import com.velberia.device.DeviceId;
import com.velberia.calendar.filemanager.FileManager;
import com.velberia.modle.FeedbackFacade;
import com.velberia.modle.FeedbackItem;
import com.velberia.modle.FeedbackMessage;
import com.velberia.modle.FeedbackModel;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.util2.LogDumper;
import com.velberia.util2.StorageUtils;
import com.velberia.util2.TextViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackConversationFragment extends BaseFragment implements View.OnClickListener,
        View.OnLayoutChangeListener {

    public static final String TAG = FeedbackConversationFragment.class.getSimpleName();

    private LinearLayout rootLayout;
    private ListView listView;
    private CursorAdapter adapter;
    private CustomEditText inputEditText;
    private FeedbackFacade model;
    private ImageView toolsButton;
    private PopupWindow popupWindow;
    private ImageView sendButton;

    /**
     * Called after a send or a clear. It refreshes the cursor with scrolling, and it is also
     * registered on the FeedbackModel singleton.
     */
    private FeedbackModel.SendCallback loadListener;
    /**
     * Fires once loadPreviewImages has filled selectedFiles, and turns them into messages.
     */
    private FeedbackModel.DoneCallback sendListener;

    private boolean inputChanged = false;
    private boolean keyboardShown = false;
    /**
     * Pixels that rootLayout slides up, measured by the global layout listener in onCreateView.
     * Both slide methods do nothing while this is 100 or less.
     */
    private int keyboardHeight;
    /**
     * Slide time in milliseconds. It is shorter than the 350 ms delay the tools button waits
     * before opening its popup.
     */
    private int animationDuration = 300;

    /**
     * Cleared and then filled by loadPreviewImages from the picker result, then read by
     * sendSelectedFiles.
     */
    private ArrayList<FeedbackItem> selectedFiles = new ArrayList<FeedbackItem>();
    private View popupView = null;
    private TextView toolTextView;
    private TextView uploadLogTextView;
    /**
     * Kept so that a second upload tap while the thread is alive only shows a toast.
     */
    private PrepareLogThread prepareLogThread = null;
    private Handler logHandler; // Delivers the generated log file path to the UI thread
    /**
     * Last cursor from model.queryMessages; it is closed in onDestroy.
     */
    private Cursor cursor;
    private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();
    /**
     * Catches CLOSE_SYSTEM_DIALOGS broadcasts. The receiver is registered in onCreate and
     * unregistered in onDestroy.
     */
    private IntentFilter closeDialogFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    /**
     * Posts the delayed popup; its pending callbacks are dropped in onDestroy.
     */
    private Handler delayHandler = new Handler();

    /**
     * Takes the host as HomeListener so its back-key handling can follow the keyboard. The no-arg
     * constructor leaves homeListener null, and the hide-keyboard callback checks for that.
     */
    @SuppressLint("ValidFragment")
    public FeedbackConversationFragment(HomeListener homeListener) {
        super();
        this.homeListener = homeListener;
    }

    public FeedbackConversationFragment() {}

    /**
     * Must be set before onActivityCreated, because the adapter, the first query and every send
     * use this model.
     */
    public void setModel(FeedbackFacade model) {
        this.model = model;
    }

    private HomeListener homeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(homeKeyReceiver, closeDialogFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_conversation, container, false);
        // The keyboard starts hidden and the window resizes for it. The fragment also slides
        // rootLayout on top of that.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // onLayoutChange uses these layout passes to notice a keyboard that was closed some other
        // way.
        view.addOnLayoutChangeListener(this);

        // Inflated once and reused by each PopupWindow that showToolPopup creates.
        popupView = inflater.inflate(R.layout.feedback_tool, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        View headerView = inflater.inflate(R.layout.feedback_item_top, null);
        SpannableStringBuilder textItem = new SpannableStringBuilder(getResources().getString(
                R.string.feedback_guide_tips));
        // Both calls style a phrase inside the same guide text and draw it into the header's
        // TextView. The first phrase opens CommonProblemActivity; the second copies a fixed number
        // to the clipboard.
        TextViewUtils.setColoredClickableText(textItem,
                getResources().getString(R.string.feedback_guide_tips), "我为什么收不到提醒？",
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(getActivity(), CommonProblemActivity.class));
                    }
                }, (TextView) headerView.findViewById(R.id.feedback_text)
                );
        TextViewUtils.setColoredClickableText(textItem,
                getResources().getString(R.string.feedback_guide_tips), "复制QQ号",
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        TextViewUtils.copyToClipboard(getActivity(), "100200300");
                    }
                }, (TextView) headerView.findViewById(R.id.feedback_text)
                );
        // The header counts as list item 0, so refreshCursor scrolls only when the count is above
        // 1.
        listView.addHeaderView(headerView);
        inputEditText = (CustomEditText) view.findViewById(android.R.id.input);
        rootLayout = (LinearLayout) view.findViewById(R.id.root);
        // Keyboard height is screen height minus visible frame height minus status bar height.
        // Example: a 1920 px screen, a 1100 px frame and a 60 px bar give 760, which is above 100,
        // so the root slides up and the listener removes itself. Later keyboards reuse that
        // height. With no keyboard the sum is near 0 and nothing happens.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHight = CommonUtil.getScreenHeight((Context) getActivity());
                        int statusHight = CommonUtil.getStatusBarHeight(getActivity());
                        keyboardHeight = screenHight - (r.bottom - r.top) - statusHight;
                        if (keyboardHeight > 100) {
                            showKeyboard();
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        // Any touch on the list slides the keyboard away. Returning false lets the list still
        // scroll and take clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                } else {
                    inputChanged = false;
                }
            }
        });
        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });

        // Before sliding down, this tells the activity whether the keyboard was up at that moment.
        // While that value is true, the activity consumes the back key.
        inputEditText.setOnHideKeyboardListener(new CustomEditText.OnHideKeyboardListener() {
            @Override
            public void onHideKeyboard() {
                if (homeListener != null) {
                    homeListener.setFinishOnBack(keyboardShown);
                }
                hideKeyboard();
            }
        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Created in onCreateView, so messages are handled on the UI thread. Code 257 with a
        // log_path string is sent only by PrepareLogThread.
        logHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 257) {
                    sendLogMessage(msg.getData().getString("log_path"));
                }
            }
        };

        toolsButton = (ImageView) view.findViewById(R.id.feedback_tools);
        sendButton = (ImageView) view.findViewById(R.id.send_conversation);

        // Looked up in the activity rather than the fragment view, so the host layout must contain
        // delete_all. A tap reaches onClick, which clears all messages.
        View deleteView = getActivity().findViewById(R.id.delete_all);
        deleteView.setOnClickListener(this);
        return view;
    }

    private void showKeyboard() {
        // Skipped when the keyboard is already up or no height above 100 px has been measured.
        // Otherwise the root slides up by keyboardHeight over 300 ms, the soft keyboard is
        // toggled, and the state becomes 1.
        if (keyboardShown|| keyboardHeight <= 100) {
            return;
        }
        final Animator animator = ObjectAnimator.ofFloat(rootLayout, "translationY", 0, -keyboardHeight);
        animator.setDuration(animationDuration);
        animator.start();
        CommonUtil.toggleKeyboard(getActivity(), inputEditText);
        keyboardState = 1;
        keyboardShown = true;
    }

    private void hideKeyboard() {
        // Mirror of showKeyboard: skipped when already hidden; otherwise the root slides back to
        // 0, the keyboard is hidden and the state becomes 2.
        if (!keyboardShown|| keyboardHeight <= 100) {
            return;
        }
        final Animator animator = ObjectAnimator.ofFloat(rootLayout, "translationY", -keyboardHeight, 0);
        animator.setDuration(animationDuration);
        animator.start();
        CommonUtil.hideKeyboard(inputEditText);
        keyboardShown = false;
        keyboardState = 2;
    }

    // 0: untouched, 1: keyboard shown, 2: keyboard hidden
    private int keyboardState = 0;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // State 0 means neither slide has run yet, so there is nothing to undo.
        if (keyboardState == 0) {
            return;
        }
        // The keyboard was closed without going through hideKeyboard(), so slide the input back down
        if (keyboardState == 1 && !isKeyboardOpen()) {
            hideKeyboard();
        }
        return;
    }

    /**
     * The keyboard counts as open when the decor view's height differs from the bottom of its
     * visible frame. For example, height 1920 and bottom 1160 give 760, so true; equal values give
     * false.
     */
    private boolean isKeyboardOpen() {
        int displayHeight = getActivity().getWindow().getDecorView().getHeight();
        Rect appDisplayRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(appDisplayRect);
        int heightDiff = displayHeight - appDisplayRect.bottom;
        if (heightDiff != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadListener = new FeedbackModel.SendCallback() {
            @Override
            public void onSent() {
                refreshCursor(true);
            }
        };
        sendListener = new FeedbackModel.DoneCallback() {
            @Override
            public void onDone() {
                sendSelectedFiles();
            }
        };
        // The first load runs off the UI thread: the database is closed, then queried again with
        // no scroll. refreshCursor moves the cursor swap onto the UI thread.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                if (model != null) {
                    model.closeDatabase();
                    refreshCursor(false);
                }
            }
        });
        sendButton.setOnClickListener(this);
        toolsButton.setOnClickListener(this);
        adapter = new FeedbackAdapter(getActivity(), model, loadListener);
        listView.setAdapter(adapter);
        // The shared FeedbackModel also receives loadListener, so every send it reports refreshes
        // this list.
        FeedbackModel.getInstance(getActivity().getApplicationContext()).setListener(loadListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enabled on every result, whatever the request code.
        toolsButton.setEnabled(true);
        // Request code 0 is the FileManager pick started from the tool popup. loadPreviewImages fills
        // selectedFiles and then calls sendListener, which sends them.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> newFilePaths = data.getStringArrayListExtra("selectedFiles");
            selectedFiles.clear();
            model.loadPreviewImages(newFilePaths, selectedFiles, sendListener);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the adapter is
            // released.
            adapter.changeCursor(null);
            ((FeedbackAdapter)adapter).release();
            adapter = null;
        }
        if (cursor != null)
            cursor.close();
        loadListener = null;
        toolsButton = null;
        getActivity().unregisterReceiver(homeKeyReceiver);
        // Removes the pending popup post, so it never runs after destroy.
        delayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening the conversation clears the unread flag that startFeedback sets.
        if (FeedbackFacade.hasUnread) {
            FeedbackFacade.hasUnread = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.feedback_tools) {
            // With the keyboard up, the popup waits 350 ms, longer than the 300 ms slide that
            // hideKeyboard starts below. Otherwise the popup opens at once.
            if (keyboardShown) {
                delayHandler.postDelayed(showPopupRunnable,350);
            } else {
                showToolPopup();
            }
            hideKeyboard();
        } else if (id == R.id.send_conversation) {
            sendTextMessage();
        } else if (id == R.id.delete_all) {
            // Clears every message; loadListener then re-queries the list.
            model.clearAll(loadListener);
        }
    }

    private Runnable showPopupRunnable = new Runnable() {
        @Override
        public void run() {
            showToolPopup();
        }
    };

    /**
     * Each call makes a new focusable PopupWindow after dismissing any earlier one. It is anchored
     * to the tools button and pushed down a further button height.
     */
    private void showToolPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(toolsButton, 0, toolsButton.getHeight());
        // Any touch on the popup content dismisses it. Returning false lets the item clicks below
        // still fire.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        toolTextView = (TextView) popupView.findViewById(R.id.add_image);
        uploadLogTextView = (TextView) popupView.findViewById(R.id.upload_log);
        toolTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 opens FileManager. The picked paths come back in onActivityResult
                // under the selectedFiles extra.
                Intent intent = new Intent(getActivity(), FileManager.class);
                intent.putExtra("loaderId", 5);
                intent.setType("*/*");
                startActivityForResult(intent, 0);
                popupWindow.dismiss();
            }
        });
        uploadLogTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network is checked first, then external storage, because the log is written to
                // the external cache. The confirm dialog appears only when both checks pass.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getActivity(), R.string.mail_header_network_not_available);
                } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    AppUtils.showToast(getActivity(), R.string.sdcard_cannot_use);
                } else {
                    showUploadDialog();
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Builds the upload prompt from a base text, plus a mobile-data notice when the active network
     * is a mobile type for StorageUtils. A null active network adds nothing.
     */
    private void showUploadDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        final StringBuilder hintMessage = new StringBuilder();
        hintMessage.append(getString(R.string.upload_log_title));

        final ConnectivityManager connManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && StorageUtils.isMobileNetworkType(networkInfo.getType())) {
            hintMessage.append(getString(R.string.you_are_in_mobile_network));
        }

        // Called before setDescription so that the title is hidden and the text uses the title
        // colour.
        confirmDialog.styleDescription();
        confirmDialog.setDescription(hintMessage.toString());
        confirmDialog.setNoText(R.string.upload_log_no);
        confirmDialog.setYesText(R.string.upload_log_yes);

        confirmDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startPrepareLog();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Runs at most one log thread at a time; a tap while one is alive only shows uploading_logs.
     * Returns true in both cases.
     */
    private boolean startPrepareLog() {
        if (prepareLogThread != null && prepareLogThread.isAlive()) {
                AppUtils.showToast(getActivity(), R.string.uploading_logs);
            } else {
                prepareLogThread = new PrepareLogThread();
                prepareLogThread.start();
            }

        return true;
    }

    private class PrepareLogThread extends Thread {

        public PrepareLogThread() {
            super("PrepareLogThread");
        }

        /**
         * Stops at once if the fragment has no activity. It reuses the newest log that LogDumper
         * finds for this device and time. Otherwise it dumps a new file named after the device id
         * plus a yyyyMMdd_HHmmss stamp under document/debug_log in the external cache. A failed
         * dump shows a toast and sends nothing.
         */
        @Override
        public void run() {
            if (getActivity() == null)
                return;
            final File logDir = new File(getActivity().getExternalCacheDir() + File.separator + "document", "debug_log");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            final String deviceId = DeviceId.createDeviceInstance(getActivity()).getDeviceId();
            final long currentTime = System.currentTimeMillis();
            File logFile = LogDumper.findLatestLogFile(logDir, currentTime, deviceId);
            if (logFile == null) {
                logFile = new File(logDir, deviceId + "_"
                        + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(currentTime)) + ".txt");
                if (LogDumper.dumpLogsToFile(getActivity(), logFile) == false && getActivity() != null) {
                    AppUtils.showToast(getActivity(), getString(R.string.upload_log_failed));
                    return;
                }
            }

            // The send itself runs through logHandler on the UI thread, not on this thread.
            Message msg = logHandler.obtainMessage();
            msg.what = 257;
            Bundle bundle = new Bundle();
            bundle.putString("log_path", logFile.getAbsolutePath());
            msg.setData(bundle);
            logHandler.sendMessage(msg);

        }
    }

    private void sendLogMessage(String path)
    {
        // Skips a null or empty path, and a path ending in the separator, which has no file name.
        if (TextUtils.isEmpty(path) || path.lastIndexOf(File.separator) == (path.length() - 1)) {
            return;
        }
        // Wrapped as one client-side LogTxt message and sent with loadListener, so the list
        // refreshes.
        FeedbackMessage log = new FeedbackMessage(FeedbackMessage.ContentType.LogTxt, path,
                getString(R.string.upload_log_failed),
                new Date(), FeedbackMessage.Role.ClientSide);
        List<FeedbackMessage> messageList = new ArrayList<FeedbackMessage>();
        messageList.add(log);
        model.sendMessages(messageList, loadListener, false);
    }

    /**
     * Each picked item becomes one Function-category client message. An empty pick shows the
     * blank-feedback toast instead of sending.
     */
    private void sendSelectedFiles() {
        List<FeedbackMessage> messageList = new ArrayList<FeedbackMessage>();
        if (selectedFiles.size() > 0) {
            for (FeedbackItem item : selectedFiles) {
                FeedbackMessage m = new FeedbackMessage(new Date(), item, FeedbackMessage.Role.ClientSide);
                m.category = FeedbackMessage.MessageCategory.Function;
                messageList.add(m);
            }
        }
        model.hideKeyboard(getActivity(), inputEditText.getWindowToken());
        if (messageList.size() == 0) {
            AppUtils.showToast(getActivity(), R.string.blank_feedback_toast);
        } else {
            model.sendMessages(messageList, loadListener, false);
        }
    }

    private void sendTextMessage() {
        // Trimmed, so text of only spaces counts as blank: focus returns to the box and a toast is
        // shown. Otherwise one Function-category message is sent and the box is cleared.
        String sendText = inputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(sendText)) {
            inputEditText.setFocusable(true);
            inputEditText.requestFocus();
            AppUtils.showToast(getActivity(), R.string.blank_feedback_toast);
        } else {
            List<FeedbackMessage> messageList = new ArrayList<FeedbackMessage>();
            FeedbackMessage textMessage = new FeedbackMessage(sendText, new Date(), FeedbackMessage.Role.ClientSide);
            textMessage.category = FeedbackMessage.MessageCategory.Function;
            messageList.add(textMessage);
            model.sendMessages(messageList, loadListener, false);
            inputEditText.setText("");
        }
    }

    /**
     * Queries on whatever thread calls it, then swaps the cursor on the UI thread; changeCursor
     * closes the previous cursor. The swap is skipped once the fragment has no activity, is
     * removing or is detached. Scrolling goes to the last position and needs at least one message
     * after the header.
     */
    public void refreshCursor(final boolean scroll) {
        cursor = model.queryMessages();
        if (getActivity() == null || isRemoving() || isDetached()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.changeCursor(cursor);
                if (scroll && listView.getCount() > 1) {
                    listView.smoothScrollToPosition(listView.getCount() - 1);
                }
            }
        });
    }

    /**
     * Acts only on CLOSE_SYSTEM_DIALOGS with reason homekey, and slides the keyboard away. Other
     * reasons, or a missing reason, are ignored.
     */
    public class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        hideKeyboard();
                    }
                }
            }
        }
    }

}
