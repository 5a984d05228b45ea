// Stand-in for the SMS SDK's runner of the actions of recognised message links (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the action of a recognised link (ParseManager.getRecogniseActionConfig): "url" opens the
 * address, "phoneNum" opens the dialer, "email" a mail to the address.
 */
public class DuoquUtils {

    public static void doAction(Activity activity, JSONObject actionConfig, Map<String, String> extend) {
        Intent intent = toIntent(actionConfig);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void doActionContext(Context context, JSONObject actionConfig, Map<String, String> extend) {
        Intent intent = toIntent(actionConfig);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static Intent toIntent(JSONObject actionConfig) {
        if (actionConfig == null) {
            return null;
        }
        if (!StringUtils.isNull(actionConfig.optString("url"))) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(actionConfig.optString("url")));
        }
        if (!StringUtils.isNull(actionConfig.optString("phoneNum"))) {
            return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actionConfig.optString("phoneNum")));
        }
        if (!StringUtils.isNull(actionConfig.optString("email"))) {
            return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + actionConfig.optString("email")));
        }
        return null;
    }
}
