package com.android.calendar.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velberia.calendar.R;

import java.io.ByteArrayOutputStream;

/**
 * Shares to WeChat through its open SDK: a picture to a chat (0) or the timeline (1), or a link
 * as a mini program card, which older WeChat versions show as the web page.
 */
public class ShareManager {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String MINI_PROGRAM_ID = "YOUR_WECHAT_MINI_PROGRAM_ID";
    /** The longer side of a thumbnail; WeChat takes thumbnails of at most 32 KB. */
    private static final int THUMB_SIZE = 150;

    private static ShareManager instance;

    private final IWXAPI api;
    private final Context context;

    /**
     * Registration happens once per process, because only getInstance constructs this class.
     */
    private ShareManager(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton never holds on to an activity.
            instance = new ShareManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isWxInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean isWeChatInstalled() {
        return isWxInstalled();
    }

    /**
     * A link as a mini program card opening wxAppPath; type is the mini program's version type
     * (0 released).
     */
    public boolean share(String url, String wxAppPath, String title, String description, Bitmap thumb,
            int type) {
        WXMiniProgramObject program = new WXMiniProgramObject();
        program.webpageUrl = url;
        program.userName = MINI_PROGRAM_ID;
        program.path = wxAppPath;
        program.miniprogramType = type;
        WXMediaMessage message = new WXMediaMessage(program);
        message.title = title;
        message.description = description;
        // Without a bitmap, the launcher icon becomes the thumbnail; WeChat refuses a card without one.
        message.thumbData = thumbData(thumb != null ? thumb
                : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        return send(message, SendMessageToWX.Req.WXSceneSession);
    }

    /** The picture to a chat (scene 0) or to the timeline (scene 1). */
    public boolean shareBitmap(Bitmap bitmap, Bitmap thumb, int scene) {
        // Returns false without contacting WeChat. A null thumb sends the picture with no
        // thumbnail.
        if (bitmap == null) {
            return false;
        }
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        if (thumb != null) {
            message.thumbData = thumbData(thumb);
        }
        // Any scene other than 1 goes to a chat.
        return send(message, scene == 1 ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession);
    }

    private boolean send(WXMediaMessage message, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current millis tag the request so the response can be matched to it. Two sends
        // within one millisecond share the same tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        // True means the request was handed to WeChat, not that the user finished sharing.
        return api.sendReq(req);
    }

    private static byte[] thumbData(Bitmap bitmap) {
        // Scales the longer side down to at most 150 px and never enlarges. A 1080x1920 bitmap
        // gets 150/1920 = 0.078 and becomes 84x150.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max keeps a very thin image from rounding to a zero dimension, which
        // createScaledBitmap rejects.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }
}
