/*
 * Hosts the feedback conversation. It builds a FeedbackFacade for the current user, wires the
 * custom action bar and adds a FeedbackConversationFragment into content_fragment. As HomeListener
 * it takes a flag from the fragment and swallows the back key while that flag is true.
 * startFeedback is an entry point that starts a background load, which sets the unread flag, and
 * opens this screen.
 */
package com.velberia.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.modle.EmptyParcelable;
import com.velberia.modle.FeedbackFacade;
import com.velberia.modle.FeedbackModel;
import com.velberia.util.ViewUtils;

public class FeedbackHomeActivity extends BaseActivity implements View.OnClickListener, HomeListener {

    private FeedbackFacade feedbackModel;
    private FeedbackConversationFragment conversationFragment;
    private RelativeLayout actionBarLayout;
    private TextView titleView;
    private View deleteAllView;
    private int currentType = -1;
    boolean finishOnBack = false;

    public static void startWithAccount(final Context context, final EmptyParcelable account) {
        final Intent intent = new Intent(context, FeedbackHomeActivity.class);

        // The account extra may be null, as startFeedback passes.
        intent.putExtra("account", account);
        context.startActivity(intent);
    }

    public static void startFeedback(final Context context) {
        FeedbackModel aModel = FeedbackModel.getInstance(context.getApplicationContext());
        // The load goes through the app-wide model, and its callback only sets the unread flag
        // that the fragment clears in onStart. The activity starts at once, without waiting for
        // the load.
        aModel.loadMessages(context, new FeedbackModel.LoadCallback() {

            @Override
            public void onLoaded(final boolean ret) {
                FeedbackFacade.hasUnread = ret;
            }
        });
        startWithAccount(context, null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_home_activity);
        // The id and the display name both come from the same string.
        String currentId = getString(R.string.me);
        String name = getString(R.string.me);
        feedbackModel = new FeedbackFacade(this, currentId, name);
        initActionBar();
        showConversation();
    }

    /**
     * Home and title both close the screen. The fragment also sets its own listener on delete_all,
     * which clears all messages.
     */
    private void initActionBar() {
        actionBarLayout = (RelativeLayout) findViewById(R.id.feedback_actionbar);
        titleView = (TextView) findViewById(android.R.id.title);
        View homeBtn = actionBarLayout.findViewById(android.R.id.home);
        homeBtn.setOnClickListener(this);
        View titleViewStatic = actionBarLayout.findViewById(android.R.id.title);
        titleViewStatic.setOnClickListener(this);
        deleteAllView = actionBarLayout.findViewById(R.id.delete_all);
        ViewUtils.setClickListener(deleteAllView, this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentType is -1 until showConversation sets it to 0.
        outState.putInt("current_type", currentType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case android.R.id.title:
        case android.R.id.home:
            finish();
            break;
        default:
        }
    }

    public void showConversation() {
        currentType = 0;
        if (titleView != null) {
            titleView.setText(R.string.feedback_suggest);
        }
        if (deleteAllView != null) {
            deleteAllView.setVisibility(View.VISIBLE);
        }
        // Reuses a fragment the manager already holds, as after recreation, before making a new
        // one. The model is set every time, because a fragment rebuilt through the no-arg
        // constructor has none.
        if (conversationFragment == null) {
            conversationFragment = (FeedbackConversationFragment) getFragmentManager()
                    .findFragmentById(R.id.content_fragment);
        }
        if (conversationFragment == null) {
            conversationFragment = new FeedbackConversationFragment(this);
        }
        conversationFragment.setModel(feedbackModel);
        addFragment(conversationFragment);
    }

    public void addFragment(Fragment f) {
        // Adds the fragment only if it is not already added, so repeated calls do not stack
        // copies.
        if (!f.isAdded()) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_fragment, f, "");
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While finishOnBack is true, the back key is consumed and the activity stays open.
            // Otherwise the default handling runs.
            return finishOnBack ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setFinishOnBack(boolean finishOnBack) {
        this.finishOnBack = finishOnBack;
    }

}
