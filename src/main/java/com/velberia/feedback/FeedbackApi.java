/*
 * Declares the Retrofit interface for the feedback service: two form-encoded POSTs fetch and send
 * messages, and one multipart POST uploads a file. Each path fixes the action and gid query
 * values.
 */
package com.velberia.feedback;

import com.velberia.modle.GetMessageDetail;
import com.velberia.modle.GetMessageResponse;
import com.velberia.modle.NormalResponse;
import com.velberia.modle.SendMessageResponse;

import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;

public interface FeedbackApi {
	/**
	 * Each map entry becomes one form field, and the caller builds the whole map.
	 */
	@FormUrlEncoded
	@POST("/api.php?action=post.getMessage&from=android&gid=11")
	GetMessageResponse<GetMessageDetail> getMessage(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("/api.php?action=post.sendMessage&gid=11")
	NormalResponse<SendMessageResponse> sendMessage(@FieldMap Map<String, Object> params);

	/**
	 * Multipart upload: the signed fields in the part map and the file as its own part.
	 */
	@Multipart
	@POST("/api.php?action=post.uploadfile&gid=11")
	NormalResponse uploadFile(@PartMap Map<String, Object> params, @Part("file") TypedFile multipart);
}
