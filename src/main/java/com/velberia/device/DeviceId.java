/*
 * Supplies a device identifier that persists across launches, held on its own singleton beside
 * AppInfo's. getDeviceId loads it on first use from private preferences, falling back to the
 * Android ID or, when that is judged invalid, a random ID, and stores the choice.
 */
package com.velberia.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceId extends AppInfo {

  protected static DeviceId deviceInstance;

  private DeviceId(Context context) {
    super(context);
  }

  public static DeviceId getDeviceInstance(Context context) {
    if (deviceInstance == null) {
      synchronized (DeviceId.class) {
        if (deviceInstance == null) {
          deviceInstance = new DeviceId(context);

        }
      }
    }
    return deviceInstance;
  }

  // 获取ID的具体实现：优先读取缓存，否则使用androidid或随机ID并保存
  private static String readOrCreateDeviceId(Context context) {
    SharedPreferences sp = context.getSharedPreferences("xieyi", Context.MODE_PRIVATE);
    String deviceIdstring = sp.getString("deviceid", null);

    // An empty stored string counts as absent and is replaced.
    if (TextUtils.isEmpty(deviceIdstring)) {
      deviceIdstring = Settings.Secure
          .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (isInvalidAndroidId(deviceIdstring)) {
        deviceIdstring = generateRandomId();
      }
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("deviceid", deviceIdstring);
      // apply writes in the background, so the value is returned before it reaches disk.
      editor.apply();
    }
    return deviceIdstring;
  }

  /**
   * Same double-checked creation as getDeviceInstance; either call returns the one shared object.
   */
  public static DeviceId createDeviceInstance(Context context) {
    if (deviceInstance == null) {
      synchronized (DeviceId.class) {
        if (deviceInstance == null) {
          deviceInstance = new DeviceId(context);

        }
      }
    }
    return deviceInstance;
  }

  public String getDeviceId() {
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = readOrCreateDeviceId(appContext);
    }
    return deviceId;
  }

}
