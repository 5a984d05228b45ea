/*
 * Assigns a device name kept in the app's private file deviceName, so it survives launches, and
 * caches it statically for the process. getDeviceId is synchronized, so the first caller reads or
 * creates the file and later callers get the cached string; getImei supplies the hashed hardware
 * ID for a new name.
 */
package com.velberia.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velberia.crypto.CryptoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 用来给用户分配设备唯一ID
 */
public class DeviceIdHelper {

  private static String cachedDeviceId = null;

  public synchronized static String getDeviceId(Context context) throws IOException {
    if (cachedDeviceId == null) {
      cachedDeviceId = readOrWriteDeviceName(context);
    }
    return cachedDeviceId;
  }

  private static String readOrWriteDeviceName(Context context) throws IOException {
    String result = null;

    if (context == null) {
      throw new IllegalStateException("getDeviceId requires a Context");
    }

    File deviceNameFile = context.getFileStreamPath("deviceName");
    // A readable first line is reused even when empty, since readLine returns an empty string
    // rather than null; an unreadable or empty file is deleted and replaced.
    if (deviceNameFile.exists()) {
      if (deviceNameFile.canRead()) {
        BufferedReader reader = new BufferedReader(new FileReader(deviceNameFile),
            128);
        result = reader.readLine();
        reader.close();

        if (result != null) {
          return result;
        }
      }
      deviceNameFile.delete();
    }

    BufferedWriter writer = new BufferedWriter(new FileWriter(deviceNameFile), 128);

    // 有IMEI时使用其哈希值，否则使用当前时间
    String imei = getImei(context);
    if (imei != null) {
      // androidc marks a hashed IMEI and android a timestamp, e.g. android1000 at 1000 ms.
      result = "androidc" + imei;
    } else {
      result = "android" + System.currentTimeMillis();
    }
    writer.write(result);
    writer.close();
    return result;
  }

  public static String getImei(Context ctx) {
    String imei = null;
    String rawImei;
    // Any exception, such as a missing phone permission, and a missing service or ID all give
    // null; hashing runs outside the try.
    try {
      TelephonyManager telephonyManager = (TelephonyManager) ctx
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }

      rawImei = telephonyManager.getDeviceId();
      if (rawImei == null) {
        return null;
      }
    } catch (Exception e) {
      return imei;
    }
    imei = CryptoUtils.sha1Hex(rawImei);
    return imei;
  }
}
