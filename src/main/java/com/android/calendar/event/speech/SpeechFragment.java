/*
 * Runs a voice screen for creating an event: on resume it starts speech recognition and arms a
 * 10-second timer, and it turns each recognizer callback into a message on a Handler. The
 * Handler's methods drive a state field (PREPARE, PROCESS, RESULT, PAUSE, NO_VALID_CALENDAR) and a
 * result code, which switch between the volume view and the mic icon and cross-fade the process
 * area with the result area. A final recognized string is sent to SpeechAgent.analysisText, and
 * the NLPResult goes to the presenter, which calls dataUpdated back to fill in the title, date
 * range and calendar name. The host Context must implement OnSpeechFragmentInteraction, which
 * dismiss uses to close the screen. isAlive is set in onViewCreated and cleared in onDestroyView,
 * and it gates handler messages and network callbacks.
 */
package com.android.calendar.event.speech;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.event.speech.base.Presenter;
import com.android.calendar.event.speech.base.ViewContent;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.AskDialog;
import com.velberia.calendar.resultBean.NLPResult;
import com.velberia.calendar.speechlib.SpeechAgent;
import com.velberia.calendar.speechlib.inf.SpeechRecognizeListener;
import com.velberia.calendar.speechlib.inf.VoiceChangeListener;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 语音创建日程界面
 *
 * 支持修改的属性：
 * 1. 开始时间 startTime， 结束时间 endTime
 * 2. 日程名 title
 */
public class SpeechFragment extends Fragment implements ViewContent<SpeechDialogModel>, View.OnClickListener,
        SpeechRecognizeListener, VoiceChangeListener{
    /**
     * Tag used by log() for every state-change and timer message.
     */
    private static final String TAG = SpeechFragment.class.getSimpleName();
    private static final long VAD_BOS = 2000L; //语音识别允许的头部静默时间
    /**
     * Delay in milliseconds of the CALLBACK_TIMER message posted by prepareToListen; unless
     * stopTimer removes it first, onTimeOut stops analysis 10 seconds after listening starts.
     */
    private static final long SPEECH_LIMIT = 10000L;
    private static final long VOLUME_SEND_INTERVAL = 100L; //当前音量更新间隔
    /**
     * Tokens passed to the presenter's submitChange from the modify and ensure buttons.
     */
    public static final int SUBMIT_MODIFY = 0;
    public static final int SUBMIT_ENSURE = 1;
    /**
     * onError matches these as substrings of the error text; an error containing any one of the
     * three goes to the NO_PERMISSION path instead of the generic error path.
     */
    private static final CharSequence NO_PERMISSION_CODE_1 = "10105";
    private static final CharSequence NO_PERMISSION_CODE_2 = "20006";
    private static final CharSequence NO_PERMISSION_CODE_3 = "20007";

    /**
     * Root view set in onCreateView; find() returns null until it is set.
     */
    private View mView;
    /**
     * Result and process areas are cross-faded by the switch animation, so their alphas always add
     * up to 1 while it runs.
     */
    private LinearLayout mLLResultArea;
    private LinearLayout mLLProcessArea;
    private TextView mTvTitle, mTvNotice, mTvHint, mTvSecondTitle, mTvThridTitle;
    private ImageView mIvMic;
    private VolumeVisualizerView mVolumeView;
    private Presenter<SpeechDialogModel> mPresenter;
    private String mNoticeEvent, mNoticeFailed, mNoticeSayMore, mHint;
    /**
     * Starts at -1, which matches no STATE value, so the first changeState call always takes
     * effect; changeState ignores a request for the current state.
     */
    private int mState = -1; //状态放在界面中管理
    /**
     * Starts at -1 so the first setResultCode always runs; SUCCESS is the only code that animates
     * the result area in.
     */
    private int mResultCode = -1;
    /**
     * Null before onViewCreated and after onDestroyView; sendMessageDelay and stopTimer check for
     * null, so messages sent then are dropped.
     */
    private SpeechHandler mHandler;
    /**
     * True only between onViewCreated and onDestroyView; handleMessage and the analysisText
     * callbacks do nothing while it is false.
     */
    private boolean isAlive = false;
    /**
     * -1 means no date has been shown yet; getDateStr sets both, and fillModelFromView copies them
     * to the model only when both are set.
     */
    private long mStartTime = -1L;
    private long mEndTime = -1L;
    /**
     * Reused by getDateStr, which clears it on each call.
     */
    private StringBuilder mStringBuilder;
    /**
     * Set to now once in onViewCreated; its millis and gmtoff decide which Julian day counts as
     * today in getDateStr for the life of the view.
     */
    private Time mTime;

    private OnSpeechFragmentInteraction mListener;

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     */
    public interface OnSpeechFragmentInteraction {
        void dismiss();
    }

    public SpeechFragment() {
        // Required empty public constructor
    }

    /**
     * A host that does not implement OnSpeechFragmentInteraction makes the cast throw
     * ClassCastException at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnSpeechFragmentInteraction) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is returned without being attached to the container.
        mView = inflater.inflate(R.layout.fragment_speech, container, false);
        return mView;
    }

    /**
     * initViews needs mView from onCreateView, and MAX_TRANSLATION must be read before the first
     * animation, which can start from onResume via prepareToListen.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews();

        Resources res = getResources();
        mNoticeEvent = res.getString(R.string.speech_dialog_notice_event);
        mHint = res.getString(R.string.hint_what);
        mNoticeSayMore = res.getString(R.string.speech_dialog_notice_say_more);
        mNoticeFailed = res.getString(R.string.speech_dialog_notice_analysis_failed);

        MAX_TRANSLATION = res.getDimension(R.dimen.speech_dialog_max_translation_distance);
        mTime = new Time();
        mTime.setToNow();

        mPresenter = new SpeechPresenter(this);
        mPresenter.onCreateView();

        isAlive = true;
        mStringBuilder = new StringBuilder();
        mHandler = new SpeechHandler();
    }

    /**
     * Animates from the result area's current alpha toward 1 when the result code is SUCCESS and
     * toward 0 otherwise, so an interrupted fade at 0.4 resumes from 0.4 instead of jumping.
     */
    private void startAnimations() {
        ValueAnimator valueAnimator;
        boolean mShowSubmitView = false;
        if (mResultCode == RESULT_CODE.SUCCESS) {
            mShowSubmitView = true;
        } else {
            mShowSubmitView = false;
        }

        float curValue = mLLResultArea.getAlpha();
        //创建动画（透明度与纵向位移切换）
        valueAnimator = ValueAnimator.ofFloat(curValue, mShowSubmitView ? 1.0f : 0.0f);

        //插值器采用减速
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        //为动画设置更新监听器
        valueAnimator.addUpdateListener(new SwitchAnimationUpdateListener());
        //为动画设置监听器
        valueAnimator.addListener(new SwitchAnimationListener());
        // 300 ms per switch; setResultCode starts a new animator on every code change.
        valueAnimator.setDuration(300L);
        valueAnimator.start();
    }

    /**
     * Each time the screen comes back it hides the result area and starts listening again, unless
     * the state is NO_VALID_CALENDAR.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the result area's alpha is reset here; the process area keeps whatever alpha the
        // last animation frame gave it.
        mLLResultArea.setAlpha(0.0f);
        prepareToListen();
    }

    /**
     * Cancels analysis if speech is in progress and moves to PAUSE, which stops the timer and
     * shows the mic icon.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelSpeech();
    }

    /**
     * Looks up all views through find(); click listeners are attached only when the three buttons,
     * the mic icon and the volume view are all found, otherwise none of them are.
     */
    private void initViews() {
        mLLResultArea = find(R.id.ll_result_area);
        mLLProcessArea = find(R.id.ll_process_area);
        mTvTitle = find(R.id.tv_title);
        mTvNotice = find(R.id.tv_notice);
        mTvHint = find(R.id.tv_hint);
        mTvSecondTitle = find(R.id.tv_second_title);
        mTvThridTitle = find(R.id.tv_third_title);
        mIvMic = find(R.id.iv_mic);
        mVolumeView = find(R.id.volume_view);

        View btnClose, btnModify, btnEnsure;
        btnClose = find(R.id.iv_close);
        btnModify = find(R.id.btn_modify);
        btnEnsure = find(R.id.btn_ensure);

        if (btnModify != null && btnClose != null && btnEnsure != null
                && mIvMic != null && mVolumeView != null) {
            btnClose.setOnClickListener(this);
            btnModify.setOnClickListener(this);
            btnEnsure.setOnClickListener(this);
            mIvMic.setOnClickListener(this);
            mVolumeView.setOnClickListener(this);
        }
    }

    /**
     * Token 3 from the presenter posts CALLBACK_NO_VALID_CALENDAR; any other token fills the
     * views, but only in RESULT state; a null model is ignored.
     */
    @Override
    public void dataUpdated(int token, SpeechDialogModel model) {
        if (model != null) {
            if (token == 3) {
                sendMessage(SpeechHandler.CALLBACK_NO_VALID_CALENDAR, null);
            } else {
                if (mState == STATE.RESULT) {
                    fillViewFromModel(model);
                }
            }
        }
    }

    /**
     * getDateStr also records the model's start and end times, which fillModelFromView later
     * writes back.
     */
    private void fillViewFromModel(SpeechDialogModel model) {
        mTvTitle.setText(model.getTitle());
        mTvSecondTitle.setText(getDateStr(model.getStartTime(), model.getEndTime()));
        mTvThridTitle.setText(model.getCalendarTitle());
    }

    /**
     * Builds the date line and, as a side effect, stores startTime and endTime into mStartTime and
     * mEndTime; the day comparison uses Julian days in mTime's UTC offset.
     */
    private String getDateStr(long startTime, long endTime) {
        mStringBuilder.setLength(0);

        Context context = getContext();

        mStartTime = startTime;
        mEndTime = endTime;

        int flags = 0;
        int startJulianDay = Time.getJulianDay(mStartTime, mTime.gmtoff);
        int endJulianDay = Time.getJulianDay(mEndTime, mTime.gmtoff);
        // Today is the day mTime was set to in onViewCreated, not the day this method runs.
        int currentJulianDay = Time.getJulianDay(mTime.toMillis(false), mTime.gmtoff);

        // Event starts and ends today: only the time flag is used, so just the time range is
        // shown; same day but not today: the date range without flags, then the time range;
        // different days: start and end each get a date, then a date with time.
        if (startJulianDay == currentJulianDay && endJulianDay == currentJulianDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            mStringBuilder.append(DateUtils.formatDateRange(context, mStartTime, mEndTime, flags));
        } else if (startJulianDay == endJulianDay) {
            // 同一天：日期 12:00 - 14:00
            mStringBuilder.append(DateUtils.formatDateRange(context, mStartTime, mEndTime, flags)).append(" ");
            flags |= DateUtils.FORMAT_SHOW_TIME;
            mStringBuilder.append(DateUtils.formatDateRange(context, mStartTime, mEndTime, flags));
        } else {
            // 跨天：开始日期 12:00 换行 结束日期 14:00
            mStringBuilder.append(DateUtils.formatDateTime(context, mStartTime, flags)).append(" ");
            flags |= DateUtils.FORMAT_SHOW_TIME;
            mStringBuilder.append(DateUtils.formatDateTime(context, mStartTime, flags)).append("\n");
            // Reset so the end date is first formatted without the time flag, the same way as the
            // start.
            flags = 0;
            mStringBuilder.append(DateUtils.formatDateTime(context, mEndTime, flags)).append(" ");
            flags |= DateUtils.FORMAT_SHOW_TIME;
            mStringBuilder.append(DateUtils.formatDateTime(context, mEndTime, flags));
        }
        return mStringBuilder.toString();
    }

    /**
     * Enters PREPARE, arms the timeout and starts recognition with this fragment as callback
     * target; onResume and the mic or volume click both come through here.
     */
    private void prepareToListen() {
        // Nothing starts while mState is NO_VALID_CALENDAR, the blocking state. The PREPARE
        // request is ignored in that case.
        if (mState != STATE.NO_VALID_CALENDAR) {
            changeState(STATE.PREPARE);
            sendMessageDelay(SpeechHandler.CALLBACK_TIMER, null, SPEECH_LIMIT);
            SpeechAgent.use().recognizeSpeech(this, VAD_BOS, this);
        }
    }

    /**
     * Analysis is cancelled only while in PROCESS; the move to PAUSE is requested in every case
     * and is a no-op if already paused.
     */
    private void cancelSpeech() {
        if (mState == STATE.PROCESS) {
            SpeechAgent.use().cancelAnalysisSpeech();
        }
        changeState(STATE.PAUSE);
    }

    /**
     * Title always comes from the title view; times are copied only after getDateStr has run, so
     * the model keeps its own times otherwise.
     */
    @Override
    public void fillModelFromView(SpeechDialogModel model) {
        if (model != null) {
            model.setTitle(mTvTitle.getText().toString());
            if (mStartTime != -1 && mEndTime != -1) {
                model.setStartTime(mStartTime);
                model.setEndTime(mEndTime);
            }
        }
    }

    /**
     * Any successful submit closes the screen, whatever the token.
     */
    @Override
    public void submitDone(int token, Object result) {
        dismiss();
    }

    @Override
    public void submitFail(int token, Object result) {

    }

    /**
     * Modify closes the screen before submitting; ensure submits and waits for submitDone to close
     * it. Mic and volume act as a toggle: PROCESS cancels, PREPARE is ignored, any other state
     * restarts listening.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_modify:
                KSOStatistics.onEvent(getActivity(), "EVENT-VIEW_SPEECH-02");
                dismiss();
                mPresenter.submitChange(SUBMIT_MODIFY);
                break;
            case R.id.btn_ensure:
                KSOStatistics.onEvent(getActivity(), "EVENT-VIEW_SPEECH-00");
                mPresenter.submitChange(SUBMIT_ENSURE);
                break;
            case R.id.iv_mic:
            case R.id.volume_view:
                if (mState == STATE.PROCESS) {
                    KSOStatistics.onEvent(getActivity(), "EVENT-VIEW_SPEECH-01");
                    cancelSpeech();
                } else if (mState != STATE.PREPARE) {
                    KSOStatistics.onEvent(getActivity(), "EVENT-VIEW_SPEECH-03");
                    prepareToListen();
                }
                break;
            case R.id.iv_close:
                KSOStatistics.onEvent(getActivity(), "EVENT-VIEW_SPEECH-01");
                dismiss();
                break;
        }
    }

    /**
     * Posts with no delay; the message is handled later on the Handler's looper, not inside the
     * caller.
     */
    private void sendMessage(int what, Object o) {
        sendMessageDelay(what, o, 0);
    }

    /**
     * Builds the message from the Handler's pool; when mHandler is null nothing is sent.
     */
    private void sendMessageDelay(int what, Object o, long delay) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.obj = o;
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Only the final chunk (isLast) is posted as CALLBACK_SUCCESS; earlier chunks are only
     * printed.
     */
    @Override
    public void onResult(String result, boolean isLast) {
        System.out.println(result.toString());
        if (isLast) {
            sendMessage(SpeechHandler.CALLBACK_SUCCESS, result);
        }
    }

    /**
     * A null error, or one without any of the three codes, goes to CALLBACK_ERROR.
     */
    @Override
    public void onError(String err) {
        // 录音权限错误码，跳转到权限提示界面(录音权限框架漏洞问题)
        if (err != null && (err.contains(NO_PERMISSION_CODE_1)
                || err.contains(NO_PERMISSION_CODE_2)
                || err.contains(NO_PERMISSION_CODE_3))) {
            sendMessage(SpeechHandler.NO_PERMISSION, err);
        } else {
            sendMessage(SpeechHandler.CALLBACK_ERROR, err);
        }
    }

    /**
     * Speech start moves the state to PROCESS via the Handler; speech end moves it back to
     * PREPARE.
     */
    @Override
    public void onBeginOfSpeech() {
        sendMessage(SpeechHandler.CALLBACK_START, null);
    }

    @Override
    public void onEndOfSpeech() {
        sendMessage(SpeechHandler.CALLBACK_END, null);
    }

    /**
     * Only the volume level is posted, boxed as an Integer; the byte array is not used.
     */
    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        sendMessage(SpeechHandler.CALLBACK_VOLUME, volume);
    }



    /**
     * Inner Handler created on the thread that runs onViewCreated; it runs all state changes
     * coming from recognizer callbacks, the timer and the presenter.
     */
    public class SpeechHandler extends Handler {
        static final int CALLBACK_LOADING = 0;
        static final int CALLBACK_START = 1;
        static final int CALLBACK_END = 2;
        static final int CALLBACK_SUCCESS = 3;
        static final int CALLBACK_ERROR = 4;
        static final int CALLBACK_VOLUME = 5;
        static final int CALLBACK_TIMER = 6;
        static final int CALLBACK_NO_VALID_CALENDAR = 7;
        static final int NO_PERMISSION = 8;

        @Override
        public void handleMessage(Message msg) {
            // Drops anything that arrives after onDestroyView, such as a message already being
            // dispatched.
            if (!isAlive) {
                return;
            }
            switch (msg.what) {
                case CALLBACK_LOADING:
                    onLoading();
                    break;
                case CALLBACK_START:
                    onStart();
                    break;
                case CALLBACK_END:
                    onEnd();
                    break;
                case CALLBACK_SUCCESS:
                    // A success message without text is re-posted as CALLBACK_ERROR with no
                    // payload.
                    if (msg.obj != null) {
                        String result = (String) msg.obj;
                        onSuccess(result);
                    } else {
                        sendEmptyMessage(CALLBACK_ERROR);
                    }
                    break;
                case CALLBACK_ERROR:
                    String err = null;
                    if (msg.obj != null) {
                        err = (String) msg.obj;
                    }
                    onError(err);
                    break;
                case CALLBACK_VOLUME:
                    if (msg.obj != null) {
                        Integer volume = (Integer) msg.obj;
                        onVolumeChanged(volume);
                    }
                    break;
                case CALLBACK_TIMER:
                    onTimeOut();
                    break;
                case CALLBACK_NO_VALID_CALENDAR:
                    onNoCalendar();
                    break;
                case NO_PERMISSION:
                    onNoPermission();
                    break;
            }
        }

        /**
         * Timer fired: stops analysis and returns to PREPARE; the timer message is one-shot and is
         * not re-armed here.
         */
        private void onTimeOut() {
            SpeechAgent.use().stopAnalysisSpeech();
            changeState(STATE.PREPARE);
            log("Stop by Timer");
        }

        /**
         * Vibrates and returns to PREPARE, which sets the WAITING_RESULT notice while the text is
         * analyzed.
         */
        private void onLoading() {
            CommonUtil.playAlertVibrate(getActivity());
            changeState(STATE.PREPARE);
        }

        /**
         * Enters the blocking state; changeState then shows the no-calendar dialog.
         */
        private void onNoCalendar() {
            changeState(STATE.NO_VALID_CALENDAR);
        }


        /**
         * Shows the permission dialog; its no button closes both the dialog and the screen.
         */
        private void onNoPermission(){
            final AskDialog permissionDialog = Utility.getPermissionDialog(getActivity(), R.string.msg_record_framework_bug);
            permissionDialog.setNoButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                    dismiss();
                }
            });
            permissionDialog.show();
        }

        private void onStart() {
            changeState(STATE.PROCESS);
        }

        private void onEnd() {
            changeState(STATE.PREPARE);
        }

        /**
         * Empty text goes straight to the failure path; otherwise the screen shows waiting and the
         * text is sent for analysis, whose callbacks check isAlive first.
         */
        private void onSuccess(String result) {
            if (TextUtils.isEmpty(result)) {
                onError(mNoticeFailed);
            } else {
                onLoading();

                SpeechAgent.use().analysisText(result, new retrofit.Callback<NLPResult>() {
                    @Override
                    public void success(NLPResult result, Response response) {
                        if (isAlive) {
                            // A result without a time records a different statistics event from
                            // one with a time.
                            if (result.getTime() == null) {
                                KSOStatistics.onEvent(getContext(), "EVENT-VIEW_SPEECH-05");
                            } else {
                                KSOStatistics.onEvent(getContext(), "EVENT-VIEW_SPEECH-04");
                            }
                            // RESULT must be set before modelNeedPopulate, because dataUpdated
                            // fills the views only in RESULT state; SUCCESS then fades the result
                            // area in.
                            changeState(STATE.RESULT);
                            setResultCode(RESULT_CODE.SUCCESS);
                            mPresenter.modelNeedPopulate(2, result);
                        }
                    }

                    // A network failure is handled like any recognition failure.
                    @Override
                    public void failure(RetrofitError error) {
                        if (isAlive) {
                            KSOStatistics.onEvent(getContext(), "EVENT-VIEW_SPEECH-05");
                            error.printStackTrace();
                            onError(mNoticeFailed);
                        }
                    }
                });
            }
        }

        /**
         * The err text is not shown; the notice always becomes mNoticeFailed through
         * setResultCode(FAILED), and the result area fades out.
         */
        private void onError(String err) {
            changeState(STATE.RESULT);
            setResultCode(RESULT_CODE.FAILED);
        }

        /**
         * Passes the level straight to the volume view.
         */
        private void onVolumeChanged(int volume) {
            mVolumeView.setVolume(volume);
        }

    }

    /**
     * Screen states; only changeState assigns mState, and NO_VALID_CALENDAR blocks
     * prepareToListen.
     */
    private interface STATE {
        int PREPARE = 0;
        int PROCESS = 1;
        int RESULT = 2;
        int PAUSE = 3;
        int NO_VALID_CALENDAR = 4;
    }

    /**
     * Result codes; setResultCode maps each one to the notice text, hint visibility and fade
     * direction.
     */
    private interface RESULT_CODE {
        int NONE = 0;
        int SUCCESS = 1;
        int FAILED = 2;
        int WAITING_RESULT = 3;
    }

    /**
     * NO_VALID_CALENDAR first calls cancelSpeech, which runs the full PAUSE change, and only then
     * overwrites mState, so the later prepareToListen check sees the blocking state; cancelling
     * the dialog closes the screen.
     */
    private void changeState(int state) {
        if (mState != state) {
            if (state == STATE.NO_VALID_CALENDAR) {
                // TODO: 语音状态一旦切换到 NO_VALID_CALENDAR 这个状态不能再跳转到其他状态
                cancelSpeech();
                mState = state;
                Utility.getNoValidCalendarDialog(getActivity(), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        dismiss();
                    }
                }).show();
            } else {
                mState = state;

                // RESULT and PAUSE stop the timer and show the mic icon; PROCESS and PREPARE show
                // the volume view. RESULT leaves the result code alone so its caller can set
                // SUCCESS or FAILED.
                if (mState == STATE.RESULT) {
                    stopTimer();

                    setVoiceArea(false);
                    log("RESULT");
                } else if (mState == STATE.PAUSE) {
                    setResultCode(RESULT_CODE.NONE);
                    stopTimer();

                    setVoiceArea(false);
                    log("PAUSE");
                } else if (mState == STATE.PROCESS) {
                    setResultCode(RESULT_CODE.NONE);
                    setVoiceArea(true);
                    log("PROCESS");
                } else if (mState == STATE.PREPARE) {
                    setResultCode(RESULT_CODE.WAITING_RESULT);
                    setVoiceArea(true);
                    log("PREPARE");
                }

                // The volume view waves only while in PREPARE.
                mVolumeView.wave((mState == STATE.PREPARE));
            }
        }
    }

    /**
     * The volume view and the mic icon are never visible at the same time.
     */
    private void setVoiceArea(boolean isVolume) {
        if (isVolume) {
            mVolumeView.setVisibility(View.VISIBLE);
            mIvMic.setVisibility(View.GONE);
        } else {
            mVolumeView.setVisibility(View.GONE);
            mIvMic.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every pending timeout message, so a later onTimeOut cannot reset the state.
     */
    private void stopTimer() {
        if (mHandler != null) {
            mHandler.removeMessages(SpeechHandler.CALLBACK_TIMER);
        }
    }

    /**
     * Runs only when the code changes: it starts the fade, then sets the notice. SUCCESS leaves
     * the notice text as it was, and only NONE shows the hint.
     */
    private void setResultCode(int resultCode) {
        if (mResultCode != resultCode) {
            mResultCode = resultCode;

            startAnimations();

            switch (mResultCode) {
                case RESULT_CODE.FAILED:
                    // TODO 语音识别失败的状态
                    mTvNotice.setText(mNoticeFailed);
                    mTvHint.setVisibility(View.GONE);
                    break;
                case RESULT_CODE.SUCCESS:
                    break;
                case RESULT_CODE.WAITING_RESULT:
                    mTvNotice.setText(R.string.speech_dialog_waiting);
                    mTvHint.setVisibility(View.GONE);
                    break;
                case RESULT_CODE.NONE:
                    mTvNotice.setText(mNoticeEvent);
                    mTvHint.setVisibility(View.VISIBLE);
                    mTvHint.setText(mHint);
                    break;
            }
        }
    }



    /**
     * isAlive is cleared first so in-flight analysis callbacks do nothing; all pending Handler
     * messages, the timer included, are removed before the Handler is dropped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAlive = false;
        mPresenter.onDestroy();
        mPresenter = null;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Does nothing after onDetach has cleared the listener.
     */
    private void dismiss() {
        if (mListener != null) {
            mListener.dismiss();
        }
    }

    /*
       Utility
    */
    public final <T extends View> T find(int id) {
        // Returns null before onCreateView has set mView.
        try {
            if (mView != null) {
                return (T) mView.findViewById(id);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Logs at error level; concatenating with an empty string turns a null argument into the text
     * "null".
     */
    public void log(String s) {
        Log.e(TAG, "" + s);
    }

    /*
      Animation Construction
     */
    class SwitchAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * <p>Notifies the occurrence of another frame of the animation.</p>
         *
         * @param animation The animation which was updated.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Value runs between the start alpha and 0 or 1 under the decelerate interpolator.
            float curValue = (float) animation.getAnimatedValue();

            // Complementary fades: at 0.3 the result area is at 0.3 and the process area at 0.7.
            mLLResultArea.setAlpha(curValue);
            mLLProcessArea.setAlpha(1 - curValue);

            // With MAX_TRANSLATION of 40 and a value of 0.25 the offset is 10, so the result area
            // sits at 30 (rising to 0) and the process area at -10 (rising to -40).
            float curPositionOffset = curValue * MAX_TRANSLATION;

            mLLResultArea.setTranslationY(MAX_TRANSLATION - curPositionOffset);
            mLLProcessArea.setTranslationY(-curPositionOffset);
        }
    }

    class SwitchAnimationListener implements Animator.AnimatorListener {

        /**
         * <p>Notifies the start of the animation.</p>
         *
         * @param animation The started animation.
         */
        @Override
        public void onAnimationStart(Animator animation) {

        }

        /**
         * <p>Notifies the end of the animation. This callback is not invoked
         * for animations with repeat count set to INFINITE.</p>
         *
         * @param animation The animation which reached its end.
         */
        @Override
        public void onAnimationEnd(Animator animation) {

        }

        /**
         * <p>Notifies the cancellation of the animation. This callback is not invoked
         * for animations with repeat count set to INFINITE.</p>
         *
         * @param animation The animation which was canceled.
         */
        @Override
        public void onAnimationCancel(Animator animation) {

        }

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * @param animation The animation which was repeated.
         */
        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Static, so every instance shares it; set from a dimension resource in onViewCreated and read
     * on each animation frame.
     */
    private static float MAX_TRANSLATION;
}
