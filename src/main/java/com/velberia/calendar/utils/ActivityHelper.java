/*
 * Keeps at most one app dialog open at a time through the shared static sDialog. Each show method
 * first cancels whatever dialog is current, then creates, stores and shows a new one;
 * dismissDialog and destroy clear the slot. All methods touch the same static field and show
 * Android dialogs, so they belong on the UI thread.
 */
package com.velberia.calendar.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public final class ActivityHelper {

    public static final int X_OFFSET = 0;

    public static final int Y_OFFSET = 20;
    private static Handler sMainThreadHandler;
    static Dialog sDialog;

    private ActivityHelper() {
    }


    /**
     * Uses cancel, so any cancel listener on the current dialog runs before it closes. The slot is
     * cleared even when no dialog was stored.
     */
    public static void dismissDialog() {
        if (sDialog != null) {
            sDialog.cancel();
        }
        sDialog = null;
    }


    public static void showMessageDialog(Context context, CharSequence msg) {
        dismissDialog();

        sDialog = new AlertDialog.Builder(context).
                setTitle("信息提示：")
                .setMessage(msg)
                .setPositiveButton("确定", null).create();

        sDialog.show();
    }

    public static void showConfirmDialog(Context context, CharSequence msg, final DialogInterface.OnClickListener listener) {
        dismissDialog();

        sDialog = new AlertDialog.Builder(context)
                .setTitle("信息提示：")
                .setMessage(msg)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", null).create();

        sDialog.show();
    }

    /**
     * A null message falls back to a default loading text. cancelable controls whether the back
     * key can dismiss the spinner.
     */
    public static void showProgressDialog(Context context, CharSequence msg, boolean cancelable) {
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (msg != null) {
            dialog.setMessage(msg);
        } else {
            dialog.setMessage("正在加载中...");
        }
        dialog.setCancelable(cancelable);
        sDialog = dialog;
        sDialog.show();
    }

    /**
     * Release any internal state held by this class.
     */
    public static void destroy() {
        // Unlike dismissDialog, this dismisses without cancelling, so no cancel listener runs, and
        // it acts only if the dialog is still showing.
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        sDialog = null;
    }

    /**
     * Formats the string resource with first and last as its two format arguments.
     */
    public static String getTitle(Context context, int strId, int first, int last) {

        String title = context.getResources().getString(strId, first, last) + "";

        return title;
    }


}
