/*
 * Singleton around the WeChat open SDK that shares a webpage link, plain text or an image to a
 * chat session or to the timeline. getInstance must run first, because it stores the application
 * context and creates and registers a fresh IWXAPI, which every send method uses. Each send builds
 * a WXMediaMessage and wraps it in a SendMessageToWX.Req with a timestamp transaction. Any type
 * other than TYPE_SCENE_TIME_LINE goes to a session. Thumbnails are PNG-encoded through
 * bmpToByteArray, which recycles the bitmap it encodes when asked.
 */
package com.android.calendar.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velberia.calendar.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class ShareToHelper {

    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_SCENE_TIME_LINE = 1;

    /**
     * Result codes returned by the send methods; sendReq returns 0 in every case.
     */
    public static final int RESULT_SUCCEED = 0;// 分享并跳转至微信成功
    public static final int RESULT_BITMAP_ERROR = 1;// 图片过大
    public static final int RESULT_NO_SUPPORT = 2;// 不支持该功能
    public static final int RESULT_FIALED = 3;// 生成图片失败

    public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
    public static final String APP_ID = "YOUR_WX_APP_ID";

    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private static ShareToHelper share = null;
    private Context mContext;

    /**
     * This stays null until getInstance runs, so every other instance method needs getInstance
     * called first.
     */
    private IWXAPI wxApi;
    private static final String URL_ERROR = "获取分享内容失败";
    // 微信朋友圈
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private ShareToHelper() {

    }

    public static ShareToHelper getInstance(Context mContext) {
        if (share == null) {
            share = new ShareToHelper();
        }
        // Keeping the application context rather than the caller's stops the static instance from
        // holding a short-lived context such as an Activity.
        share.mContext = mContext.getApplicationContext();
        share.initWXAPI();
        return share;
    }

    private void initWXAPI() {
        wxApi = WXAPIFactory.createWXAPI(mContext, APP_ID);
        wxApi.registerApp(APP_ID);
    }

    public boolean isWXAppInstalled() {
        return wxApi.isWXAppInstalled();
    }

    /**
     * True when the installed app reports a supported API level at or above
     * TIMELINE_SUPPORTED_VERSION.
     */
    public boolean isSupportSceneTimeline() {
        boolean result = (wxApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) ? true
                : false;
        return result;
    }

    /**
     * 三个分享方式：分享图片，文字，html
     */
    public static final int THUMB_SIZE = 150;
    public static final int DESCRIPE_SIZE = 20;
    /**
     * 32 * 1024 = 32768 bytes, the largest thumbnail byte array that the send methods pass on.
     */
    public static final int THUMB_MAX_SIZE = 32 * 1024;

    /**
     * Shares a webpage link with a title and description, without checking timeline support. The
     * thumbnail comes from bmp, or from the launcher icon when bmp is null or its PNG is too
     * large; a non-null bmp is recycled either way.
     */
    public int sendReq(String url, String title, String descripe, Bitmap bmp,
            int type) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = descripe;
        byte[] thumb = null;
        if (bmp == null) {
            thumb = bmpToByteArray(
                    BitmapFactory.decodeResource(mContext.getResources(),
                            R.mipmap.ic_launcher), true);
        } else {
            thumb = bmpToByteArray(bmp, true);
            // Example: a 40000-byte PNG exceeds 32768, so the launcher icon is encoded instead;
            // the icon's own size is not checked.
            if (thumb.length > THUMB_MAX_SIZE) {
                thumb = bmpToByteArray(BitmapFactory.decodeResource(
                        mContext.getResources(), R.mipmap.ic_launcher), true);
            }
        }
        msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_SCENE_TIME_LINE == type) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
        return 0;
    }

    public int senReqText(String text, int type) {
        int result = 0;
        // An unsupported timeline request returns RESULT_NO_SUPPORT before anything is built or
        // sent.
        if (TYPE_SCENE_TIME_LINE == type && !isSupportSceneTimeline()) {
            result = RESULT_NO_SUPPORT;
            return result;
        }
        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject(text);
        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.description = text;
        msg.mediaObject = textObj;
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_SCENE_TIME_LINE == type) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // 调用api接口发送数据到微信
        wxApi.sendReq(req);
        return result;
    }

    /**
     * The full bitmap goes into the image object and a 150x150 scaled copy becomes the thumbnail;
     * a null bmp is sent without a thumbnail.
     */
    public int senReqImage(Bitmap bmp, int type) {
        int result = 0;
        if (TYPE_SCENE_TIME_LINE == type && !isSupportSceneTimeline()) {
            result = RESULT_NO_SUPPORT;
            return result;
        }
        // The image object is built before bmp is recycled below.
        WXImageObject imageObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        if (bmp != null) {
            byte[] content = bmpToByteArray(Bitmap.createScaledBitmap(bmp,
                    THUMB_SIZE, THUMB_SIZE, true), true);
            // The scaled copy (inside bmpToByteArray) and bmp itself are both recycled here,
            // before the size check, so bmp is unusable after this call whatever the result.
            bmp.recycle();
            if (content.length > THUMB_MAX_SIZE) {
                // Example: a 40000-byte thumbnail returns RESULT_BITMAP_ERROR and no request is
                // sent.
                result = RESULT_BITMAP_ERROR;
                return result;
            }
            msg.thumbData = content;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_SCENE_TIME_LINE == type) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);

        return result;
    }

    /**
     * Encodes bmp as PNG, which is lossless, so the quality value of 100 has no effect. bmp must
     * be non-null, and with needRecycle true it cannot be used afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
            final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // The bytes are copied out before close, which has no effect on a ByteArrayOutputStream.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
