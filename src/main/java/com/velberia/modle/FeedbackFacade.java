/*
 * Gives screens one entry point to a shared FeedbackModel, obtained with the application context,
 * and to a soft-keyboard helper. The account id and token given to the constructor are passed on
 * in sendMessages and sendPraise, so callers supply only messages and callbacks. The other model
 * calls are forwarded unchanged. The static hasUnread flag is shared by every instance and is set
 * to false by FeedbackDao.markAllRead.
 */
package com.velberia.modle;

import android.content.Context;
import android.database.Cursor;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.velberia.log.LogUtils;

import java.util.List;

public class FeedbackFacade {
    FeedbackModel store;
    public static boolean hasUnread = false;

    String accountId;
    String accountToken;

    public FeedbackFacade(Context context, String accountId, String accountToken) {
        store = FeedbackModel.getInstance(context.getApplicationContext());
        this.accountId = accountId;
        this.accountToken = accountToken;
    }

    public Cursor queryMessages() {
        return store.queryMessages();
    }


    public void sendMessages(List<FeedbackMessage> msgList, FeedbackModel.SendCallback callback, boolean alreadyStored) {
        store.sendMessages(msgList, callback, alreadyStored, accountId, accountToken);
    }

    public void downloadImages(List<FeedbackMessage> msgList, FeedbackModel.SendCallback callback, Context context, FeedbackDao dao) {
        store.downloadImages(msgList, callback, context, dao);
    }

    public void clearAll(FeedbackModel.SendCallback callback) {
        store.clearAll(callback);
    }

    /**
     * alreadyStored is accepted but not passed on; store.sendPraise always stores the praise as a
     * new row.
     */
    public void sendPraise(FeedbackMessage msg, FeedbackModel.SendCallback callback, boolean alreadyStored) {
        store.sendPraise(msg, callback, accountId, accountToken);
    }

    public void loadPreviewImages(List<String> paths, List<FeedbackItem> items, FeedbackModel.DoneCallback callback) {
        store.loadPreviewImages(paths, items, callback);
    }

    public void closeDatabase() {
        store.closeDatabase();
    }

    /**
     * Returns after a warning when context is null. token is the window token handed to
     * hideSoftInputFromWindow, and flags 0 asks for no special hide behaviour.
     */
    public void hideKeyboard(Context context, IBinder token) {
        if (context == null) {
            LogUtils.warn(LogUtils.defaultTag, "context is invalid, do nothing");
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }
}
