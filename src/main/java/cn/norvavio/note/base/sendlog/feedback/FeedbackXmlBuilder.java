/*
 * Builds the single-record XML document that FeedbackSender writes as feedback.xml. It holds
 * device and app details from DeviceInfo, the feedback type, body and contact number, storage
 * figures from StorageInfo, and the numeric type code. Text fields pass through escapeXml before
 * being placed between tags.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.content.Context;
import android.os.Environment;

import cn.norvavio.note.base.sendlog.DeviceInfo;
import cn.norvavio.note.base.sendlog.ReportBuilder;
import cn.norvavio.note.base.util.StorageInfo;

import java.io.File;

public class FeedbackXmlBuilder extends ReportBuilder {
    private String feedbackType;
    private int feedbackTypeCode;

    public FeedbackXmlBuilder(Context context, String type, int code) {
        // context is inherited from ReportBuilder and is used for the app version details.
        this.context = context;
        this.feedbackType = type;
        this.feedbackTypeCode = code;
    }

    private String escapeXml(String pattern) {
        // Null becomes an empty string, so a missing field yields an empty element rather than the
        // text null.
        if (pattern == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        final int length = pattern.length();

        // Double quote, less-than and greater-than become entity references; characters with no
        // case below are copied as they are.
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '"':
                    builder.append("&quot;");
                    break;
                case '&':
                    if (i + 5 < length) {
                        String subString = pattern.substring(i, i + 5);
                        if (subString.equals("&apos;")) {
                            builder.append("&apos;");
                        } else {
                            builder.append("&amp;");
                        }
                    } else {
                        builder.append("&amp;");
                    }
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }

        return new String(builder);
    }

    private String buildRecordXml(String feedbackBody, String feedbackNum) {
        StringBuffer xml = new StringBuffer();
        DeviceInfo mDeviceInfo = new DeviceInfo();

        // Elements are written in a fixed order inside one Record; the type code goes in unescaped
        // since it is an int, and IsRoaming is always NO.
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Records>");
        xml.append("<Record>");
        xml.append("<SDKVersion>" + escapeXml(mDeviceInfo.getOsVersion()) + "</SDKVersion>");
        xml.append("<PhoneType>" + escapeXml(mDeviceInfo.getPhoneModel()) + "</PhoneType>");
        xml.append("<FeedbackType>" + escapeXml(feedbackType) + "</FeedbackType>");
        xml.append("<FeedbackBody>" + escapeXml(feedbackBody) + "</FeedbackBody>");
        xml.append("<VersionInfo>" + escapeXml(mDeviceInfo.getAppInfo(context)) + "</VersionInfo>");
        xml.append("<FeedbackNumber>" + escapeXml(feedbackNum) + "</FeedbackNumber>");

        try {
            File sdcardSize = Environment.getExternalStorageDirectory();
            // When the external storage directory exists, internal and SD card totals and free
            // space are written; otherwise only the two internal figures.
            if (sdcardSize.exists()) {
                xml.append("<StorageTotal>" + StorageInfo.getStorageTotal() + "</StorageTotal>");
                xml.append("<StorageFree>" + StorageInfo.getStorageFree() + "</StorageFree>");
                xml.append("<SdcardTotal>" + StorageInfo.getSdcardTotal() + "</SdcardTotal>");
                xml.append("<SdcardFree>" + StorageInfo.getSdcardFree() + "</SdcardFree>");
            } else {
                xml.append("<StorageTotal>" + StorageInfo.getStorageTotal() + "</StorageTotal>");
                xml.append("<StorageFree>" + StorageInfo.getStorageFree() + "</StorageFree>");
            }
        } catch (Throwable e) {
        }

        // Any failure while reading storage figures is swallowed; elements already appended stay
        // and the record is still completed.
        xml.append("<FeedbackTypeCode>" + feedbackTypeCode + "</FeedbackTypeCode>");
        xml.append("<IsRoaming>" + "NO" + "</IsRoaming>");
        xml.append("</Record>");
        xml.append("</Records>");
        return xml.toString();
    }

    @Override
    public String build(String feedbackBody, String feedbackNum, String photoIds) {
        return buildRecordXml(feedbackBody, feedbackNum);
    }
}
