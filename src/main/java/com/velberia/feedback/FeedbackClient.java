/*
 * Wraps FeedbackApi in a lazily created singleton whose Retrofit adapter targets the configured
 * server URL plus /feedback. The first getInstance call fixes the endpoint and stores the
 * application context, and later calls return that same object whatever context they pass. The
 * three request methods forward straight to the generated API proxy and block until a response is
 * parsed.
 */
package com.velberia.feedback;

import android.content.Context;

import com.velberia.crypto.AppConfig;
import com.velberia.modle.GetMessageDetail;
import com.velberia.modle.GetMessageResponse;
import com.velberia.modle.NormalResponse;
import com.velberia.modle.SendMessageResponse;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedFile;

public class FeedbackClient {
	private Context context;
	private FeedbackApi api;
	private static FeedbackClient instance;
	private FeedbackClient(Context context,String endpoint){
		// Assigned before createRestAdapter runs, because that method reads this field to decide
		// the log level.
		this.context = context;
		RestAdapter restAdapter = createRestAdapter(endpoint);
		api= restAdapter.create(FeedbackApi.class);
	}

	public static FeedbackClient getInstance(Context context){
		if(instance==null) {
			instance = new FeedbackClient(context.getApplicationContext(), AppConfig.getServerUrl(context) + "/feedback");
		}
		return instance;
	}

	public RestAdapter createRestAdapter(String endpoint) {
		OkHttpClient client = new OkHttpClient();
		// A read may wait up to 30 seconds, and a connection attempt up to 10.
		client.setReadTimeout(30, TimeUnit.SECONDS);
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(endpoint)
				.setClient(new OkClient(client));
		if(AppConfig.isDebugChannel(context)){
			builder.setLogLevel(RestAdapter.LogLevel.FULL);
		}
		RestAdapter restAdapter = builder.build();
		return restAdapter;
	}


	public GetMessageResponse<GetMessageDetail> getMessage(Map<String,Object> params){
		return api.getMessage(params);
	}

	public NormalResponse<SendMessageResponse> sendMessage(Map<String,Object> params){
		return api.sendMessage(params);
	}

	public NormalResponse uploadFile(Map<String,Object> params,TypedFile multipart){
		return api.uploadFile(params,multipart);
	}
}
