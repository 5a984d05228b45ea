/*
 * Talks to the feedback server over HTTP: it fetches a page of messages, posts a text message, and
 * uploads an image or log file, turning each JSON reply into FeedbackMessage objects. Every
 * request goes through the shared HTTP helper. Replies flagged as network or general errors are
 * ignored, and a reply counts as success only when its "errno" field equals STATUS_OK. Fetch and
 * text requests are sent as form pairs, while uploads build a map that holds the File itself and
 * send it to the upload endpoint. Server URLs are built lazily from string resources and cached in
 * static fields, and one static date format parses every "dateline" value.
 */
package com.velberia.calendar.feedback;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.feedback.FeedbackMessage.ReadState;
import com.velberia.calendar.feedback.FeedbackMessage.Role;
import com.velberia.calendar.feedback.FeedbackMessage.Type;
import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.email.statistics.KingsoftHttpUtils;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class keeps no per-instance state.
 */
public class FeedbackProtocol {
	private static final String TAG = "FeedbackProtocol" ;

	/**
	 * Form-field and JSON keys shared by requests and replies; changing any value changes what the
	 * server receives or what is read back.
	 */
	public final static String USER_ID = "userid";
	public final static String MESSAGE_TYPE = "messagetype";
	public final static String FILE = "file";
	public final static String APPID = "appid";
	public final static String OS_VERSION = "osversion";
	public final static String APP_VERSION = "appversion";
	public final static String PASSPORT = "passport";
	public final static String NICK_NAME = "nickname";
	public final static String ROLE = "role";
	public final static String CONTENT = "content";
	public final static String MOBILE_TYPE = "mobileType";
	public final static String UUID = "uuid";
	public final static String LAST_ID = "lastid";
	public final static String NUM = "num";
	public final static String MESSAGE_ID = "messageid";
    public final static String DATA = "data";
    /**
     * Reply field holding the status code; any value other than STATUS_OK is treated as a
     * server-side failure and leaves the result empty or null.
     */
    public final static String RESULT_CODE_KEY = "errno" ;
    public final static String WORD = "word" ;
    /**
     * These three travel under the generic field names str0 to str2 and carry the device id, the
     * account string and the app channel.
     */
    public final static String DEVICE_ID = "str0" ;
    public final static String ACCOUNT_ADDRESS_AND_PROTOCOL = "str1" ;
    public final static String CHANNEL = "str2" ;

	public final static int STATUS_OK = 0 ;
    /**
     * Endpoint URLs are filled on first use from the server base URL plus an API path resource;
     * later calls reuse the cached value and ignore the Context passed in.
     */
    private static String GET_ADDRESS = null;
    private static String SEND_ADDRESS = null;
    private static String UPLOAD_ADDRESS = null ;
    
    /**
     * Parses the "dateline" fields of fetch and send replies; a value that does not match this
     * pattern raises ParseException.
     */
    public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取服务器中的一批新消息
     * @param uuid
     * @param lastId
     * @param context
     */
    public static List<FeedbackMessage> getMessage(String uuid, String lastId,
            Context context) {
        // Stays empty on a network error or a non-zero errno; if parsing throws partway through,
        // the messages already added are still returned.
        List<FeedbackMessage> list = new ArrayList<FeedbackMessage>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(UUID, uuid));
        // Asks for a page of up to 20 messages after lastId.
        params.add(new BasicNameValuePair(NUM, String.valueOf(20)));
        params.add(new BasicNameValuePair(LAST_ID, lastId));

        // status
        FeedbackMessage.ReadState state = FeedbackMessage.ReadState.UnRead;
        // A lastId of "0" marks the first fetch, so everything it returns is stored as Read; any
        // later page, for example lastId "57", is stored as UnRead.
        if ("0".equals(lastId)) {
            state = FeedbackMessage.ReadState.Read;
        }LogUtils.w(TAG, "state:" + state);
        try {
            KingsoftHttpUtils httpUtils = KingsoftHttpUtils.getInstance(context) ;
            String result = httpUtils.sentHttpPostRequest(getGetAddress(context), params, false);
            // if a network error is found, nothing should be changed
            if (KingsoftHttpUtils.isErrorResult(result) || KingsoftHttpUtils.isNetErrorResult(result)) {
                // do nothing
            } else {
                JSONObject json = new JSONObject(result);
                if(json.getInt(RESULT_CODE_KEY) == STATUS_OK) {
                    JSONArray array = json.getJSONArray(DATA);
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
    
                        // getString throws JSONException when a key is missing, which ends the
                        // loop and keeps only the earlier items.
                        String id = object.getString(MESSAGE_ID);
                        String content = object.getString(CONTENT);
                        String type = object.getString(MESSAGE_TYPE);
                        Date date = sDateFormat.parse(object.getString("dateline"));
                        Role role = FeedbackMessage.Role.parseString(object.getString("role"));
    
                        // if the type of message is text
                        if (type.equals("0")) {
                            list.add(new FeedbackMessage(id, content, date, role, state));
    
                            // if the type of message is image
                        } else if (type.equals("1")) {
    
                            // For image messages the content is a path relative to the server base
                            // URL, so the full URL is the base plus the content, with no local
                            // paths set.
                            String imageUrlString = context.getString(R.string.feedback_server_url) + content;
                            FeedbackImage image = new FeedbackImage(null, null, null, imageUrlString);
                            list.add(new FeedbackMessage(id, date, role, state,	image));
    
                        } else {
                            // Unknown types are logged and skipped, so the list can be shorter
                            // than the reply array.
                            LogUtils.e(TAG, "ERROR : the type of feedback message is abnormal!");
                        }
                    }
                } else {
                    // if a server error is found, nothing should be changed
                }
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return list;
    }

	/**
	 * 发送一条文本消息
	 * @param content
     * @param word 发送surface view上出现的文字
	 * @param context
	 * @return 如果已经至少发送到服务器端了，则返回消息，否则返回空
	 */
	static FeedbackMessage sendMessage(String content, String word, Context context, String passport, String nickname) {
	    // Stays null unless the server accepted the message and its reply carried both a message
	    // id and a parsable dateline.
	    FeedbackMessage message = null ;
        
        // The latest stored user server id is used as the passport; when none is stored, passport
        // and nickname are both sent as "Anonymous", otherwise the nickname becomes the localized
        // R.string.me text whatever nickname was passed.
        String pp = CalendarPreference.get(context).getLatestUserServerID();
        if(TextUtils.isEmpty(pp)) {
            pp = "Anonymous";
            nickname = "Anonymous";
        } else {
            nickname = context.getString(R.string.me) ;
        }

        
		AppDeviceInfo deviceInfo = AppDeviceInfo.getTheAppDeviceInfo(context) ;
        // prepare the message to send
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String uuid = deviceInfo.getDeviceID();
		params.add(new BasicNameValuePair(UUID, uuid));
		String type = FeedbackMessage.Type.Text.toString() ;
		params.add(new BasicNameValuePair(MESSAGE_TYPE, type));
		String osversion = android.os.Build.VERSION.RELEASE;
		params.add(new BasicNameValuePair(OS_VERSION, osversion));
		String appVersion = deviceInfo.getAppVersionName() ;
		params.add(new BasicNameValuePair(APP_VERSION, appVersion));
		params.add(new BasicNameValuePair(PASSPORT, pp));
		params.add(new BasicNameValuePair(NICK_NAME, nickname));
		params.add(new BasicNameValuePair(ROLE, FeedbackMessage.Role.ClientSide.toString()));
		params.add(new BasicNameValuePair(USER_ID, ""));
		params.add(new BasicNameValuePair(CONTENT, content));
		String mobileType = android.os.Build.MODEL;
		params.add(new BasicNameValuePair(MOBILE_TYPE, mobileType));
        params.add(new BasicNameValuePair(WORD, word));
        params.add(new BasicNameValuePair(DEVICE_ID, deviceInfo.getDeviceID())) ;
        // The account field is the passport plus a fixed suffix, for example "Anonymous,wps;" for
        // an anonymous sender.
        params.add(new BasicNameValuePair(ACCOUNT_ADDRESS_AND_PROTOCOL, pp + 
                ",wps;"));
        params.add(new BasicNameValuePair(CHANNEL, deviceInfo.getAppChannelName())) ;
        
		KingsoftHttpUtils httpUtils = KingsoftHttpUtils.getInstance(context.getApplicationContext()) ;
		String result = httpUtils.sentHttpPostRequest(getSendAddress(context), params, false);
        
		String messageId = null;
		Date date = null ;
        // if a network error is found, nothing should be changed
        if (KingsoftHttpUtils.isErrorResult(result) || KingsoftHttpUtils.isNetErrorResult(result)) {
            // do nothing
        } else {
		
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt(RESULT_CODE_KEY) == STATUS_OK) {
					messageId = json.getString("messageid");

                    // The server timestamp sits in a nested "res" object; without it getJSONObject
                    // throws and no message is returned.
                    JSONObject object = json.getJSONObject("res");
                    date = sDateFormat.parse(object.getString("dateline")) ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
			    e.printStackTrace();
            }
		}

        if(messageId !=null && date != null) {
            // Returned messages are the sender's own, so they are stored as ClientSide and already
            // Read.
            message = new FeedbackMessage(messageId, content, date, Role.ClientSide, ReadState.Read);
        }
        
		return message;
	}

	/**
	 * 上传一张图片
	 * @param previewImagePath
	 * @param compressImagePath
	 * @param rawImagePath
     * @param word 发送surface view上出现的文字
     * @param  context
	 */
	static FeedbackMessage uploadImage(String previewImagePath, String compressImagePath, 
			String rawImagePath, String word, 
			Context context, String passport, String nickname){
		// Only the compressed image file is uploaded; the preview and raw paths are kept locally
		// in the returned message.
		FeedbackMessage f = null ;

		//upload pic
		String result = FeedbackProtocol.uploadFile(
				Type.Image, 
				new File(compressImagePath), 
				word, 
				context, passport, nickname);
        
        // if a network error is found, nothing should be changed
        if (KingsoftHttpUtils.isErrorResult(result) || KingsoftHttpUtils.isNetErrorResult(result)) {
            // do nothing
        } else {
		
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt(RESULT_CODE_KEY) ==  FeedbackProtocol.STATUS_OK) {
					String messageid = json.getString(FeedbackProtocol.MESSAGE_ID) ;
					// A missing messageid key makes getString throw JSONException, which is caught
					// below and leaves f null.
					if(messageid != null) {
                        FeedbackImage image = new FeedbackImage(previewImagePath, 
                        		compressImagePath, 
                				rawImagePath, 
                				null);
					    // The date is the local send time rather than a server timestamp, and the
					    // image has no remote URL.
					    f = new FeedbackMessage(
								messageid, 
								new Date(), 
								image, 
								FeedbackMessage.Role.ClientSide) ;
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return f ;
	}

    /**
     * Returns null when no file exists at logPath. Otherwise it returns a message whose text
     * reports failure, unless the server replies with STATUS_OK; in that case the id and success
     * text are set and the local log file is deleted.
     */
    static FeedbackMessage uploadLog(String logPath, String word, 
            Context context, String passport, String nickname){
        File logFile = null ;
        FeedbackMessage f = null ;
        logFile = new File(logPath) ;
        if(logFile.exists()){
            f = new FeedbackMessage(null, 
                    null, 
                    new Date(), 
                    FeedbackMessage.Role.ClientSide, 
                    FeedbackMessage.ReadState.Read) ;
            // Defaults to the failure text, so a network error or a JSON problem still yields a
            // displayable result with a null message id.
            f.content = context.getString(R.string.upload_log_failed) ;

            String result = FeedbackProtocol.uploadFile(
                    Type.LogTxt, 
                    logFile, 
                    word, 
                    context, 
                    passport, 
                    nickname);
            
            // if a network error is found, nothing should be changed
            if (KingsoftHttpUtils.isErrorResult(result) || KingsoftHttpUtils.isNetErrorResult(result)) {
                // do nothing
            } else {
		
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt(RESULT_CODE_KEY) ==  FeedbackProtocol.STATUS_OK) {
                        f.messageid = json.getString(FeedbackProtocol.MESSAGE_ID) ;
                        f.content = context.getString(R.string.upload_log_success) ;
                        logFile.delete() ;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } 
            
        }
        return f ;
    }
    
    /**
     * The device id from the app's device info doubles as the uuid sent with every request.
     */
    public static String getUUID(Context context) {
        AppDeviceInfo deviceInfo = AppDeviceInfo.getTheAppDeviceInfo(context) ;
        return deviceInfo.getDeviceID() ;
    }
    
    private static String getGetAddress(Context context) {
        if (GET_ADDRESS == null) {
        	GET_ADDRESS = context.getString(R.string.feedback_server_url)
					+ context.getString(R.string.feedback_api_getmessage);
        }
        return GET_ADDRESS;
    }

    private static String getSendAddress(Context context) {
        if (SEND_ADDRESS == null) {
        	SEND_ADDRESS = context.getString(R.string.feedback_server_url)
					+ context.getString(R.string.feedback_api_sendmessage);
        }
        return SEND_ADDRESS;
    }
    
    private static String getUploadAddress(Context context) {
        if(UPLOAD_ADDRESS == null) {
            UPLOAD_ADDRESS = context.getString(R.string.feedback_server_url) + 
            		context.getString(R.string.feedback_api_upload) ;
        }
        return UPLOAD_ADDRESS ;
    }

	/**
	 * 上传文件，包括图片、日志文件
	 * @param uploadType
	 * @param file
     * @param word 发送surface view上出现的文字
     * @param context
	 */
	private static String uploadFile(Type uploadType, File file, String word, 
	        Context context, String passport, String nickname) {
        // Device info and the HTTP helper are both obtained from the application context.
        Context appContext = context.getApplicationContext() ;
        AppDeviceInfo deviceInfo = AppDeviceInfo.getTheAppDeviceInfo(appContext) ;
	    HashMap<String, Object> mapPar = new HashMap<String, Object>() ;
	    mapPar.put(FeedbackProtocol.UUID, deviceInfo.getDeviceID()) ;
	    mapPar.put(FeedbackProtocol.MESSAGE_TYPE, uploadType.toString()) ;
	    mapPar.put(FeedbackProtocol.OS_VERSION, android.os.Build.VERSION.RELEASE) ;
	    mapPar.put(FeedbackProtocol.APP_VERSION, deviceInfo.getAppVersionName()) ;
	    mapPar.put(FeedbackProtocol.PASSPORT, "") ;
        mapPar.put(FeedbackProtocol.NICK_NAME, passport) ;
	    mapPar.put(FeedbackProtocol.ROLE, FeedbackMessage.Role.ClientSide.toString()) ;
	    mapPar.put(FeedbackProtocol.USER_ID, "") ;
	    mapPar.put(FeedbackProtocol.MOBILE_TYPE, android.os.Build.MODEL) ;
	    // The File object itself goes into the map, and the upload call sends it along with the
	    // text fields, encoded as UTF-8.
	    mapPar.put(FeedbackProtocol.FILE, file) ;
        mapPar.put(FeedbackProtocol.WORD, word) ;
        mapPar.put(FeedbackProtocol.DEVICE_ID, deviceInfo.getDeviceID()) ;
        mapPar.put(FeedbackProtocol.ACCOUNT_ADDRESS_AND_PROTOCOL, 
                passport + ",pws;");
        mapPar.put(FeedbackProtocol.CHANNEL, deviceInfo.getAppChannelName()) ;
	    // Only uploads include the appid field, set to the Android client type.
	    mapPar.put(FeedbackProtocol.APPID, FeedbackMessage.ClientType.Android.toString()) ;
	    
	    // upload
        KingsoftHttpUtils httpUtils = KingsoftHttpUtils.getInstance(appContext) ;
        // Returns the raw reply string; callers check it for error markers before parsing JSON.
        return httpUtils.upload(getUploadAddress(appContext), mapPar, Charset.forName("UTF-8")) ;
	}
}
