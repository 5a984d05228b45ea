/*
 * Lazily gathers and caches facts about the installed app and device: version name and code,
 * manifest metadata, package name, SDK level and default language. One process-wide instance,
 * built from the first caller's application context, serves all callers, and each getter fills its
 * field on first use and returns the cached value after. Static helpers for random IDs and Android
 * ID checks are used by DeviceId.
 */
package com.velberia.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

public class AppInfo {

  /**
   * Separate from DeviceId.deviceInstance, so AppInfo.getInstance and DeviceId.getDeviceInstance
   * return different objects.
   */
  protected static AppInfo instance;
  private String appId;
  private String channel;
  protected String deviceId;
  protected Context appContext;
  private int sdkVersion;
  private int versionCode;
  private String versionName;
  private String language;

  protected AppInfo(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Double-checked locking; only the first call's context is used, later ones are ignored.
   */
  public static AppInfo getInstance(Context context) {
    if (instance == null) {
      synchronized (AppInfo.class) {
        if (instance == null) {
          instance = new AppInfo(context);
        }
      }
    }
    return instance;
  }

  /**
   * Hex of the current millis plus two random characters: at 1000 ms this gives ran3e8 followed by
   * two characters such as k7.
   */
  protected static String generateRandomId() {

    return "ran" + Long.toHexString(System.currentTimeMillis()) + randomString(2);
  }

  /**
   * Draws lens characters from a 36-character alphabet with replacement; zero or negative lens
   * yields an empty string.
   */
  public static String randomString(int lens) {
    char[] str = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    Random random = new Random();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lens; i++) {

      int index = random.nextInt(str.length);
      sb.append(str[index]);
    }
    return sb.toString();
  }

  // 空值或 9774d56d682e549c 视为不可用的androidid
  protected static boolean isInvalidAndroidId(String deviceIdstring) {
    if (TextUtils.isEmpty(deviceIdstring)) {
      return true;
    }
    return deviceIdstring.equals("9774d56d682e549c");
  }


  public String getVersionName() {
    // A failed lookup leaves the field null, so the next call tries again.
    if (versionName == null) {
      try {
        versionName = appContext.getPackageManager()
            .getPackageInfo(appContext.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    return versionName;
  }

  public int getVersionCode() {
    // Zero doubles as not loaded, so a failed lookup, or a real code of 0, repeats the query on
    // each call.
    if (versionCode == 0) {
      try {
        versionCode = appContext.getPackageManager()
            .getPackageInfo(appContext.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    return versionCode;
  }

  public String getChannel() {
    if (channel == null) {
      try {
        ApplicationInfo appInfo = appContext.getPackageManager()
            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        // A missing metaData bundle throws inside the try and caches an empty string; a bundle
        // without the key yields null, which is looked up again next time.
        channel = appInfo.metaData.getString("channel");
      } catch (Exception e) {
        channel = "";
      }
    }
    return channel;
  }

  public String getAppId() {
    if (appId == null) {
      try {
        ApplicationInfo appInfo = appContext.getPackageManager()
            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        appId = appInfo.metaData.getString("appId");
      } catch (Exception e) {
        appId = "";
      }
    }
    return appId;
  }

  public String getPackageName() {
    return appContext.getPackageName();
  }

  public int getSdkVersion() {
    if (sdkVersion == 0) {
      sdkVersion = Build.VERSION.SDK_INT;
    }
    return sdkVersion;
  }

  /**
   * @return 语言信息，例如 zh
   */
  public String getLanguage() {
    // Read once; a later change of the default locale is not seen.
    if (language == null) {
      language = Locale.getDefault().getLanguage();
    }
    return language;
  }
}
