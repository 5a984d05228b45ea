/*
 * Shows memos in a list. A loader queries memos whose status is not 2, newest createdTime first,
 * and hands the cursor to a MemoAdapter. The add button opens AddMemoActivity after a login check.
 * Cancel resets the adapter to mode 0 and clears its selected ids, and the back image pops the
 * fragment back stack. The delete branch marks the selected ids with status 2, which the loader's
 * filter excludes. The fragment registers itself as the adapter's back-press listener, and the
 * mode field drives which toolbar views showMemoDrawer shows.
 */
package com.android.calendar.view;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.AddMemoActivity;
import com.android.calendar.BaseToolBarFragment;
import com.android.calendar.memo.MemoAdapter;
import com.android.calendar.memo.MemoQueryHandler;
import com.google.common.base.Joiner;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2.Memos;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.util.Set;

public class MemoDrawerFragment extends BaseToolBarFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, BackPressedListener {
    private RecyclerView recyclerView;
    private TextView addButton;
    private TextView cancelButton;

    private TextView titleView;
    private ImageView backImage;
    private ImageView statusBarImage;
    private MemoAdapter memoAdapter;

    private int mode = 0;//0普通模式   1编辑模式
    private BackPressedListener listener;//回退回调接口


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setMemoCursor(loader, data);
    }

    @Override
    public void onBackPressed() {
        onToolBarHidden();
    }


    private void onToolBarHidden() {
        // Does nothing when the back stack is empty. Otherwise it hides the keyboard, and it pops
        // only while the fragment is still added.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            CommonUtil.hideKeyboardFromActivity(getActivity());
            if (isAdded()) {
                getFragmentManager().popBackStack();
            }
        }
    }

    public MemoDrawerFragment() {
    }


    public void initResources() {
        // initLoader reuses a loader already running under 2116, so a recreated view reconnects to
        // it; results arrive in onLoadFinished.
        getLoaderManager().initLoader(2116, null, this);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set here because onAttach runs before onViewCreated, where initViews passes this
        // listener to the adapter.
        listener = this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_memo, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeDown();
            }
        });
        View navigatorBackIamge = view.findViewById(R.id.navigator_back_image);
        navigatorBackIamge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onToolBarHidden();
            }
        });
        return view;
    }


    private void showMemoDrawer() {
        // Only mode 0 is handled; other values leave the toolbar views as they are.
        switch (mode) {
            case 0:
                // The add button is shown only once the adapter exists, that is, after initViews.
                if (memoAdapter != null)
                    addButton.setVisibility(View.VISIBLE);
                backImage.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        initResources();
    }

    @Override
    public void onDestroyView() {
        // Destroying the loader before the views are torn down stops cursor callbacks from
        // reaching the adapter afterwards.
        getLoaderManager().destroyLoader(2116);
        super.onDestroyView();
    }


    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.memos);
        statusBarImage = (ImageView) view.findViewById(R.id.status_bar);
        // On KitKat only, the status bar placeholder gets full width and the translucent status
        // margin as its height; on every version it is then filled white.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = statusBarImage.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = getResources().getDimensionPixelSize(R.dimen.translucentStatusMargin);
                statusBarImage.setLayoutParams(params);
            }
        }
        statusBarImage.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // Created with no cursor; rows appear once the loader delivers one through setMemoCursor.
        memoAdapter = new MemoAdapter(getActivity(), null);
        memoAdapter.setListener(listener);
        recyclerView.setAdapter(memoAdapter);

        titleView = (TextView) view.findViewById(R.id.title);
        backImage = (ImageView) view.findViewById(R.id.navigator_back_image);
        backImage.setImageResource(R.drawable.ic_memo_back_selector);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        addButton = (TextView) view.findViewById(R.id.add);
        addButton.setOnClickListener(this);
    }

    public boolean refreshMenuIconFromUpgrade() {
        // Returns true when it takes the adapter out of mode 1, telling the caller the event is
        // handled. The fragment's own mode field is not changed.
        if (memoAdapter != null && memoAdapter.getMode() == 1) {
            memoAdapter .setMode(0);
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // When ensureLoggedIn returns false, the method returns here and skips the
                // showMemoDrawer call after the switch.
                if (WpsCalendarPrefs.ensureLoggedIn(getActivity())){
                    AnalyticsSender.sendEvent(getActivity(), "EVENT-MEMO-00");

                    //添加备忘
                    Intent intent = new Intent(getActivity(), AddMemoActivity.class);
                    getActivity().startActivity(intent);
                    break;
                }

                return;
            case R.id.delete:
                if (memoAdapter != null) {
                    Set<Long> selectedIds = memoAdapter.getSelectedIds();
                    // An empty selection only shows a toast and returns, without any update.
                    if (selectedIds.isEmpty()) {
                        AppUtils.showToast(getActivity(), getString(R.string.select_items_to_delete));
                        return;
                    }

                    // 状态 2 表示已删除
                    ContentValues values = new ContentValues(1);
                    values.put("status", 2);
                    // The where clause is built from the ids: {4, 9} gives "_id IN (4,9)". Setting
                    // their status to 2 lets the loader's status!=2 filter drop them from later
                    // results.
                    new MemoQueryHandler(getActivity()).startUpdate(
                            0, null, Memos.contentUri, values,
                            "_id IN (" + Joiner.on(",").join(selectedIds) + ")",
                            null);

                    mode = 0;
                    memoAdapter.setMode(0);
                    showMemoDrawer();
                }
                break;
            case R.id.cancel:
                mode = 0;
                memoAdapter.setMode(0);
                // Clearing the selection and calling refresh drops any marks left from mode 1.
                memoAdapter.selectedIds.clear();
                memoAdapter.refresh();
                break;
        }
        showMemoDrawer();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id gets null, so only loader 2116 is supported.
        if (id == 2116) {
            return new CursorLoader(getActivity(), Memos.contentUri, Memos.projection,
                    "status!=?", new String[]{String.valueOf(2)},
                    "createdTime DESC");
        }
        return null;
    }


    public void setMemoCursor(Loader<Cursor> loader, Cursor data) {
        // Cursors from other loaders are ignored; the memo loader's cursor is passed to the
        // adapter.
        if (loader.getId() == 2116) {
            memoAdapter.swapCursor(data);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 2116) {
            // Passing null replaces the adapter's cursor, which the loader is about to release.
            memoAdapter.swapCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        onSwipeDown();
    }


    private void onSwipeDown() {
    }
}
