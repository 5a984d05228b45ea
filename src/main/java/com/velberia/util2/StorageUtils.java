/*
 * Groups small storage, network and image helpers: the external storage path, whether a
 * ConnectivityManager type counts as mobile, whether a table has a column, a downsampled RGB_565
 * bitmap decode, and creating a directory or a file's parent directories.
 */
package com.velberia.util2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.velberia.log.LogUtils;

import java.io.File;

/**
 * 存储工具类
 *
 */
public class StorageUtils {
	
	/**
	 * 获取SD卡默认路径
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().toString();
	}
	    
	/**
	 * 判断网络类型是否为移动网络
	 */
	public static boolean isMobileNetworkType(int networkType) {
		// Wi-Fi and every unlisted type are not mobile.
		switch (networkType) {
		  case ConnectivityManager.TYPE_MOBILE:
		  case ConnectivityManager.TYPE_MOBILE_MMS:
		  case ConnectivityManager.TYPE_MOBILE_SUPL:
		  case ConnectivityManager.TYPE_MOBILE_DUN:
		  case ConnectivityManager.TYPE_MOBILE_HIPRI:
		    return true;
		  case ConnectivityManager.TYPE_WIFI:
		  default:
		    return false;
		}
	}
	
	/**
	 * Runs a LIMIT 0 query, so no rows are read but the cursor still carries the column names; any
	 * exception, such as a missing table, yields false.
	 */
	public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
		boolean exists = false;
	    Cursor cursor = null;
	    try
	    {
	      cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
	      if ((cursor != null) && (cursor.getColumnIndex(columnName) != -1)) {
	        exists = true;
	      }
	    }
	    catch (Exception e)
	    {
	      LogUtils.error("FeedbackUtils", "checkColumnExists1..." + e.getMessage());
	    }
	    finally
	    {
	      if ((cursor != null) && (!cursor.isClosed())) {
	    	  cursor.close();
	      }
	    }
	    return exists;
	}
	
	/**
	 * 根据目标宽/高 计算 压缩比例，返回图片
	 * 
	 * @param dstMaxLength
	 *            较长框的长度
	 */
	public static Bitmap decodeSmallBitmap(String srcPath, int dstMaxLength) {
		// 只解析图片边沿，获取宽高
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		options.inJustDecodeBounds = false;
		int sampleSize = 1;
		int wAndh;
		if (options.outWidth > options.outHeight)
			wAndh = options.outWidth; // 长图，限制宽
		else
			wAndh = options.outHeight; // 高图，限制高

		// The sample is the integer ratio of the longer side to dstMaxLength, e.g. 3000 over 1000
		// gives 3; a zero or negative dstMaxLength, or an image that already fits, keeps it at 1.
		if (dstMaxLength > 0 && wAndh > dstMaxLength) {
			sampleSize = wAndh / dstMaxLength; // 计算缩放比
		}

		options.inSampleSize = sampleSize;
		// 获取压缩后的bitmap
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(srcPath, options);

	}
	
	/**
	 * With isDir, creates the directory and its parents; otherwise creates only missing parent
	 * directories, never the file itself, so the returned File may not exist.
	 */
	public static File ensureFileExists(String path, boolean isDir) {
		File file = new File(path);
		if (isDir) {
			file.mkdirs();
		} else {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
				file = new File(file.getAbsolutePath());
			}
		}
		return file;
	}
}
