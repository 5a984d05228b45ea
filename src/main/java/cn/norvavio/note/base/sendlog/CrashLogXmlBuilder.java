/*
 * Turns one crash report into a single-record XML document for upload. build passes its three
 * strings to buildRecordXml, which gathers device details from a fresh DeviceInfo and storage
 * figures from StorageInfo, running text through escapeXml before placing it in elements. The
 * context given to the constructor is kept in the inherited field, and in this class it is read
 * only for the app version string.
 */
package cn.norvavio.note.base.sendlog;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.norvavio.note.base.util.StorageInfo;

import java.io.File;

public class CrashLogXmlBuilder extends ReportBuilder {

    public CrashLogXmlBuilder(Context context) {
        this.context = context;
    }

    /**
     * Replaces <, > and double quotes with their entity forms and ampersands with &amp;, and
     * copies every other character unchanged; a null input yields an empty string, so missing
     * report fields become empty elements.
     */
    private String escapeXml(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    if(i+5<len && str.substring(i,i+5).equals("&apos;")) {
                        sb.append("&apos;");
                    }
                    else
                    sb.append("&amp;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return new String(sb);
    }

    private String buildRecordXml(String crashStack, String crashFrom, String saveInfo) {
        StringBuffer sb = new StringBuffer();
        DeviceInfo deviceInfo = new DeviceInfo();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<Records>");
        sb.append("<Record>");
        sb.append("<SDKVersion>" + escapeXml(deviceInfo.getOsVersion()) + "</SDKVersion>");
        sb.append("<PhoneType>" + escapeXml(deviceInfo.getPhoneModel()) + "</PhoneType>");
        sb.append("<CrashLog>" + escapeXml(crashStack) + "</CrashLog>");
        sb.append("<VersionInfo>" + escapeXml(deviceInfo.getAppInfo(context)) + "</VersionInfo>");
        sb.append("<BuildFingerprint>" + escapeXml(deviceInfo.getBuildFingerprint()) + "</BuildFingerprint>");
        // The build host and the save information share one element, separated by a space;
        // saveInfo also gets its own element further down.
        sb.append("<BuildHost>" + escapeXml(deviceInfo.getBuildHost() + " " + saveInfo) + "</BuildHost>");
        // Storage and Android ID lookups are guarded by catching Throwable: if one throws,
        // elements already appended stay, the rest of this block is skipped, and the record still
        // closes normally. For example, a failure in getSdcardTotal leaves StorageTotal and
        // StorageFree in the output and drops the SD card and ID elements.
        try {
            File rootDir = Environment.getExternalStorageDirectory();
            // Both branches report internal storage; SD card totals are added only when the
            // external storage root exists.
            if (rootDir.exists()) {
                sb.append("<StorageTotal>" + StorageInfo.getStorageTotal() + "</StorageTotal>");
                sb.append("<StorageFree>" + StorageInfo.getStorageFree() + "</StorageFree>");
                sb.append("<SdcardTotal>" + StorageInfo.getSdcardTotal() + "</SdcardTotal>");
                sb.append("<SdcardFree>" + StorageInfo.getSdcardFree() + "</SdcardFree>");
            } else {
                sb.append("<StorageTotal>" + StorageInfo.getStorageTotal() + "</StorageTotal>");
                sb.append("<StorageFree>" + StorageInfo.getStorageFree() + "</StorageFree>");
            }
            String info = StorageInfo.getAndroidIdMd5();
            if(!TextUtils.isEmpty(info)) {
                sb.append("<AndroidIdMD5>" + escapeXml(info) + "</AndroidIdMD5>");
            }
        } catch (Throwable e) {
        }
        sb.append("<SaveInformation>" + escapeXml(saveInfo) + "</SaveInformation>");
        sb.append("<CrashFrom>" + crashFrom + "</CrashFrom>");
        sb.append("</Record>");
        sb.append("</Records>");
        return sb.toString();
    }

    @Override
    public String build(String providedCrashDesc, String crashFrom, String providedInformation) {
        return buildRecordXml(providedCrashDesc, crashFrom, providedInformation);
    }
}
