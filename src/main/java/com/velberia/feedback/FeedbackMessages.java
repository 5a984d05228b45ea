/*
 * Builds request maps for the feedback service, sends them through FeedbackClient, and turns the
 * responses into FeedbackMessage objects. Message listings and text messages go as plain form
 * fields. Image and log uploads pass through uploadMessage and prepareParams, which encrypt and
 * sign the concatenated field values and attach the file as a separate multipart part. Server
 * dates are parsed with one shared static formatter, and two helpers hand text or a file to
 * Bugtags instead.
 */
package com.velberia.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.velberia.calendar.R;
import com.bugtags.library.Bugtags;
import com.google.common.collect.Maps;
import com.android.calendar.state.CollectionUtils;
import com.velberia.crypto.AppConfig;
import com.velberia.crypto.StringEncryptor;
import com.velberia.device.DeviceId;
import com.velberia.log.LogUtils;
import com.velberia.modle.FeedbackItem;
import com.velberia.modle.FeedbackMessage;
import com.velberia.modle.GetMessageDetail;
import com.velberia.modle.GetMessageResponse;
import com.velberia.modle.NormalResponse;
import com.velberia.modle.SendMessageResponse;
import com.velberia.util2.GzipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedFile;

public class FeedbackMessages {

    /**
     * Server timestamps must match this pattern, and a string in any other form makes the callers'
     * parse throw ParseException.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Fetches up to 20 messages after lastid. On a null response, a nonzero errno or empty data it
     * returns an empty list, never null.
     */
    public static List<FeedbackMessage> listMessages(String userUuid, String lastid,
													 Context context) {
        List<FeedbackMessage> messagesList = new ArrayList<>();
        FeedbackMessage.ReadState state = FeedbackMessage.ReadState.UnRead;
        Map<String,Object> map = Maps.newHashMap();
		map.put("uuid",userUuid);
		map.put("num",String.valueOf(20));
		map.put("lastid",lastid);
		// A lastid of "0" flags every returned message Read, and any other value, null included,
		// leaves them UnRead.
		if("0".equals(lastid)){
			state = FeedbackMessage.ReadState.Read;
		}
        LogUtils.warn("FeedbackProtocol", "state:"+state);
		FeedbackClient requester = FeedbackClient.getInstance(context);
		GetMessageResponse<GetMessageDetail> response = requester.getMessage(map);
        if (response != null && response.getErrno()==0 && CollectionUtils.isNotEmpty(response.getData())) {
            String id;
			String text, type;
            Date date;
            FeedbackMessage.Role role;
            // One try covers the whole loop, so a dateline that fails to parse stops the loop
            // there, and the list keeps only the messages added before it.
            try {

                List<GetMessageDetail> messages = response.getData();
				for(int i=0;i<messages.size();i++){
					GetMessageDetail message = messages.get(i);
                    id = message.getMessageid();
                    text = message.getContent();
                    type = message.getMessagetype();
                    date = dateFormat.parse(message.getDateline());
					role = FeedbackMessage.Role.fromString(message.getRole());
					if (type.equals("0")) {
                        messagesList.add(new FeedbackMessage(id, text, date, role, state));
                    } else if (type.equals("1")) {
                        text = AppConfig.getServerUrl(context) + context.getString(R.string.feedback_server_url) + text;
                        FeedbackItem portableFeedbackItem = new FeedbackItem(null,null, null, text);
                        messagesList.add(new FeedbackMessage(id, date, role, state, portableFeedbackItem));
                    } else {
                        LogUtils.error("FeedbackProtocol", "ERROR : the type of feedback message is abnormal!");
                    }
                }
            } catch (ParseException parseException) {
                parseException.printStackTrace();
            }

        }

        return messagesList;
    }

    public static FeedbackMessage sendTextMessage(String text, String category,
                                                  Context context,String accountId,String accountToken) {
        FeedbackMessage feedbackMessage = null;
		String appName = "WPSCalendar";
		SharedPreferences settings = context.getSharedPreferences(appName.replaceAll("/", "\\\\"), Context.MODE_PRIVATE);
		String passport = settings.getString("latest_user_server_id", null);
		String nickName = "";
		// Without a stored server id, both passport and nickname become "Anonymous"; otherwise the
		// nickname is the localized "me" string.
		if (TextUtils.isEmpty(passport)) {
			passport = "Anonymous";
			nickName = "Anonymous";
		}else{
			nickName = context.getString(R.string.me);
		}
		DeviceId deviceId = DeviceId.createDeviceInstance(context);
		Map<String,Object> map = Maps.newHashMap();
		map.put("uuid",deviceId.getDeviceId());
		map.put("messagetype", FeedbackMessage.ContentType.Text.toString());
		map.put("osversion",Build.VERSION.RELEASE);
		map.put("appversion", deviceId.getVersionName());
		map.put("passport", passport);
		map.put("nickname", nickName);
		map.put("role", FeedbackMessage.Role.ClientSide.toString());
		map.put("userid","");
		map.put("content", text);
		map.put("mobileType", Build.MODEL);
		map.put("word", category);
		map.put("str0",deviceId.getDeviceId());
		// str1 joins the passport with a fixed suffix: passport abc gives abc,wps; and an
		// anonymous user gives Anonymous,wps;.
		map.put("str1",passport+",wps;");
		map.put("str2",deviceId.getChannel());
		FeedbackClient requester = FeedbackClient.getInstance(context);
		NormalResponse<SendMessageResponse> response = requester.sendMessage(map);
        // A message object is built only when errno is 0, res is present, the message id is
        // non-null and the dateline parses; otherwise null is returned.
        if (response != null && response.getErrno() == 0
				&& response.getRes() != null) {
            String messageId = null;
            Date date = null;
            try {
                messageId = response.getMessageid();
                date = dateFormat.parse(response.getRes().getDateline());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (messageId != null && date != null) {
				// The returned message keeps the caller's text and the server's dateline, and is
				// marked Read.
				feedbackMessage = new FeedbackMessage(messageId, text, date,
                        FeedbackMessage.Role.ClientSide, FeedbackMessage.ReadState.Read);
            }
        }
        return feedbackMessage;
	}

	public static void sendFeedback(String content){
		try{
			// Exceptions thrown by the Bugtags call are caught and dropped, so the caller gets no
			// signal of failure.
			Bugtags.sendFeedback(content);
		}catch(Exception e){

		}
	}

    public static FeedbackMessage sendImageMessage(String imagePath, String compressImagePath,
                                                   String rawImagePath, String category,
                                                   Context context,String accountId,String accountToken) {
        FeedbackMessage feedbackMessage = null;
        // Only the compressed file is uploaded; the original and raw paths are kept only in the
        // local FeedbackItem.
        NormalResponse response = uploadMessage(FeedbackMessage.ContentType.Image,new File(compressImagePath),
                category, context,accountId,accountToken);
		if (response != null && response.getErrno() == 0 && response.getMessageid()!=null) {
			String messageId = response.getMessageid();
			FeedbackItem portableFeedbackItem = new FeedbackItem(
					imagePath, compressImagePath, rawImagePath, null);
			feedbackMessage = new FeedbackMessage(messageId, new Date(),
					portableFeedbackItem, FeedbackMessage.Role.ClientSide);
        }
        return feedbackMessage;
    }

    public static void sendFileFeedback(String filePath,String accountId,String accountToken){
        InputStream attachmentStream = null;
        try {
            try {
                attachmentStream = new FileInputStream(new File(filePath));
                Bugtags.sendFeedback(new Date().toString(), attachmentStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } finally {
            // The finally block closes the stream whether or not the Bugtags call throws, and a
            // missing file only prints a stack trace.
            if (attachmentStream  != null) {
                try {
                    attachmentStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static FeedbackMessage sendLogMessage(String logFilePath, String category,Context context,String accountId,String accountToken) {
        FeedbackMessage message = null;

        File logFile = new File(logFilePath);
        // A missing log file returns null before any network call.
        if (!logFile.exists()) {
            return null;
        }

        message = new FeedbackMessage(null, null, new Date(),
                FeedbackMessage.Role.ClientSide, FeedbackMessage.ReadState.Read);
        // Pre-filled with the failure text, so a failed upload still returns a displayable message
        // with a null id.
        message.content = context.getString(R.string.upload_log_failed);

        // upload log file
        NormalResponse response = uploadMessage(FeedbackMessage.ContentType.LogTxt, logFile, category,
                context,accountId,accountToken);
        if (response != null && response.getErrno() == 0  && response.getMessageid()!=null) {
            message.messageId = response.getMessageid();
            message.content = context.getString(R.string.upload_log_success);

            // upload successfully, delete the log file
            logFile.delete();
        }
        return message;
    }
	
    public static String getUuid(Context context){
    	DeviceId DeviceId = com.velberia.device.DeviceId.createDeviceInstance(context);
    	return DeviceId.getDeviceId();
    }

    private static NormalResponse uploadMessage(FeedbackMessage.ContentType type,
                                                File file, String category,
                                                Context context,String accountId,String accountToken) {
        context = context.getApplicationContext();
        DeviceId DeviceId = com.velberia.device.DeviceId.createDeviceInstance(context);
		Map<String,Object> map = Maps.newHashMap();
		map.put("uuid",DeviceId.getDeviceId());
		map.put("messagetype",type.toString());
		map.put("osversion",Build.VERSION.RELEASE);
		map.put("appversion",DeviceId.getVersionName());
		map.put("passport","");
		map.put("nickname",accountId);
		map.put("role",FeedbackMessage.Role.ClientSide.toString());
		map.put("userid","");
		map.put("mobileType",Build.MODEL);
		// The file goes into the map only so prepareParams can find it and turn it into the
		// multipart part; it is removed right after that call.
		map.put("file",file);
		map.put("word",category);
		map.put("str0",DeviceId.getDeviceId());
		// Unlike the text path, passport is empty, the account id fills nickname, and str1 uses
		// the ,pws; suffix, so account 42 gives 42,pws;.
		map.put("str1",accountId+",pws;");
		map.put("str2",DeviceId.getChannel());
		map.put("appid", FeedbackMessage.Platform.Android.toString());
		TypedFile multipart = prepareParams(map);
		// Removing the File keeps it out of the part map, since it travels separately as the file
		// part.
		map.remove("file");
        NormalResponse response = null;
		if(CollectionUtils.isNotEmpty(map)){
			FeedbackClient requester = FeedbackClient.getInstance(context);
			response = requester.uploadFile(map, multipart);
		}
		return response;

    }


	// Encrypts and signs the concatenated non-file values into "data"/"sign"; returns the file part.
	private static TypedFile prepareParams(Map<String,Object> map){
		StringBuilder builder = new StringBuilder();
		TypedFile multipart = null;
		if(CollectionUtils.isNotEmpty(map)){
			try {
				// Every non-file value is appended with no separator, in the HashMap's key
				// iteration order, and that string is what gets encrypted and signed.
				for(Iterator<?> it = map.keySet().iterator();it.hasNext();){
					Object key = it.next();
					Object value = map.get(key.toString());
					if(value instanceof File){
						multipart = new TypedFile("multipart/form-data", (File)value);
					}else{
						builder.append(value.toString());
					}
				}
				String data = StringEncryptor.encrypt(builder.toString());
				// The signature covers the encrypted string before any compression.
				String sign = StringEncryptor.signWithKey(data);
				builder.delete(0, builder.length() - 1);
				// Encrypted data longer than 200 characters is gzipped and flagged with c=1. For
				// example, 250 characters are compressed, while 150 are sent as they are with no c
				// field.
				if (data.length() > 200) {
					data = GzipUtils.gzipCompress(data);
					map.put("c", "1");
				}
				map.put("data", data);
				map.put("sign", sign);
			} catch (IOException e) {
				e.printStackTrace();
				multipart = null;
			}
		}
		return multipart;
	}

}
