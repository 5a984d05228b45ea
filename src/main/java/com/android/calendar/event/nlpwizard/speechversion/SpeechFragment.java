/*
 * Runs the voice-input panel. onCreate builds a SpeechRecognitionPresenter from the activity, this
 * fragment as its view and a SpeechHandler. The presenter reports progress by posting numbered
 * messages, and the handler turns each one into a hint, volume or result update. The fragment
 * calls into the presenter on resume and on destroy, and its two result buttons pass the user's
 * choice to it. The panel controller gets the presenter as its listener whichever of setController
 * and onCreate runs first.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.event.nlpwizard.VolumeVisualizerView;
import com.android.calendar.event.nlpwizard.model.EventDraft;
import com.velberia.calendar.R;

import java.lang.ref.WeakReference;

/**
 * The speech panel shown while the voice button is held: it listens, shows the volume and what
 * was understood, and makes the event on "确定" or opens it for editing on "修改". The panel's
 * controller passes the gestures of the button on to the presenter.
 */
public class SpeechFragment extends Fragment implements SpeechContract.SpeechView, View.OnClickListener {

    private SpeechRecognitionPresenter presenter;
    private SpeechPanelController controller;
    /**
     * Final and built with the fragment, so the presenter made in onCreate always gets this
     * handler; its messages are dropped while getView() is null.
     */
    private final SpeechHandler handler = new SpeechHandler(this);

    private TextView hintView;
    private TextView resultView;
    private View resultActions;
    private VolumeVisualizerView volumeView;
    /**
     * Makes showHint pick speech_hint_cancel over speech_hint_listening; resetView clears it.
     */
    private boolean cancelMode;

    public static SpeechFragment newInstance() {
        return new SpeechFragment();
    }

    /** The controller that shows this panel; it gets the presenter as the listener of the button. */
    void setController(SpeechPanelController controller) {
        this.controller = controller;
        // The presenter is null until onCreate, and onCreate then hands it over itself; this
        // branch covers a controller set after onCreate.
        if (presenter != null) {
            controller.setListener(presenter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume and onDestroy use presenter without a null check, so it has to be created here
        // before either of them runs.
        presenter = new SpeechRecognitionPresenter(getActivity(), this, handler);
        if (controller != null) {
            controller.setListener(presenter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speech_panel, container, false);
        hintView = (TextView) view.findViewById(R.id.speech_hint);
        resultView = (TextView) view.findViewById(R.id.speech_result);
        resultActions = view.findViewById(R.id.speech_result_actions);
        volumeView = (VolumeVisualizerView) view.findViewById(R.id.speech_volume);
        view.findViewById(R.id.speech_modify).setOnClickListener(this);
        view.findViewById(R.id.speech_ensure).setOnClickListener(this);
        // resetView touches all four views, so it can only run after they are bound above.
        resetView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onConfirm is called only when the presenter reports itself inactive; an active presenter
        // is left alone.
        if (!presenter.isActive()) {
            presenter.onConfirm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued messages are removed first so none of them reaches the views after the fragment
        // is gone.
        handler.removeCallbacksAndMessages(null);
        // An active presenter gets cancelListening and then onCancel, in that order; an inactive
        // one gets neither call.
        if (presenter.isActive()) {
            presenter.cancelListening();
            presenter.onCancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Any other view that uses this listener falls through both branches and does nothing.
        if (v.getId() == R.id.speech_ensure) {
            presenter.saveAndNotify();
        } else if (v.getId() == R.id.speech_modify) {
            presenter.saveSilently();
        }
    }

    @Override
    public void showHint() {
        setHint(cancelMode ? R.string.speech_hint_cancel : R.string.speech_hint_listening);
    }

    @Override
    public void setCancelMode(boolean show) {
        cancelMode = show;
        showHint();
    }

    @Override
    public void resetView() {
        // Returns the panel to its idle look: cancel mode off, the start hint, no result text or
        // buttons, and the meter shown but still.
        cancelMode = false;
        setHint(R.string.speech_hint_start);
        resultView.setText(null);
        resultView.setVisibility(View.GONE);
        resultActions.setVisibility(View.GONE);
        volumeView.setAnimating(false);
        volumeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // A detached fragment has nothing to dismiss, and the fragment manager calls below need it
        // attached.
        if (!isAdded()) {
            return;
        }
        if (controller != null) {
            // With a controller the panel leaves through its animated hide. Without one the
            // fragment is removed at once, and commitAllowingStateLoss keeps that from throwing if
            // the activity has already saved its state.
            controller.hideWithAnimation(getFragmentManager());
        } else {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void setHint(int resId) {
        hintView.setText(resId);
    }

    /** The words became a draft: its title and time wait for "确定" or "修改". */
    private void showDraft(EventDraft draft) {
        // The meter is stopped and hidden so the result text takes its place.
        volumeView.setAnimating(false);
        volumeView.setVisibility(View.GONE);
        // A null title is shown as the no_title_text string.
        StringBuilder text = new StringBuilder(draft.getTitle() == null
                ? getString(R.string.no_title_text) : draft.getTitle());
        // A start time of -1 means none was recognised, so only the title line shows. Otherwise an
        // all-day draft gets FORMAT_SHOW_DATE | FORMAT_SHOW_WEEKDAY, a date with no time, and a
        // timed draft also gets FORMAT_SHOW_TIME.
        if (draft.getStartTime() != -1) {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | (draft.isAllDay() ? 0 : DateUtils.FORMAT_SHOW_TIME);
            text.append('\n').append(DateUtils.formatDateTime(getActivity(), draft.getStartTime(), flags));
        }
        resultView.setText(text);
        resultView.setVisibility(View.VISIBLE);
        resultActions.setVisibility(View.VISIBLE);
        // The hint is cleared so that only the result and its buttons show.
        hintView.setText(null);
    }

    /**
     * The presenter's messages: 0 listening, 1 speech began, 2 recording ended, 3 draft ready,
     * 4 no match, 5 network error, 6 volume, 9 recorder not available.
     */
    private static class SpeechHandler extends Handler {
        /**
         * Weak, so a message still in the queue does not keep a destroyed fragment alive.
         */
        private final WeakReference<SpeechFragment> owner;

        SpeechHandler(SpeechFragment fragment) {
            owner = new WeakReference<SpeechFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SpeechFragment fragment = owner.get();
            // With no fragment or no view the widgets are gone, so the message is dropped.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                // Both codes only refresh the hint, which follows the current cancel mode.
                case 1:
                    fragment.showHint();
                    break;
                case 2:
                    fragment.setHint(R.string.speech_hint_recognizing);
                    // The meter animates while recognition runs; codes 4, 5 and 9 each stop it
                    // again and show their own hint.
                    fragment.volumeView.setAnimating(true);
                    break;
                case 3:
                    fragment.showDraft((EventDraft) msg.obj);
                    break;
                case 4:
                    fragment.volumeView.setAnimating(false);
                    fragment.setHint(R.string.speech_no_match);
                    break;
                case 5:
                    fragment.volumeView.setAnimating(false);
                    fragment.setHint(R.string.speech_network_error);
                    break;
                case 6:
                    // obj has to be an Integer here, or the cast throws.
                    fragment.volumeView.setVolume((Integer) msg.obj);
                    break;
                case 9:
                    fragment.volumeView.setAnimating(false);
                    fragment.setHint(R.string.speech_no_permission);
                    break;
                // Any other code, such as 7 or 8, is ignored.
                default:
                    break;
            }
        }
    }
}
