/*
 * Shows a list of discoverable event sets fetched from the server and lets the user subscribe to
 * or unsubscribe from each one. Once the activity exists, a single request for the first page is
 * sent if the network is up; a non-empty result replaces the adapter's list. Each row shows a
 * title, an image and a subscribe button whose label follows the set's subscribed flag; tapping
 * the button, after a login check, sends a subscribe or unsubscribe request and on success flips
 * that flag and redraws the list. Tapping a subscribed row opens that set's event list from the
 * locally stored copy.
 */
package com.velberia.calendar.eventSet;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.FileManageImageLoader;
import com.velberia.calendar.model.DiscoveryResult;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetResultItem;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareInfoResult;
import com.velberia.calendar.service.HttpServiceProxy;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoveryFragment extends Fragment {
    private final static String TAG = "DiscoveryFragment";
    private SwipeMenuRecyclerView mRecyclerView;
    private DiscoveryAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private List<EventSet> mEventSets;
    /**
     * Offset and page size go into the only request made, so just the first page, offset 0 with
     * size 20, is asked for.
     */
    private int mOffset = 0;
    private int mPageSize = 20;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter is created before the RecyclerView so it can be attached right away; it
        // reports zero rows until data arrives.
        mAdapter = new DiscoveryAdapter(getContext());

        View root = inflater.inflate(R.layout.fragment_discovery, container, false);
        mRecyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.discovery_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a network no request is sent and the list stays empty; there is no retry here.
        if (Utility.isNetworkAvailable(getActivity())) {
            HttpServiceProxy service = HttpServiceProxy.getInstance(getActivity().getApplicationContext());
            Map<String, Object> params = Maps.newHashMap();
            params = CommonUtil.buildHttpCommonParameters(getActivity(), params);
            params.put("offset", mOffset);
            params.put("page_size", mPageSize);
            service.getDiscovery(params, new Callback<Result<DiscoveryResult>>() {
                @Override
                public void success(Result<DiscoveryResult> discoveryResultResult, Response response) {
                    // A reply can arrive after the fragment is detached, so updating the list is
                    // skipped then.
                    if (isDetached()) {
                        LogUtils.w(TAG, "No fragment, no update!");
                        return;
                    }
                    if (CommonUtil.isResponseValid(discoveryResultResult)) {
                        DiscoveryResult result = discoveryResultResult.getData();
                        List<EventSet> eventSets = result.getEventSet();
                        // A null or empty result keeps whatever list is already shown rather than
                        // clearing it.
                        if (eventSets != null && !eventSets.isEmpty()) {
                            mEventSets = eventSets;
                            mAdapter.setList(mEventSets);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error == null) {
                        LogUtils.e(TAG, "request discovery failed!");
                    } else {
                        LogUtils.e(TAG, error.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Holds the list it is given, not a copy, and redraws everything on each setList; the click
     * handlers change the flags of these same objects in place.
     */
    class DiscoveryAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<EventSet> mDiscoveryList;
        private Context mContext;
        private final ImageLoader mImageLoader;

        public DiscoveryAdapter(Context context) {
            mContext = context;
            mImageLoader = ImageLoader.getInstance();
            // Makes sure the image loader is set up before rows call displayImage.
            FileManageImageLoader.ensureImageLoader(mContext);
        }

        public void setList(List<EventSet> eventSets) {
            mDiscoveryList = eventSets;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_discovery_item, parent, false);
            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Captured as final so the click listeners built for this row act on the set shown at
            // bind time.
            final EventSet eventSet = mDiscoveryList.get(position);
            String title = eventSet.getTitle();
            String titleImage = eventSet.getTitleImage();

            holder.mTitle.setText(title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only subscribed sets are opened; the full set is reloaded from local storage
                    // by its id, since the listed object comes from the server.
                    if (eventSet.isSubscribed() == 1) {
                        EventSet es = EventSet.restoreContentWithEventSetId(mContext, eventSet.getEventSetId());
                        CommonUtil.showEventSetEventListActivity(getActivity(), es);
                    }
                }
            });

            mImageLoader.displayImage(titleImage, holder.mTitleImage);

            holder.mSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the login check fails nothing is sent, so the button has no effect for a
                    // user who is not logged in.
                    if (CommonUtil.loginCheck(getActivity())) {
                        // The flag decides the direction: 1 means unsubscribe, any other value
                        // means subscribe.
                        if (eventSet.isSubscribed() == 1) {
                            HttpServiceProxy.getInstance(mContext).deleteEventSet(null, eventSet.getEventSetId(), new Callback<Result<EventSetResultItem>>() {
                                @Override
                                public void success(Result<EventSetResultItem> eventSetResultItemResult, Response response) {
                                    if (isDetached()) {
                                        LogUtils.w(TAG, "no view, no update!");
                                        return;
                                    }

                                    LogUtils.d(TAG, "DELETE event set: " + eventSetResultItemResult);
                                    if (!CommonUtil.isResponseValid(eventSetResultItemResult)) {
                                        Utility.showToast(mContext, mContext.getString(R.string.fail_to_unsubscribe));
                                    } else {
                                        // On a valid reply the local copy is removed, the flag is
                                        // cleared and the list redrawn, so the button label
                                        // switches back to subscribe.
                                        EventSet.deleteWithEventSetId(mContext, eventSet.getEventSetId());
                                        eventSet.setSubscribed(0);
                                        mAdapter.notifyDataSetChanged();
                                        Utility.showToast(mContext, mContext.getString(R.string.unsubscribe));

                                        //report event: 取消关注
                                        AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_DISCOVERY_LIST-02");
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    LogUtils.w(TAG, "error: " + error);
                                    Utility.showToast(mContext, mContext.getString(R.string.fail_to_unsubscribe));
                                }
                            });
                        } else {
                            HttpServiceProxy.getInstance(mContext).shareSubscribe(eventSet.getEventSetId(), new Callback<Result<ShareInfoResult>>() {
                                @Override
                                public void success(Result<ShareInfoResult> shareInfoResultResult, Response response) {
                                    if (isDetached()) {
                                        LogUtils.w(TAG, "no view, no update!");
                                        return;
                                    }

                                    // Code 0 is success: a sync is started, the set is marked
                                    // subscribed and the list redrawn.
                                    if (shareInfoResultResult.getCode() == 0) {
                                        //添加成功, 触发立即同步
                                        CommonUtil.commonSync(mContext);
                                        eventSet.setSubscribed(1);
                                        mAdapter.notifyDataSetChanged();
                                        Utility.showToast(mContext, R.string.success_to_subscribe);
                                        //report event: 关注成功
                                        AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_DISCOVERY_LIST-01");
                                    } else if (shareInfoResultResult.getCode() == 40202) {
                                        Utility.showToast(mContext, R.string.alread_subscribed);
                                        eventSet.setSubscribed(1);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        Utility.showToast(mContext, R.string.failed_to_subscribe);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Shows the network error's message if there is one, otherwise
                                    // the generic subscribe failure text.
                                    Utility.showToast(mContext, error != null ? error.getMessage() : mContext.getString(R.string.failed_to_subscribe));
                                }
                            });
                        }
                    }
                }
            }); // end of setOnClickListener

            // The label is set on every bind from the current flag, which is why
            // notifyDataSetChanged after a toggle is enough to update the button.
            if (eventSet.isSubscribed() == 1) {
                holder.mSubscribe.setText(R.string.subscribed);
            } else {
                holder.mSubscribe.setText(getString(R.string.subscribe));
            }
        }

        @Override
        public int getItemCount() {
            // A list not yet loaded (null) and an empty list both give zero rows.
            if (mDiscoveryList == null || mDiscoveryList.isEmpty()) {
                return 0;
            } else {
                return mDiscoveryList.size();
            }
        }
    }

    /**
     * Static, so it keeps no link to the fragment; it only caches the three child views found once
     * per row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mTitleImage;
        private TextView mTitle;
        private TextView mSubscribe;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitleImage = (ImageView) itemView.findViewById(R.id.title_image);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mSubscribe = (TextView) itemView.findViewById(R.id.subscribe);
        }
    }
}
