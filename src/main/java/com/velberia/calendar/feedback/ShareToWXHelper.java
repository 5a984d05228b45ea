/*
 * Sends web links, plain text and images to WeChat chats or the timeline through the WeChat SDK.
 * getInstance keeps one shared helper, and each call swaps in the caller's context and creates and
 * registers a fresh IWXAPI, so every sender uses the latest caller's context. Each sender builds a
 * WXMediaMessage, wraps it in a SendMessageToWX.Req tagged with the current time, picks the scene
 * and hands the request to the API. bmpToByteArray turns bitmaps into PNG bytes for thumbnails.
 */
package com.velberia.calendar.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velberia.calendar.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 分享到微信好友或朋友圈
 */
public class ShareToWXHelper {
    public static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String URL_ERROR = "获取分享内容失败";
    private static ShareToWXHelper share = null;
    private Context context;
    private IWXAPI wxApi;
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    public static final int TYPE_FRIEND = 0;// 默认类型为发给微信好友
    public static final int TYPE_SCENE_TIME_LINE = 1;// 发送到朋友圈
    /**
     * These are the send methods' return codes: RESULT_SUCCEED once a request is handed over,
     * RESULT_BITMAP_ERROR for an oversized image thumbnail, and RESULT_NO_SUPPORT for a timeline
     * post the installed app cannot take.
     */
    public static final int RESULT_BITMAP_ERROR = 1;
    public static final int RESULT_NO_SUPPORT = 2;
    public static final int RESULT_FIALED = 3;
    public static final int RESULT_SUCCEED = 0;
    public static final int THUMB_MAX_SIZE = 32768;// 最大缩略图为32KB
    public static final int THUMB_SIZE = 150;
    public static final int DESCRIPE_SIZE = 20;// 描述信息最大长度20

    private ShareToWXHelper() {
    }

    public static ShareToWXHelper getInstance(Context ctx) {
        if (share == null) {
            share = new ShareToWXHelper();
        }
        share.context = ctx;
        share.initWXAPI();
        return share;
    }

    private void initWXAPI() {
        wxApi = WXAPIFactory.createWXAPI(context, APP_ID);
        wxApi.registerApp(APP_ID);
    }

    public boolean isWXAppInstalled() {
        return wxApi.isWXAppInstalled();
    }

    /**
     * Timeline posts are allowed when the installed app reports an API level of at least
     * TIMELINE_SUPPORTED_VERSION.
     */
    public boolean isSupportSceneTimeline() {
        return (wxApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION);
    }

    /**
     * 功能: 发送链接
     *
     * @return int 0 成功
     */
    public int sendReq(String resultUrl, String title, String description,
                      Bitmap resultBitmap, int scene) {
        // Unlike the text and image senders, this method does not check timeline support, and it
        // returns RESULT_SUCCEED whatever the API does with the request.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = resultUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // 缩略图过大或没有图片时使用APP图标
        if (resultBitmap != null) {
            // Passing true recycles resultBitmap, so the caller must not draw it afterwards.
            byte[] data = bmpToByteArray(resultBitmap, true);
            if (data.length > THUMB_MAX_SIZE) {
                data = bmpToByteArray(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_launcher),
                        true);
            }
            msg.thumbData = data;
        } else {
            msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_launcher), true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id that tags this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Any scene value other than TYPE_SCENE_TIME_LINE goes to a single chat.
        if (TYPE_SCENE_TIME_LINE == scene) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
        return RESULT_SUCCEED;
    }

    public int senReqText(String text, int scene) {
        // The check runs before any message is built, so an unsupported timeline post returns
        // RESULT_NO_SUPPORT without calling the API.
        if (TYPE_SCENE_TIME_LINE == scene && !isSupportSceneTimeline()) {
            return RESULT_NO_SUPPORT;
        }
        WXTextObject textObj = new WXTextObject(text);
        WXMediaMessage msg = new WXMediaMessage();
        msg.description = text;
        msg.mediaObject = textObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_SCENE_TIME_LINE == scene) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
        return RESULT_SUCCEED;
    }

    public int senReqImage(Bitmap bmp, int scene) {
        if (TYPE_SCENE_TIME_LINE == scene && !isSupportSceneTimeline()) {
            return RESULT_NO_SUPPORT;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // 设置缩略图
        if (bmp != null) {
            // Scales to a fixed 150×150 thumbnail regardless of the source aspect ratio.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            byte[] data = bmpToByteArray(thumbBmp, true);
            // bmpToByteArray has already recycled thumbBmp, so the original is recycled here only
            // when scaling produced a new bitmap; the same object is thus never recycled twice.
            if (thumbBmp != bmp) {
                bmp.recycle();
            }
            if (data.length > THUMB_MAX_SIZE) {
                return RESULT_BITMAP_ERROR;// 图片过大
            }
            msg.thumbData = data;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (TYPE_SCENE_TIME_LINE == scene) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
        return RESULT_SUCCEED;
    }

    /**
     * Encodes bmp as PNG, a lossless format for which Android ignores the quality value 100, and
     * recycles it after encoding if asked; bmp must not be null.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
                                        final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
