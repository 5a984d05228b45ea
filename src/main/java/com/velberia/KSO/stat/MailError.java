/*
 * Holds one crash record read from a saved properties file: the stack trace, the crash time, and a
 * hash of the trace from DESUtil. getContentValues turns it into a database row. getMailCrashInfo
 * reads the stored crashes back from StatisticsDatabaseHelper, grouped by version.
 */
package com.velberia.KSO.stat;

import android.content.ContentValues;
import android.content.Context;

import com.velberia.KSO.stat.Utils.DESUtil;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailError {

    private String mCrashTrace;
    private String mCrashVersion;
    private long mCrashTime;
    private String mMD5;

    /**
     * Needs the keys "stackTrace" and "crashTime". A missing key throws NullPointerException at
     * trim, and a non-numeric time throws NumberFormatException.
     */
    public MailError(Properties prop) {
        this.mCrashTrace = prop.getProperty("stackTrace").trim();
        String timeStamp = prop.getProperty("crashTime").trim();
        this.mCrashTime = Long.valueOf(timeStamp);
        // The hash depends only on the trimmed trace text, so identical traces get identical
        // hashes.
        this.mMD5 = DESUtil.getStringMD5String(mCrashTrace);
    }

    public String getMD5() {
        return mMD5;
    }

    public void setCrashVersion(String crashVersion) {
        mCrashVersion = crashVersion;
    }

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stackTrace", mCrashTrace);
        contentValues.put("crashTime", mCrashTime);
        // Null until setCrashVersion is called; KSOStat sets it before inserting.
        contentValues.put("crashVersion", mCrashVersion);
        contentValues.put("md5", mMD5);
        return contentValues;
    }

    /**
     * Returns one object per version that has crash rows, such as [{"v1":[...]},{"v2":[...]}].
     * Versions with a null or empty result are left out, and a null context gives an empty array.
     */
    public static JSONArray getMailCrashInfo(Context context) {
        JSONArray CrashInfoJSONArray = new JSONArray();

        if (context != null) {
            StatisticsDatabaseHelper dbHelper = StatisticsDatabaseHelper.getInstance(context);
            if (null != dbHelper) {
                List<String> distinctCrashVersionList =  dbHelper.getDistinctCrashVersion();
                if (null != distinctCrashVersionList) {
                    for (String crashVersion : distinctCrashVersionList) {
                        JSONArray crashJSONArray = dbHelper.getCrashInfoByVersion(crashVersion);
                        if (crashJSONArray != null && crashJSONArray.length() > 0) {
                            JSONObject crashObj = new JSONObject();
                            try {
                                crashObj.put(crashVersion, crashJSONArray);
                                CrashInfoJSONArray.put(crashObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return CrashInfoJSONArray;
    }
}
