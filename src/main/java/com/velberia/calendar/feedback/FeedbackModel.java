/*
 * Stores, sends and fetches user feedback messages, with a lazily built singleton that wraps a
 * FeedbackDBOperator for the local table. Each public async method starts its own background
 * thread. Those threads send messages through FeedbackProtocol, record praise, clear history, or
 * turn picked images into small preview and larger compressed JPEG copies. checkMessagesAsync
 * pulls server messages newer than the last id kept in SharedPreferences, stores them and advances
 * that id. It then queues image messages on a thread pool that downloads, compresses and re-saves
 * them. Listeners are called from these worker threads, and all tasks share mContext and
 * mDBOperator.
 */
package com.velberia.calendar.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to mange data and business logic.
 */
public class FeedbackModel {

	public static final String FEEDBACK_FOLDER = "Feedback";
	public static final String FEEDBACK_PREFERENCE_NAME = "feedback";
	public static final String FEEDBACK_PREFERENCE_UUID = "uuid";
	public static final String FEEDBACK_PREFERENCE_LAST_ID = "last_id";
	private static final String TAG = "FeedbackModel";
	private static final String FEEDBACK_IMAGE_PREVIEW_PREFIX = "feedback_preview";
	private static final String FEEDBACK_IMAGE_COMPRESS_PREFIX = "feedback_compress";
	private static final String FEEDBACK_IMAGE_SUFFIX = ".jpeg";
	/**
	 * Ceiling on stored feedback rows; sendMessageAsync trims or refuses new messages against it,
	 * but resends skip the check.
	 */
	private static final int FEEDBACK_LIMIT_COUNT = 200;
	/**
	 * Sixty seconds in milliseconds; the "sent" toast shows at most once per such window.
	 */
	private static final int TOAST_FEEDBACK_SUCCESS_INTERVAL = 1000 * 60;
	private static FeedbackModel modelInstance = null;
	/**
	 * Millisecond timestamp pattern used to make image file names distinct from one call to the
	 * next.
	 */
	private SimpleDateFormat mFileFormate;
    /** 下载图片用到的缓存大小 */
    private static final int INPUT_BUFFER_SIZE = 4096;
	Context mContext;
	private OnMessageUpdateListener mOnMessageUpdateListener;

	FeedbackDBOperator mDBOperator;
	/**
	 * Size limits passed to FeedbackUtils.getScaleBitmap, the larger one for the copy that is
	 * uploaded and the smaller one for previews.
	 */
	private static final int MAX_COMPRESSED_IMAGE_SIZE = 700;
	private static final int MAX_PREVIEW_IMAGE_SIZE = 200;
	/**
	 * Time of the last batch that was allowed to toast; zero means the first batch always
	 * qualifies.
	 */
	private long mLastSendTime = 0;

	private FeedbackModel(Context context) {
		mContext = context;
		mDBOperator = new FeedbackDBOperator(mContext);
		mFileFormate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
	}

	/**
	 * Only the first caller's context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static FeedbackModel getInstance(Context context) {
		if (modelInstance == null) {
			modelInstance = new FeedbackModel(context);
		}

		return modelInstance;
	}

	/**
	 * Clears the context and listener, then drops the instance so the next getInstance builds a
	 * fresh model and database operator.
	 */
	public static void destroy() {
		modelInstance.onDistroy();
		modelInstance = null;
	}

	public void onDistroy() {
		mContext = null;
		mOnMessageUpdateListener = null;
	}

	/**
	 * Set message data changed listener.
	 *
	 * @param onMessageUpdateListener
	 *            lister
	 */
	public void setMessageUpdateLister(
			OnMessageUpdateListener onMessageUpdateListener) {
		mOnMessageUpdateListener = onMessageUpdateListener;
	}

	/**
	 * query all feedback message in database.
	 *
	 * @return cursor
	 */
	public Cursor queryAllMessages() {
		return mDBOperator.queryAllMessage();
	}

	/**
	 * Insert a feedback message to database, sync interface.
	 *
	 * @param message
	 *            feedback message
	 * @return inserted id
	 */
	public long insertMessage(FeedbackMessage message) {
		return mDBOperator.insertMessage(message);
	}

	/**
	 * Insert a list feedback message to database.
	 *
	 * @param message
	 *            message list
	 * @return insertion result, true success or not
	 */
	public boolean insertMessage(List<FeedbackMessage> message) {
		return mDBOperator.insertMessage(message);
	}

	/**
	 * update a feedback message
	 *
	 * @param messageForUpdate
	 *            message with value
	 * @param id
	 *            id of message
	 * @return the count of rows updated
	 */
	public int updateMessage(FeedbackMessage messageForUpdate, long id) {
		return mDBOperator.updateMessage(messageForUpdate, id);
	}

	public void deleteAllMessage() {
		mDBOperator.deleteALlMessage();
	}

	public void markAllMessageRead() {
		mDBOperator.markAllMessageRead();
	}

	/**
	 * send messages, async method.
	 *
	 * @param listener
	 *            listener called when data changed
	 */
	public void sendMessageAsync(final List<FeedbackMessage> lstMsgs,
			final OnMessageUpdateListener listener, final boolean resend,
			final String currentAccount, final String nickName) {

		// Null or empty input starts no thread and never calls the listener.
		if (lstMsgs == null || lstMsgs.size() == 0) {
			return;
		}

		Runnable sendTask = new Runnable() {
			@Override
			public void run() {
				// Example of the limit with 195 stored rows and 10 new messages: size becomes 5,
				// and only the first five are inserted and sent. At 200 or more rows the method
				// toasts and returns without calling the listener.
				int size = lstMsgs.size();
				if (!resend) {
					int feedbackCount = mDBOperator.getFeedbackCount();
					if (feedbackCount >= FEEDBACK_LIMIT_COUNT) {
						Utility.showToast(mContext, R.string.feedback_too_much);
						return;
					} else if (feedbackCount + size > FEEDBACK_LIMIT_COUNT) {
						size = FEEDBACK_LIMIT_COUNT - feedbackCount;
					}
				}

				boolean reloadMessage = false;
				for (int i = 0; i < size; i++) {
					FeedbackMessage message = lstMsgs.get(i);
					long _id;
					// New messages are inserted first to get a row id that the server reply is
					// written into; a resend reuses the row id already on the message.
					if (!resend) {
						_id = insertMessage(message);
					} else {
						_id = message._id;
					}

					// When offline, the inserted row stays with its original send state and the
					// loop goes on to the next message.
					if (Utility.isNetworkAvailable(mContext)) {
						FeedbackMessage newMessage = null;
						String word;
						// Function feedback is sent with an empty tag word, and every other
						// category with "bug".
						if (message.messagecategory == FeedbackMessage.MessageCategory.Function) {
							word = "";
						} else {
							word = "bug";
						}
						switch (message.type) {
						case Text:
							newMessage = FeedbackProtocol.sendMessage(
									message.content, word, mContext,
									currentAccount, nickName);
							break;
						case Image:
							newMessage = FeedbackProtocol.uploadImage(
									message.previewImagePath,
									message.compressImagePath,
									message.rawImagePath, word, mContext,
									currentAccount, nickName);
							break;
						case LogTxt:
							newMessage = FeedbackProtocol.uploadLog(
									message.filePath, word, mContext,
									currentAccount, nickName);
							break;
						default:
							break;
						}

						// A null reply leaves the row unchanged. A reply is written over the row
						// marked as Send, and any updated row arms the toast.
						if (newMessage != null) {
							newMessage.sendstate = FeedbackMessage.SendState.Send;
							int rows = updateMessage(newMessage, _id);
							if (rows > 0) {
								reloadMessage = true;
							} else {
								LogUtils.e(TAG,
										"ERROR : updating message sent failed");
							}
						}
					}

				}
				// The clock is stamped even if nothing was sent. Example: batches at 0 s, 30 s and
				// 90 s give toasts at 0 s and 90 s only, if each sent something.
				long sendTime = System.currentTimeMillis();
				if (sendTime - mLastSendTime > TOAST_FEEDBACK_SUCCESS_INTERVAL) {
					mLastSendTime = sendTime;
				} else {
					reloadMessage = false;
				}
				if (reloadMessage) {
					Utility.showToast(mContext, R.string.feedback_sent);
				}

				// Reached whether or not anything was sent; only the limit-reached path skips it.
				if (listener != null) {
					listener.afterMessageUpdate();
				}
			}
		};
		new Thread(sendTask).start();
	}

	/**
	 * Set a message as praise and send message to server, async method.
	 *
	 * @param refMessage
	 *            referrence message
	 * @param listener
	 *            message updated listener
	 */
	public void praiseMessageAsync(final FeedbackMessage refMessage,
			final OnMessageUpdateListener listener,
			final String currentAccount, final String nickName) {

		Runnable sendTask = new Runnable() {
			@Override
			public void run() {
				// The praise row is inserted and the referenced message is marked Praised before
				// any network call, so both persist even offline.
				String content = mContext.getResources().getString(
						R.string.feedback_user_praise);
				FeedbackMessage praiseMessage = new FeedbackMessage(content,
						new Date(), FeedbackMessage.Role.ClientSide);
				praiseMessage.messagecategory = FeedbackMessage.MessageCategory.Praise;
				praiseMessage.refid = refMessage.messageid;
				long _id = insertMessage(praiseMessage);
				refMessage.praiseState = FeedbackMessage.PraiseState.Praised;
				updateMessage(refMessage, refMessage._id);
				if (Utility.isNetworkAvailable(mContext)) {
					// The server reply overwrites the locally inserted praise row. Its category is
					// set again so that row stays marked Praise.
					FeedbackMessage newMessage = FeedbackProtocol
							.sendMessage(content, "praise", mContext,
									currentAccount, nickName);
					if (newMessage != null) {
						newMessage.sendstate = FeedbackMessage.SendState.Send;
						newMessage.messagecategory = FeedbackMessage.MessageCategory.Praise;
						int rows = updateMessage(newMessage, _id);
						if (rows <= 0) {
							LogUtils.e(TAG,
									"ERROR : praise message sent failed");
						}
					}
				}
				if (listener != null) {
					listener.afterMessageUpdate();
				}
			}
		};
		new Thread(sendTask).start();

	}

	public void deleteAllMessageAsync(final OnMessageUpdateListener listener) {
		Runnable deleteTask = new Runnable() {
			@Override
			public void run() {
				// Rows are deleted before the files; the listener runs after both finish.
				deleteAllMessage();
				clearFeedbackImage();
				if (listener != null) {
					listener.afterMessageUpdate();
				}
			}
		};
		new Thread(deleteTask).start();
	}

	/**
	 * Deletes only files whose full path starts with the home directory plus the preview prefix.
	 * Compressed copies and files in the Feedback subfolder are not matched.
	 */
	private void clearFeedbackImage() {
		String dir = FeedbackUtils.getHomeDirectory();
		File fileDir = new File(dir);
		if (fileDir.isDirectory()) {
			String[] files = fileDir.list();
			if (files == null || files.length == 0) {
				return;
			}
			String imageFilePrefix = dir + File.separator
					+ FEEDBACK_IMAGE_PREVIEW_PREFIX;
			for (int i = 0; i < files.length; i++) {
				try {
					File file = new File(dir + File.separator + files[i]);
					if (file.exists() && file.isFile()) {
						if (file.getAbsolutePath().startsWith(imageFilePrefix)) {
							file.delete();
						}
					}
				} catch (Exception e) {
					// A failure on one file is printed and the loop moves on to the rest.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compress images, async method.
	 *
	 * @param imagePathList
	 *            image path list before compressed
	 * @param imageList
	 *            compressed image list
	 * @param listener
	 *            listener called when compression completed
	 */
	public void compressImageAsync(final List<String> imagePathList,
			final List<FeedbackImage> imageList,
			final OnCompressCompletedListener listener) {

		// With no paths, no thread starts and onCompleted is never called.
		if (imagePathList == null || imagePathList.size() == 0) {
			return;
		}

		Runnable compressTask = new Runnable() {
			@Override
			public void run() {
				// imageList is filled on the worker thread, one entry per path in input order. It
				// is complete only when onCompleted fires.
				for (String imagePath : imagePathList) {
					FeedbackImage feedbackImage = new FeedbackImage();
					feedbackImage.setRawImagePath(imagePath);
					feedbackImage.setPreviewViewImagePath(buildCompressImage(
							imagePath, MAX_PREVIEW_IMAGE_SIZE,
							ImageType.PREVIEW_IMAGE));
					feedbackImage.setCompressedImagePath(buildCompressImage(
							imagePath, MAX_COMPRESSED_IMAGE_SIZE,
							ImageType.COMPRESSED_IMAGE));
					imageList.add(feedbackImage);
				}
				if (listener != null) {
					listener.onCompleted();
				}
			}
		};
		new Thread(compressTask).start();
	}

	private enum ImageType {
		PREVIEW_IMAGE, COMPRESSED_IMAGE
	}

	/**
	 * Builds a path from the home directory, the type prefix, the timestamp and ".jpeg", then
	 * writes the scaled bitmap at JPEG quality 50. The path is returned even when scaling gave
	 * null or the write failed, so the file may not exist.
	 */
	private String buildCompressImage(String rawImagePath, int imageMaxSize,
			ImageType imageType) {
		FileOutputStream out = null;
		String compressImagePath = null;
		try {
			File image = null;
			if (imageType == ImageType.PREVIEW_IMAGE) {
				compressImagePath = FeedbackUtils.getHomeDirectory()
						+ File.separator + FEEDBACK_IMAGE_PREVIEW_PREFIX
						+ mFileFormate.format(new Date())
						+ FEEDBACK_IMAGE_SUFFIX;
				image = new File(compressImagePath);
			} else if (imageType == ImageType.COMPRESSED_IMAGE) {
				compressImagePath = FeedbackUtils.getHomeDirectory()
						+ File.separator + FEEDBACK_IMAGE_COMPRESS_PREFIX
						+ mFileFormate.format(new Date())
						+ FEEDBACK_IMAGE_SUFFIX;
				image = new File(compressImagePath);
			} else {
				LogUtils.e(TAG, "unknown image type");
			}

			// An OutOfMemoryError while scaling or compressing is caught below and logged like an
			// IO failure.
			Bitmap bitmap = FeedbackUtils.getScaleBitmap(rawImagePath,
					imageMaxSize);
			if (bitmap != null) {
				out = new FileOutputStream(image);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
				out.flush();
			}

		} catch (FileNotFoundException e) {
			LogUtils.e(TAG,
					"ERROR : saving bitmap failed, file not found, bitmap:%s",
					compressImagePath);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e(TAG,
					"ERROR : saving bitmap failed, IO exception, bitmap:%s",
					compressImagePath);
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogUtils.e(TAG,
					"ERROR : saving bitmap failed, out of memory, bitmap:%s",
					compressImagePath);
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return compressImagePath;
	}

	//////////////////////////////////
	// sync data with server
	/////////////////////////////////
	public static String getLastId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FEEDBACK_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(FEEDBACK_PREFERENCE_LAST_ID, "0");
	}

	public static void setLastId(Context context, String lastId) {
		SharedPreferences preferences = context.getSharedPreferences(
				FEEDBACK_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(FEEDBACK_PREFERENCE_LAST_ID, lastId);
		// apply() writes asynchronously, so a getLastId on the same preferences sees the new value
		// at once.
		editor.apply();
	}

	/**
	 * Downloads the URL into the Feedback folder under the home directory and returns the file's
	 * canonical path. On a malformed URL or IO error, any partial file is deleted and null is
	 * returned.
	 */
	public static String getImageSavePath(String imageUrlStr, Context context, String dateline) {
		String imageSavePath;
		// Splits the URL on dots so the last piece becomes the file extension. For a URL ending in
		// ".png", the file is named with the current milliseconds plus ".png".
		String[] suffix = imageUrlStr.split("\\.");

        /** 保存下载图片的路径在通用目录下地址 */
        imageSavePath = FeedbackUtils.getHomeDirectory() + "/" + FEEDBACK_FOLDER;
        FeedbackUtils.buildFile(imageSavePath, true);

		InputStream is;
		HttpURLConnection con;
		FileOutputStream stream;
		File file = null;
		try {
			URL imageUrl = new URL(imageUrlStr);
			con = (HttpURLConnection) imageUrl
					.openConnection();
			is = con.getInputStream();

			file = new File(imageSavePath, System.currentTimeMillis()
					+ "." + suffix[suffix.length - 1]);
			stream = new FileOutputStream(file);
            // 用这个来控制读取流的长度
            byte[] buffer = new byte[INPUT_BUFFER_SIZE];
            int len;
            // Copies in 4096-byte chunks until read reports end of stream with -1.
            while ((len = is.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }

			if (stream != null) {
				stream.close();
			}
			if (is != null) {
				is.close();
			}
			return file.getCanonicalPath();

		} catch (MalformedURLException e) {
			LogUtils.e(TAG, "ERROR : saving ImageUrl failed ");
		} catch (IOException e) {
			LogUtils.e(TAG, "ERROR : read or write failed ");
		}

		if (file != null && file.exists()) {
			file.delete();
		}
		return null;
	}

	/**
	 * Download Image from server
	 *
	 * @param listener
	 *            listener called when a image message downloaded
	 */
	public void downloadImage(final List<FeedbackMessage> imageMessages,
			final OnMessageUpdateListener listener, final Context context, final FeedbackDBOperator dBOperator) {

		// With an unbounded queue the pool never grows past its two core threads; further
		// downloads wait in the queue.
		BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();

		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 6, 1, TimeUnit.SECONDS,
		    blockingQueue, new ThreadPoolExecutor.DiscardPolicy());
		for (final FeedbackMessage imageMessage : imageMessages) {
		    threadPool.execute(new Runnable() {
				@Override
				public void run() {
					// On failure a toast is shown, the row is left as it was and the listener is
					// not called.
					String imageSavePath =  getImageSavePath(imageMessage.imageUrl, context, imageMessage.dateline.toString());
				    if (imageSavePath == null) {
						Utility.showToast(mContext, R.string.load_image_fail);
					} else {
						imageMessage.rawImagePath = imageSavePath;
						imageMessage.previewImagePath = buildCompressImage(imageSavePath, MAX_PREVIEW_IMAGE_SIZE,
								ImageType.PREVIEW_IMAGE);
						imageMessage.compressImagePath = buildCompressImage(imageSavePath, MAX_COMPRESSED_IMAGE_SIZE,
								ImageType.COMPRESSED_IMAGE);
						// This row is updated by its messageid, unlike the send paths, which use
						// the local _id.
						dBOperator.updateMessage(imageMessage, imageMessage.messageid);
						if(listener!=null){
							listener.afterMessageUpdate();
						}
					}
				}
			});
		}
	}

	public void checkMessagesAsync(final Context context,
			final OnCheckMessageListener listener) {

		Runnable checkTask = new Runnable() {
			@Override
			public void run() {
				// When offline nothing runs and the listener is never called.
				if (Utility.isNetworkAvailable(context)) {
					boolean hasUnReadFeedback = false;
					FeedbackDBOperator dBOperator = null;
					try {
						dBOperator = new FeedbackDBOperator(context);
						// The unread flag starts from the local table and turns true if any
						// fetched message is unread.
						hasUnReadFeedback = dBOperator.hasUnreadMessage();
                        //重新获取最后本地记录id
                        String lastid = getLastId(context);
                        String uuid = FeedbackProtocol.getUUID(context);
                        List<FeedbackMessage> messages =
                            FeedbackProtocol.getMessage(uuid, lastid, context);
                        if (messages != null && messages.size() > 0) {
                            // Messages are stored before the last id advances; if getMessage
                            // throws, neither step happens.
                            dBOperator.insertMessage(messages);
							updateLastId(context, messages);
                            List<FeedbackMessage> imageMessages = new ArrayList<FeedbackMessage>();
							for (FeedbackMessage message : messages) {
								// Only messages whose type prints as "1" are sent on to download.
								if (message.type.toString().equals("1")) {
									imageMessages.add(message);
								}
								if (message.isread == FeedbackMessage.ReadState.UnRead) {
									hasUnReadFeedback = true;
								}
							}
							if (imageMessages.size() > 0) {
								// Downloads report to the model-wide listener, not the one passed
								// in. They run after the dispose in finally, so they use the
								// model's own operator rather than this dBOperator.
								downloadImage(imageMessages, mOnMessageUpdateListener, context, mDBOperator);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (dBOperator != null) {
							dBOperator.dispose();
						}

						// Called from finally, so the result up to any exception is still
						// reported.
						if (listener != null) {
							listener.onCheckResult(hasUnReadFeedback);
						}
					}
				}
			}

			// Stores the largest numeric messageid in the batch. For ids "12", "7" and a
			// non-numeric one, 12 is stored as "12"; if none parse, "0" is stored.
			private void updateLastId(Context context, List<FeedbackMessage> messages) {
				int newId = 0;
				for (FeedbackMessage msg : messages) {
					if (msg == null || msg.messageid == null)
						continue;
					int messageId = -1;
					try {
						messageId = Integer.parseInt(msg.messageid);
					} catch (Exception e) {

					}
					if (messageId > newId)
						newId = messageId;
				}

				FeedbackModel.setLastId(context, newId + "");
			}
		};

		new Thread(checkTask).start();
	}

	/**
	 * Called on a background thread after a send, praise, delete or image download changes the
	 * stored messages.
	 */
	public interface OnMessageUpdateListener {
		void afterMessageUpdate();
	}

	/**
	 * Fired once after every path in a compressImageAsync call has been processed.
	 */
	public interface OnCompressCompletedListener {
		void onCompleted();
	}

	/**
	 * Receives whether any unread feedback exists locally or among the messages just fetched.
	 */
	public interface OnCheckMessageListener {
		void onCheckResult(boolean hasUnread);
	}
}
