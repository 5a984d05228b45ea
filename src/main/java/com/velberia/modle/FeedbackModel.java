/*
 * Coordinates the feedback conversation: local storage through FeedbackDao, sending through
 * FeedbackMessages, and preparing images, with the slow work run on background threads. Outgoing
 * messages are inserted first, sent when the network is available, and their rows are then
 * overwritten with the server's copy marked Send. Incoming messages are fetched after the largest
 * server id stored in SharedPreferences "feedback". Images among them are downloaded, and each one
 * gets a preview and a compressed JPEG before its row is updated by message id. Callbacks are
 * invoked on the worker thread that finished the work.
 */
package com.velberia.modle;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.velberia.calendar.R;
import com.velberia.crypto.StringUtils2;
import com.velberia.crypto.ThreadPools;
import com.velberia.feedback.FeedbackMessages;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util2.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FeedbackModel {
    /**
     * A lazily created single instance; the Context passed on the first getInstance call is the
     * one kept for the life of the object.
     */
    private static FeedbackModel instance = null;
    /**
     * Gives generated image file names millisecond precision, so two files written in the same
     * millisecond get the same name.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set through setListener; loadMessages hands it to downloadImages, so it fires once for each
     * image downloaded in the background.
     */
    private SendCallback listener;
    /**
     * 发送回调接口
     */
    public interface SendCallback {
        void onSent();  // 发送完成
    }

    /**
     * 数据加载回调方法
     */
    public interface LoadCallback {
        void onLoaded(boolean hasUnreadMessage);  // 通知加载完成
    }

    /**
     * Holds the time of the last sendMessages batch that showed or could show the "sent" toast; it
     * is used only for throttling that toast.
     */
    private long lastSendTime = 0;

    public static FeedbackModel getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackModel(context);
        }
        return instance;
    }

    Context context;
    FeedbackDao database;

    private FeedbackModel(Context context) {
        this.context = context;
        database = new FeedbackDao(context);
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
    }

    public void setListener(SendCallback listener) {
        this.listener = listener;
    }

    /**
     * 数据库操作函数
     */

    // 读取所有信息
    public Cursor queryMessages() {
        return database.queryNonPraise();
    }

    // 添加一条信息
    public long insertMessage(FeedbackMessage message) {
        return database.insert(message);
    }

    // 根据ID更新信息
    public int updateMessage(FeedbackMessage message, long id) {
        return database.updateById(message, id);
    }

    // 清空所有对话信息
    public void clearMessages() {
        database.deleteAll();
    }

    // 关闭数据库链接
    public void closeDatabase() {
        database.close();
    }


    /**
     * 缓存信息发送函数
     * 将传递进来的信息写入数据库，如果网络环境可用，再行发送
     *
     * @param messages 消息链表
     * @param callback 发送完毕后回调接口，不为null时回调（发送失败或成功都调用）
     */
    public void sendMessages(final List<FeedbackMessage> messages, final SendCallback callback, final boolean alreadyStored, final String accountId, final String accountToken) {
        // An empty or null list returns at once, and the callback is not invoked.
        if (messages == null || messages.size() == 0)
            return;

        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                int sendCount = messages.size();
                if (!alreadyStored) {
                    // Caps stored client messages at 200. With 190 already stored and 15 to send,
                    // sendCount becomes 10, so only the first 10 are handled. At 200 or more, a
                    // toast is shown and the task returns before reaching the callback.
                    int clientCount = database.countClientSide();
                    if (clientCount >= 200) {
                        AppUtils.showToast(context, R.string.feedback_too_much);
                        return;
                    } else if ((clientCount + sendCount) > 200) {
                        sendCount = 200 - clientCount;
                    }
                }

                boolean hasSent = false;

                for (int i = 0; i < sendCount; i++) {
                    FeedbackMessage message = messages.get(i);
                    long rowId = -1;
                    // Messages already in the database reuse their rowId; new ones get the rowId
                    // returned by the insert, which later identifies the row to overwrite.
                    if (!alreadyStored) {
                        rowId = insertMessage(message);
                    } else {
                        rowId = message.rowId;
                    }

                    // The network is checked per message. A message that is not sent keeps its
                    // UnSend row, so it can later be passed back with alreadyStored set to true.
                    if (AppUtils.isNetworkAvailable(context)) {
                        FeedbackMessage sentMessage = null;
                        // Only the Function category maps to an empty category string; Bugs and
                        // Praise both go out as "bug".
                        String category = message.category == FeedbackMessage.MessageCategory.Function ? "" : "bug";
                        switch (message.type) {
                            case Text:
                                sentMessage = FeedbackMessages.sendTextMessage(message.content, category, context, accountId,accountToken);
                                FeedbackMessages.sendFeedback(message.content);
                                break;
                            case Image:
                                sentMessage = FeedbackMessages.sendImageMessage(message.imagePath, message.compressImagePath, message.rawImagePath, category, context, accountId,accountToken);
                                FeedbackMessages.sendFileFeedback(message.compressImagePath, accountId, accountToken);
                                break;
                            case LogTxt:
                                sentMessage = FeedbackMessages.sendLogMessage(message.logText, category, context, accountId,accountToken);
                                FeedbackMessages.sendFileFeedback(message.logText, accountId, accountToken);
                                break;
                        }

                        // The server's returned message replaces the whole local row, so its id,
                        // date and paths take the place of the local ones. A null result leaves
                        // the row unchanged and UnSend.
                        if (sentMessage != null) {
                            sentMessage.sendState = FeedbackMessage.SendState.Send;
                            int changed = updateMessage(sentMessage, rowId);
                            if (changed > 0) {
                                hasSent = true;
                            } else {
                                LogUtils.error("FeedbackModel", "ERROR : updating message sent failed");
                            }
                        }
                    }
                }

                long nowTime = System.currentTimeMillis();
                // The toast is throttled to one per 60 seconds. lastSendTime is updated even when
                // nothing was sent. With batches at 0 s and 30 s, the second toast is suppressed;
                // a batch at 61 s shows it again.
                if (nowTime - lastSendTime > 60 * 1000) {
                    lastSendTime = nowTime;
                } else {
                    hasSent = false;
                }

                if (hasSent) {
                    AppUtils.showToast(context, R.string.feedback_sent);
                }
                if (callback != null) {
                    callback.onSent();
                }
            }
        });

    }

    /**
     * 点赞函数
     *
     * @param message
     * @param callback
     */
    public void sendPraise(final FeedbackMessage message, final SendCallback callback, final String accountId, final String accountToken) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                // The praise is stored as its own ClientSide text message in the Praise category,
                // whose refId points at the praised message's server id.
                String content = context.getResources().getString(R.string.feedback_user_praise);
                FeedbackMessage praise = new FeedbackMessage(content, new Date(), FeedbackMessage.Role.ClientSide);
                praise.category = FeedbackMessage.MessageCategory.Praise;
                praise.refId = message.messageId;
                long praiseRowId = insertMessage(praise);

                // The praised message is marked and persisted before any network call, so the
                // praise shows locally even when offline.
                message.praiseState = FeedbackMessage.PraiseState.Praised;
                updateMessage(message, message.rowId);

                if (AppUtils.isNetworkAvailable(context)) {
                    // The server copy overwrites the local praise row, and its category is forced
                    // back to Praise because the returned message defaults to Bugs.
                    FeedbackMessage sendPraise = FeedbackMessages.sendTextMessage(content, "praise", context, accountId, accountToken);
                    if (sendPraise != null) {
                        sendPraise.sendState = FeedbackMessage.SendState.Send;
                        sendPraise.category = FeedbackMessage.MessageCategory.Praise;
                        int changed = updateMessage(sendPraise, praiseRowId);
                        if (changed <= 0) {
                            LogUtils.error("FeedbackModel", "ERROR : praise message sent failed");
                        }
                    }
                }

                if (callback != null) {
                    callback.onSent();
                }
            }
        });
    }

    /**
     * 清空消息列表并删除预览图文件
     *
     * @param callback
     */
    public void clearAll(final SendCallback callback) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                // Rows are deleted first, then the preview files; the callback runs after both.
                clearMessages();
                deletePreviewFiles();

                if (callback != null) {
                    callback.onSent();
                }
            }
        });
    }

    /**
     * Removes only plain files in the external storage folder whose names start with
     * "feedback_preview". Compressed files and downloads in the "Feedback" subfolder are left in
     * place.
     */
    private void deletePreviewFiles() {
        final String folder = StorageUtils.getExternalStoragePath();
        File file = new File(folder);

        if (!file.isDirectory()) {
            return;
        }

        String[] files = file.list();
        if (files == null || files.length == 0) {
            return;
        }

        // Both the prefix and each file path are built from the same folder string, so the
        // startsWith test compares paths in the same form.
        final String prefix = folder + File.separator + "feedback_preview";
        for (int i = 0; i < files.length; i++) {
            try {
                File f = new File(folder + File.separator + files[i]);
                if (f.exists() && f.isFile() && f.getAbsolutePath().startsWith(prefix)) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载预览图
     *
     * @param paths
     */
    public void loadPreviewImages(final List<String> paths, final List<FeedbackItem> items, final DoneCallback callback) {
        // An empty list returns without invoking the callback.
        if (paths == null || paths.size() == 0)
            return;

        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    FeedbackItem item = new FeedbackItem();
                    item.setRawImagePath(path);
                    // Each path produces two files: a preview with argument 200 and a compressed
                    // copy with argument 700. The items are appended to the caller's list from the
                    // worker thread.
                    item.setImagePath(saveBitmap(path, 200, ImageType.PREVIEW_IMAGE));
                    item.setCompressImagePath(saveBitmap(path, 700, ImageType.COMPRESSED_IMAGE));

                    items.add(item);
                }

                if (callback != null) {
                    callback.onDone();
                }

            }
        });
    }

    private enum ImageType {
        PREVIEW_IMAGE, COMPRESSED_IMAGE
    }

    /**
     * 生成Bitmap和预览图文件
     *
     * @param path
     * @return 返回预览图文件路径
     */
    private String saveBitmap(String path, int sampleSize, ImageType type) {
        // The returned path is built before decoding and is returned even when decoding or writing
        // fails, so the file may not exist.
        String targetPath = null;
        if (type == ImageType.PREVIEW_IMAGE) {
            targetPath = StorageUtils.getExternalStoragePath() + File.separator + "feedback_preview" + dateFormat.format(new Date()) + ".jpeg";
        } else if (type == ImageType.COMPRESSED_IMAGE) {
            targetPath = StorageUtils.getExternalStoragePath() + File.separator + "feedback_compress" + dateFormat.format(new Date()) + ".jpeg";
        } else {
            LogUtils.error("FeedbackModel", "unknown image type");
        }

        File localFile = new File(targetPath);
        FileOutputStream out = null;
        try {
            Bitmap bitmap = StorageUtils.decodeSmallBitmap(path, sampleSize);
            // When decoding yields no bitmap, nothing is written and only the intended path is
            // returned.
            if (bitmap == null) {
                return targetPath;
            }

            out = new FileOutputStream(localFile);
            // Both image kinds are written as JPEG at quality 50.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
        } catch (FileNotFoundException e) {
            LogUtils.error("FeedbackModel", "ERROR : saving bitmap failed, file not found, bitmap:%s", targetPath);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.error("FeedbackModel", "ERROR : saving bitmap failed, IO exception, bitmap:%s", targetPath);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogUtils.error("FeedbackModel", "ERROR : saving bitmap failed, out of memory, bitmap:%s", targetPath);
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetPath;
    }

    public interface DoneCallback {
        void onDone();
    }

    // =================  图文消息下载功能  ===================
    /**
     * 拉取列表
     *
     * @param context
     * @param callback
     */
    public void loadMessages(final Context context, final LoadCallback callback) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                FeedbackDao dao = null;
                boolean unread = false;
                // Without a network, the task returns before the finally block, so the callback is
                // not invoked.
                if (!AppUtils.isNetworkAvailable(context))
                    return;

                try {
                    dao = new FeedbackDao(context);

                    unread = dao.hasUnreadItems();
                    // The stored last id defaults to "0", which marks the first fetch.
                    String lastId = getLastId(context);
                    List<FeedbackMessage> messages = FeedbackMessages.listMessages(FeedbackMessages.getUuid(context), lastId, context);
                    if (messages != null && messages.size() > 0) {
                        // 首页消息视为历史，但用户已留言时是客服的首次回复，标为未读
                        if ("0".equals(lastId) && dao.countClientSide() > 0) {
                            for (FeedbackMessage message : messages) {
                                message.readState = FeedbackMessage.ReadState.UnRead;
                            }
                        }
                        dao.insertAll(messages);
                        // The saved value is the largest numeric id in this batch, and the next
                        // fetch starts after it.
                        storeMaxId(context, messages);  // 保存新的列表请求的ID

                        List<FeedbackMessage> needDownload = new ArrayList<FeedbackMessage>();
                        for (FeedbackMessage message : messages) {
                            // "1" is ContentType.Image's code, so only image messages are queued
                            // for download.
                            if (message.type.toString().equals("1")) {
                                needDownload.add(message);
                            }

                            // unread combines the unread state already stored with any unread
                            // message in this batch.
                            unread = unread || message.readState == FeedbackMessage.ReadState.UnRead;
                        }

                        if (needDownload.size() > 0) {
                            // Downloads use the shared database and the listener set by
                            // setListener, not the local dao or the load callback.
                            downloadImages(needDownload, listener, context, database);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dao != null) {
                        dao.close();
                    }

                    // Because this sits in finally, the callback also runs after an exception,
                    // reporting whatever unread value was reached by then.
                    if (callback != null) {
                        callback.onLoaded(unread);
                    }

                }
            }

            // 保存最大的ID
            private void storeMaxId(Context context, List<FeedbackMessage> messages) {
                // Ids that fail to parse count as -1 and cannot raise max. For ids "12", "40" and
                // "x", "40" is stored; if none parse, "0" is stored.
                int max = 0;
                for (FeedbackMessage message : messages) {
                    if (message != null && message.messageId != null) {
                        int id = -1;
                        try {
                            id = Integer.parseInt(message.messageId);
                        } catch (Exception e) {
                        }

                        max = id > max ? id : max;
                    }
                }

                setLastId(context, max + "");
            }
        });
    }

    // 拉取意见反馈文本消息静态接口函数
    public static void fetchMessages(final Context context, final LoadCallback callback) {
        // Uses the shared instance but passes the given context along for the fetch itself.
        getInstance(context).loadMessages(context, callback);
    }

    /**
     * 获取最大的ID值，字符串类型，可能是字母信息
     *
     * @param context
     * @return
     */

    public static String getLastId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        return preferences.getString("last_id", "0");
    }

    /**
     * 保存最大的ID
     *
     * @param context 上下文
     * @param maxId   记录值
     */
    public static void setLastId(Context context, String maxId) {
        SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // apply writes asynchronously, so the new value is visible in memory at once but reaches
        // disk later.
        editor.putString("last_id", maxId).apply();
    }

    /**
     * 根据URL下载图片
     *
     * @param imageUrl 图片的URL
     * @param context  上下文
     * @return 返回本地文件路径，失败时返回null
     */
    public static String downloadImage(final String imageUrl, Context context, String date) {
        String rawPath = null;

        // A blank URL returns null without creating the directory or any file.
        if (StringUtils2.isBlank(imageUrl))
            return null;

        String[] temp = imageUrl.split("\\.");

        final String sysimg_dir = StorageUtils.getExternalStoragePath() + "/Feedback";
        StorageUtils.ensureFileExists(sysimg_dir, true);//创建图片目录
        File file = null;

        try {
            URL url = new URL(imageUrl); // 取得图片的URL

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream inputStream = conn.getInputStream();
            // The file name is the current time in milliseconds plus that extension, and it is
            // stored under the "Feedback" subfolder.
            file = new File(sysimg_dir, System.currentTimeMillis() + "."+temp[temp.length-1]);

            FileOutputStream outputStream = new FileOutputStream(file); // 创建图片的本地路径
            byte[] buffer = new byte[1024 * 4]; // 给inputStream流提供缓冲区——buffer
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) { // 遍历流中的所有字节，每次最多读取buffer.length个字节
                outputStream.write(buffer, 0, len); // 写入本地文件
            }
            if (outputStream != null) {
                outputStream.close(); // 读取完毕
            }
            if (inputStream != null) {
                inputStream.close(); // 读取完毕
            }
            rawPath = file.getCanonicalPath();//原始图片
            return rawPath;
        } catch (MalformedURLException e) {
            LogUtils.error("FeedbackModel", "ERROR : saving ImageUrl failed ");
        } catch (IOException e) {
            LogUtils.error("FeedbackModel", "ERROR : read or write failed ");
        }
        // 下载失败时删除不完整的文件
        if (file != null && file.exists()) {
            file.delete();
        }

        return null;
    }

    public void downloadImages(final List<FeedbackMessage> messages, final SendCallback callback, final Context context, final FeedbackDao dao) {
        // Each call makes its own pool. Because the queue is unbounded, no more than the two core
        // threads run downloads at once.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        final ThreadPoolExecutor executors = new ThreadPoolExecutor(2, 6,
                1, TimeUnit.SECONDS, queue, new ThreadPoolExecutor.DiscardPolicy());

        for (final FeedbackMessage message : messages) {
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    // A failed download shows a toast and skips the update and the callback for
                    // that message.
                    String rawPath = downloadImage(message.imageUrl, context, message.date.toString());

                    if (rawPath == null) {
                        AppUtils.showToast(FeedbackModel.this.context, R.string.load_image_fail);
                    } else {
                        message.rawImagePath = rawPath;
                        message.imagePath = saveBitmap(rawPath, 200, ImageType.PREVIEW_IMAGE);
                        message.compressImagePath = saveBitmap(rawPath, 700, ImageType.COMPRESSED_IMAGE);
                        // The row is matched by server message id, since messages inserted through
                        // insertAll carry no rowId here.
                        dao.updateByMessageId(message, message.messageId);

                        if (callback != null) {
                            callback.onSent();
                        }
                    }
                }
            });
        }

    }
}
