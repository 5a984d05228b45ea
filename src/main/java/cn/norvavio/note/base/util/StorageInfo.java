package cn.norvavio.note.base.util;

import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import cn.norvavio.note.base.AppContext;

/** Sizes of the phone's storage and its sd card in bytes, and the md5 of the device's Android id, for reports. */
public class StorageInfo {
    public static long getStorageTotal() {
        // StatFs getTotalBytes and getAvailableBytes need API level 18.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getStorageFree() {
        // Bytes available to the app, excluding blocks reserved by the system.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getSdcardTotal() {
        // StatFs throws IllegalArgumentException when the path cannot be read, e.g. with no card
        // mounted.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    public static long getSdcardFree() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static String getAndroidIdMd5() {
        String androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null id stays null; otherwise only the 32-digit hash is returned, never the raw id.
        return androidId == null ? null : HashUtil.hash(androidId);
    }
}
