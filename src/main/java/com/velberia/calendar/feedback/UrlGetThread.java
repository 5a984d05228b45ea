/*
 * A named thread holding the context, article id, user id, result type and callback passed to its
 * constructor; ShareThreadCallBack is the interface that delivers a fetched result URL string.
 */
package com.velberia.calendar.feedback;

import android.content.Context;

public class UrlGetThread extends Thread{
	public static final int TYPE_RESULT = 1;
	public static final int TYPE_SHARE = 2;
	private Context mContext; 
	private String pUserId;
	private long pArticleId;
	private ShareThreadCallBack pShareThreadCallBack;
	private int mResultType;
	public UrlGetThread(Context ctx,long articleId,
			String userId,ShareThreadCallBack callBack,int resultType){
		super("gettingResultUrl");
		mContext = ctx;
		pShareThreadCallBack = callBack;
		pArticleId = articleId;
		pUserId = userId;
		mResultType = resultType;
	}
    @Override
    public void run() {
    }
    
    public interface ShareThreadCallBack{
		void onFetchUrl(String resultUrl);
	}

}
