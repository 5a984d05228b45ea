/*
 * Receives callbacks from the GeTui push SDK and acts on them. Message payloads are decoded as
 * text and routed by content. An intent URI starts an exported activity. A JSON "sync" event
 * requests an account sync, and an "upgrade" event goes to the upgrade manager. Any other JSON
 * event is packed into a PushMessage and sent to SyncService. When a client id arrives, the stored
 * user server id is bound or unbound as the alias, and a set of device tags is registered; the
 * set-tag result returns later through onReceiveCommandResult and is only logged.
 */
package com.getui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.com.xy.sms.sdk.util.JsonUtil;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.velberia.device.AppInfo;
import com.velberia.device.DeviceIdHelper;
import com.velberia.log.LogUtils;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.model.PushMessage;
import com.velberia.calendar.service.SyncService;
import com.velberia.upgradelibrary.UpgradeManager;
import com.velberia.upgradelibrary.UpgradeInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiIntentService extends GTIntentService {

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d("GeTuiIntentService", "onReceiveServicePid -> " + pid);
	}

	@Override
	public void onReceiveMessageData(Context context,
			GTTransmitMessage message) {
		LogUtils.info("GeTuiIntentService", "onReceiveMessageData");
		byte[] payload = message.getPayload();
		if (payload == null) {
			LogUtils.warn("GeTuiIntentService", "receiver payload = null");
		} else {
			LogUtils.debug("GeTuiIntentService",
					"receiver payload = " + new String(payload));
			// The payload is decoded with the platform default charset, both here and in the log
			// above.
			String s = new String(payload);
			try {
                if("GeTuiIntentService".equals(s)){
                    LogUtils.debug("GeTuiIntentService", "push system connect success !");
                    return;
                }

                // A payload in intent URI form is launched directly as an activity, in a new task
                // since no activity is at hand
                if(!TextUtils.isEmpty(s) && s.startsWith("intent:#Intent;")){
                    // A parse failure here, like any JSON error below, falls to the catch at the
                    // end and the message is dropped.
                    Intent intent = Intent.parseUri(s, 0);
                    // Clearing the selector makes resolution use the intent's own component and
                    // data rather than a selector carried in the URI.
                    intent.setSelector(null);
                    // Since & binds tighter than |, both URI grant bits are cleared from the
                    // parsed flags and NEW_TASK is then added, which a service context needs to
                    // start an activity; flags 0x43 become 0x10000040.
                    intent.setFlags(intent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), 0);
                    // Only an activity that resolves and is exported is started; otherwise nothing
                    // is launched.
                    if (info != null && info.exported) {
                        context.startActivity(intent);
                    } else {
                        LogUtils.warn("GeTuiIntentService", "push intent target is not available!");
                    }
                } else {
                    JSONObject jsonObject = JsonUtil.parseStrToJsonObject(s);
                    // getString throws when event_type is absent, so a JSON payload without that
                    // key ends in the outer catch.
                    if ("sync".equalsIgnoreCase(jsonObject.getString("event_type"))) {
                        AccountUtils.requestSync(context,false);
                    }else if(!TextUtils.isEmpty(s)){
                        if("upgrade".equalsIgnoreCase(jsonObject.getString("event_type"))){
                            JSONObject infojson = jsonObject.getJSONObject("info");
                            UpgradeManager.handleUpgrade(context, UpgradeInfo.fromJson(infojson));
                        }else{
                            // Every other event type becomes a SyncService request with msgType
                            // 110 carrying the parsed PushMessage.
                            Intent intent = new Intent(context, SyncService.class);
                            intent.putExtra("msgType", 110);
                            PushMessage pushMessage = new PushMessage();
                            // Each id is read on its own, so a missing or non-numeric field leaves
                            // only that setter uncalled and the remaining fields are still read.
                            try {
                                pushMessage.setFromUser(jsonObject.getLong("from_user"));
                            }catch (NumberFormatException | JSONException e){
                                LogUtils.warn("GeTuiIntentService", "pushMessage from user is invalid!");
                            }

                            try {
                                pushMessage.setEventId(jsonObject.getLong("event_id"));
                            } catch(NumberFormatException | JSONException e){
                                LogUtils.warn("GeTuiIntentService", "pushMessage event id is invalid!");
                            }

                            try {
                                // "eventId" and "event_id" are distinct keys; this one feeds the
                                // event set id, the earlier one the event id.
                                pushMessage.setEventSetId(jsonObject.getLong("eventId"));
                            } catch(NumberFormatException | JSONException e){
                                LogUtils.warn("GeTuiIntentService", "pushMessage event set id is invalid!");
                            }

                            pushMessage.setEventType(jsonObject.getString("event_type"));
                            intent.putExtra("push_message", pushMessage);
                            context.startService(intent);
                        }
                    }
                }
			} catch (Exception e) {
				// Every failure in the routing above ends here: the trace is printed and the
				// message is ignored.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e("GeTuiIntentService", "onReceiveClientId -> " + "clientId = "
				+ clientid);

		String alias = WpsCalendarPrefs.getInstance(context)
				.getLatestUserServerId();
		// An empty id or the literal "wpsCalendar" is unbound rather than bound; any other id
		// becomes the alias.
		if (TextUtils.isEmpty(alias)
				|| "wpsCalendar".equalsIgnoreCase(alias)) {
			PushManager.getInstance().unBindAlias(context, alias, true);
		} else {
			PushManager.getInstance().bindAlias(context, alias);
		}

		// Tags are set on every client id callback, after the alias step.
		setPushTags(context, clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d("GeTuiIntentService", "onReceiveOnlineState -> "
				+ (online ? "online" : "offline"));

	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		Log.d("GeTuiIntentService", "onReceiveCommandResult -> " + cmdMessage);

		int action = cmdMessage.getAction();

		// 10009: result of a set-tag command
		if (action == 10009) {
			handleSetTagResult((SetTagCmdMessage) cmdMessage);
		}

	}

	/**
	 * Maps the set-tag response code to a fixed message and logs it together with sn; nothing else
	 * reacts to the outcome.
	 */
	private void handleSetTagResult(SetTagCmdMessage setTagCmdMsg) {
		String sn = setTagCmdMsg.getSn();
		String code = setTagCmdMsg.getCode();

		String text = "设置标签失败, 未知异常";
		switch (Integer.valueOf(code)) {
		case 0:
			text = "设置标签成功";
			break;

		case 20001:
			text = "设置标签失败, tag数量过大, 最大不能超过200个";
			break;

		case 20002:
			text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
			break;

		case 20003:
			text = "设置标签失败, 标签重复";
			break;

		case 20004:
			text = "设置标签失败, 服务未初始化成功";
			break;

		case 20005:
			text = "设置标签失败, 未知异常";
			break;

		case 20006:
			text = "设置标签失败, tag 为空";
			break;

		case 20008:
			text = "还未登陆成功";
			break;

		case 20009:
			text = "该应用已经在黑名单中,请联系售后支持!";
			break;

		case 20010:
			text = "已存 tag 超过限制";
			break;

		// Codes not listed keep the default text assigned before the switch.
		default:
			break;
		}

		Log.d("GeTuiIntentService", "setTag result sn = " + sn + ", code = "
				+ code + ", text = " + text);
	}

	private void setPushTags(Context context, String clientid) {
		// A set drops duplicates, for example when BRAND and MODEL are the same string, so each
		// tag name is sent once.
		Set<String> set = new HashSet<String>();
		AppInfo o = AppInfo.getInstance(context);
		set.add("wpsCal_");
		set.add("wpsCal_c_" + o.getChannel());
		set.add("wpsCal_v_" + o.getVersionName());
		// With version "1.2" and channel "x" this yields "wpsCal_v_1.2_c_x", alongside the
		// separate "wpsCal_c_x" and "wpsCal_v_1.2".
		set.add("wpsCal_v_" + o.getVersionName()
				+ "_c_" + o.getChannel());
		set.add("wpsCal_os_" + android.os.Build.VERSION.SDK_INT);
		set.add(android.os.Build.BRAND);
		set.add(android.os.Build.MODEL);

		// If reading the device id fails, the tags are still sent without it.
		try {
			set.add(DeviceIdHelper.getDeviceId(context));
		} catch (IOException ignored) {
		}

		LogUtils.debug("GeTuiIntentService", "setTags:" + set.toString());
		// The array is sized from the set, so the loop fills every slot; the order follows the
		// HashSet's iteration and is unspecified.
		Tag t[] = new Tag[set.size()];
		int index = 0;
		for (String u : set) {
			Tag tt = new Tag();
			tt.setName(u);
			t[index] = tt;
			index++;
		}

		// The outcome of this call arrives later as a command result and is handled by
		// handleSetTagResult.
		PushManager.getInstance().setTag(context, t, clientid);
	}
}
