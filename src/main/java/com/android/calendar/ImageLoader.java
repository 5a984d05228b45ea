/*
 * Loads a drawable for an event on a background thread and hands it back to the thread that first
 * created the loader. load packs the request into a message for a worker Handler running on a
 * HandlerThread. The worker fetches either a contact photo or a remote image, stores it in the
 * request and posts the same request back to the ImageLoader Handler. That Handler's handleMessage
 * sets the target's drawable and runs the callback. The singleton and its worker are created on
 * the first load with a non-null URI.
 */
package com.android.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.calendar.event.EventCursorMapper;
import com.velberia.log.LogUtils;
import com.velberia.util.CommonUtil;

import java.io.InputStream;

public class ImageLoader extends Handler{

    /**
     * Static so that load can post to it; it is set in the constructor, so it stays null until the
     * first load creates the instance.
     */
    private static Handler workerHandler;

    private static ImageLoader instance = null;
    
    /**
     * The implicit no-argument Handler constructor binds this instance to the looper of the thread
     * making the first load call, so every reply is handled on that thread. The worker gets its
     * own looper from the new HandlerThread.
     */
    private ImageLoader() {
        HandlerThread canceler = new HandlerThread("ContactsAsyncWorker");
        canceler.start();
        workerHandler = new ImageWorker(canceler.getLooper());
    }
    
    private static final class LoadRequest {
        public Context context;
        public EventCursorMapper.EventLoadCallback target;
        public Uri uri;
        /**
         * Written on the worker thread and read on the reply thread; it stays null when loading
         * failed.
         */
        public Object result;
        public Runnable callback;
    }
    
    /**
     * Loads on the worker thread; loadType 1 loads a remote image, 2 a contact photo.
     */
    public static final void load(Context context, EventCursorMapper.EventLoadCallback view, Runnable callback, 
            Uri url, int loadType) {
        // A null URI drops the request without running the callback.
        if (url != null) {
            LoadRequest request = new LoadRequest();
            request.context = context;
            request.target = view;
            request.uri = url;
            request.callback = callback;
            // The first request creates the singleton, which also starts the worker thread and
            // sets workerHandler.
            if (instance == null) {
                instance = new ImageLoader();
            }
            Message msg = ImageLoader.workerHandler.obtainMessage(-1);
            // arg1 carries the load type through both handlers; what stays -1 and is copied into
            // the reply.
            msg.arg1 = loadType;
            msg.obj = request;
            ImageLoader.workerHandler.sendMessage(msg);
        }
    }
    
    private class ImageWorker extends Handler {

        public ImageWorker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadRequest req = (LoadRequest) msg.obj;
            switch (msg.arg1) {
              case 2:
                // Contact photo
                InputStream inputStream = null;
                try {
                    inputStream = ContactsContract.Contacts.openContactPhotoInputStream(req.context
                            .getContentResolver(), req.uri);
                } catch (Exception e) {
                    Log.e("ContactsAsyncHelper", "Error opening photo input stream", e);
                }
                
                // Without a stream the result stays null, so the reply handler skips the drawable
                // and the callback.
                if (inputStream != null) {
                    req.result = Drawable.createFromStream(inputStream, req.uri.toString());
                } else {
                    req.result = null;
                }
                break;
              case 1:
                  // Remote image, sized to the target view
                  long startTime = System.currentTimeMillis();
                  LogUtils.error("EVENT_LOAD_IMAGE", "load start url:" + req.uri.toString());
                  // When there is no target view the size stays -1 for both dimensions.
                  int viewWidth = -1;
                  int viewHeight = -1;
                  if (req.target != null && req.target.view != null) {
                      viewWidth = req.target.view.getWidth();
                      viewHeight = req.target.view.getHeight();
                  }
                  // The thumbnail parameters are derived from the target view's current width and
                  // height.
                  Uri finalUri = CommonUtil.appendThumbnailParam(req.uri, viewWidth, viewHeight);
                  Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                  .loadImageSync(finalUri.toString(), CommonUtil.getPlainOptions());
                  long endTime = System.currentTimeMillis();
                  LogUtils.error("EVENT_LOAD_IMAGE", "load end url:" + finalUri.toString() + "    useTime:" + (endTime - startTime) + "ms");
                  if (bitmap != null) {
                      req.result = new BitmapDrawable(bitmap);
                  } else {
                      req.result = null;
                  }
                break;
            }
            
            // A reply is always posted, even when loading failed or the type was neither 1 nor 2;
            // it carries the same request object.
            Message reply = ImageLoader.this.obtainMessage(msg.what);
            reply.arg1 = msg.arg1;
            reply.obj = msg.obj;
            reply.sendToTarget();
        }
    }
    
    @Override
    public void handleMessage(Message msg) {
        LoadRequest req = (LoadRequest) msg.obj;
        switch (msg.arg1) {
          case 2:
            // A non-null result is the only case that updates the target and runs the callback.
            // The target is dereferenced here without a null check, unlike in the worker's type 1
            // branch.
            if (req.result != null) {
                req.target.drawable = (Drawable) req.result;
                if (null != req.callback) {
                    req.callback.run();
                }
            }
            break;
          case 1: 
            if (req.result != null) {
                req.target.drawable = (Drawable) req.result;
                if (null != req.callback) {
                    req.callback.run();
                }
            }
            break;
        }
    }
}
