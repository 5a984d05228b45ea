/*
 * Bottom-anchored share dialog with two share targets and a cancel button. The constructor used
 * sets a mode flag, and that flag decides what a target click does. In promotion mode the click
 * goes to the caller's DialogCallback. In feedback mode the share goes straight through
 * ShareToWXHelper. With neither flag set, a UrlGetThread first fetches a URL. onCreate shortens
 * the description and picks a bitmap, then gives each target its own ShareViewListener carrying a
 * share-target number.
 */
package com.velberia.calendar.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.Utility;

import java.io.File;

public class ShareDialog extends Dialog
{
    View iconHaoyou;
    View iconQuan;
    View cancelButton;
    Bitmap mBitmap;
    Context mContext;
    String mTitle;
    String mShareDescription;
    String mUrl;
    String mUserId;
    long mNoteId;
    /**
     * isPromotion and isFeedback are set only by constructors, and the one-argument constructor
     * leaves both false, which selects the URL-fetch path.
     */
    boolean isPromotion;
    boolean isFeedback;
    String mBitmapUrl;
    DialogCallback mCallback;

    /**
     * Promotion mode: each share request is handed to the callback instead of being sent here.
     */
    public ShareDialog(DialogCallback callback, Context context, String url, String description, String title, Bitmap bitmap)
    {
        super(context, R.style.FeedbackShareDialog);
        mUrl = "test";
        mShareDescription = "test";
        mContext = context;
        mUrl = url;
        mShareDescription = description;
        mTitle = title;
        isPromotion = true;
        mBitmap = bitmap;
        mCallback = callback;
    }

    public ShareDialog(Context context)
    {
        super(context, R.style.FeedbackShareDialog);
        mUrl = "test";
        mShareDescription = "test";
        mContext = context;
    }

    /**
     * Feedback mode: bitmapUrl names the cached image file that a click marks for deletion.
     */
    public ShareDialog(Context context, String url, String description, String title, Bitmap bitmap, String bitmapUrl)
    {
        super(context, R.style.FeedbackShareDialog);
        mUrl = "test";
        mShareDescription = "test";
        mContext = context;
        mUrl = url;
        mShareDescription = description;
        mTitle = title;
        mBitmapUrl = bitmapUrl;
        mBitmap = bitmap;
        isFeedback = true;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        getWindow().setGravity(Gravity.BOTTOM);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the full width at the
        // bottom.
        getWindow().setLayout(-1, -2);
        iconHaoyou = findViewById(R.id.iv_share_haoyou);
        iconQuan = findViewById(R.id.iv_share_quan);
        cancelButton = findViewById(R.id.share_cancle_button);
        String shareDes = mShareDescription;
        // With no description, onCreate returns before any listener is attached, so the share and
        // cancel buttons do nothing.
        if (shareDes == null)
            return;
        Bitmap bitmap = null;
        // With no bitmap supplied, the launcher icon is decoded and used instead.
        if (mBitmap != null)
        {
            bitmap = mBitmap;
        } else
        {
            Resources r = mContext.getResources();
            int resid = 0;
            if (resid == 0)
                resid = R.drawable.ic_launcher;
            bitmap = BitmapFactory.decodeResource(r, resid);
        }
        // Longer descriptions keep their first 20 characters plus "...", so 25 characters become
        // 23.
        if (shareDes.length() > 20)
            shareDes = (new StringBuilder()).append(shareDes.substring(0, 20)).append("...").toString();
        // The numbers 0 and 1 are passed unchanged as shareTo to sendReq.
        iconHaoyou.setOnClickListener(new ShareViewListener(shareDes, bitmap, 0));
        iconQuan.setOnClickListener(new ShareViewListener(shareDes, bitmap, 1));
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public static interface DialogCallback
    {

        public abstract void sendReq(String url, String title, String description, Bitmap bitmap, int shareTo);
    }


    public class ShareViewListener
        implements android.view.View.OnClickListener
    {

        /**
         * Stays non-null while a URL fetch is pending, so repeat clicks don't start a second
         * thread.
         */
        private UrlGetThread thread;
        private int mShareTo;
        private String mDescription;
        /**
         * Shadows the dialog's mBitmap; inside onClick this is the resolved bitmap, including the
         * launcher-icon fallback.
         */
        private Bitmap mBitmap;



        public void onClick(View v)
        {
        	// The toast only informs the user; the share steps below still run.
        	if(!ShareToWXHelper.getInstance(mContext).isWXAppInstalled()){
        		Utility.showToast(mContext, R.string.wx_not_installed);
        	}
            if (ShareDialog.this.isPromotion)
            {
                if (mCallback != null)
                    mCallback.sendReq(mUrl, mTitle, mDescription, mBitmap, mShareTo);
                // Posting through the main-thread handler keeps dismiss() on the UI thread,
                // whichever thread runs this code.
                Utility.getMainThreadHandler().post(new Runnable() {

                    public void run()
                    {
                        dismiss();
                    }

                });
                return;
            }
            if (ShareDialog.this.isFeedback)
            {
                ShareToWXHelper.getInstance(mContext).sendReq(mUrl, mTitle, mDescription, mBitmap, mShareTo);
                Utility.getMainThreadHandler().post(new Runnable(){

                    public void run()
                    {
                        dismiss();
                    }

                });
                // The cached feedback image is only marked for deletion, and is removed when the
                // VM exits.
                File f = new File(FeedbackUtils.getCacheFilePath(mContext, mBitmapUrl));
                if (f.exists())
                    f.deleteOnExit();
               
            }else if(thread == null){
                // Fetches the share URL in the background; the result comes back through
                // onFetchUrl.
                thread = new UrlGetThread(mContext, mNoteId, mUserId, new UrlGetThread.ShareThreadCallBack() {

                    public void onFetchUrl(String url)
                    {
                        if (TextUtils.isEmpty(url))
                        {
                            Utility.showToast(mContext, R.string.vote_share_url_load_failed);
                        } else
                        {
                            String title = mContext.getString(R.string.circle_share_comments);
                            ShareToWXHelper.getInstance(mContext).sendReq(url, title, mDescription, mBitmap, mShareTo);
                            Utility.getMainThreadHandler().post(new Runnable() { public void run() {dismiss();}});
                        }
                        // Cleared on both success and failure, so a later click can start a new
                        // fetch.
                        thread = null;
                    }
                    
                }
                , 2);
                thread.start();
                
            }
            
        }

        public ShareViewListener(String description, Bitmap bitmap, int shareTo)
        {
            thread = null;
            mDescription = description;
            mBitmap = bitmap;
            mShareTo = shareTo;
       
        }
    }
}
