package com.velberia.calendar.dialog.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.android.calendar.share.ShareManager;
import com.velberia.calendar.R;
import com.velberia.util.AppUtils;

/**
 * Bottom sheet of the event-set screens that shares the set's link to a WeChat chat through
 * ShareManager, as a card opening wxAppPath (type: the mini program's version type, null for the
 * released one). Until the link is known (setURL), the share button does nothing.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private final String mDescription;
    private final String mTitle;
    private final Bitmap mThumb;
    private final String mWxAppPath;
    /**
     * Null stands for the released mini program and is sent as 0.
     */
    private final Integer mType;
    private String mUrl;

    public ShareDialog(Context context, String url, String description, String title, Bitmap thumb,
            String wxAppPath, Integer type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_event_set);
        mUrl = url;
        mDescription = description;
        mTitle = title;
        mThumb = thumb;
        mWxAppPath = wxAppPath;
        mType = type;
        findViewById(R.id.rl_share_to_wechat_friends).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /** allowAdd (1: any member may add events) is part of the set the server made the link for. */
    public ShareDialog(Context context, int allowAdd, String url, String description, String title, Bitmap thumb,
            String wxAppPath, Integer type) {
        this(context, url, description, title, thumb, wxAppPath, type);
    }

    /**
     * The link may arrive after the sheet is shown; until then a share tap leaves the sheet open
     * and does nothing.
     */
    public void setURL(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_share_to_wechat_friends) {
            if (TextUtils.isEmpty(mUrl)) {
                // Returns before dismiss, so the sheet stays open without a link.
                return;
            }
            ShareManager manager = ShareManager.getInstance(getContext());
            if (!manager.isWxInstalled()) {
                AppUtils.showToast(getContext(), R.string.wx_not_installed);
            }
            manager.share(mUrl, mWxAppPath, mTitle, mDescription, mThumb, mType == null ? 0 : mType);
        }
        // Cancel and a share both close the sheet.
        dismiss();
    }
}
