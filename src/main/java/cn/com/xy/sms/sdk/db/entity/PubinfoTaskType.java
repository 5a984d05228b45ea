/*
 * Kinds of pubinfo task; toString maps each kind to a code string, "1" through "4" in declaration
 * order, so printing a type yields that code.
 */
package cn.com.xy.sms.sdk.db.entity;

public enum PubinfoTaskType {
    UPDATE_PUBINFO,
    UPLOAD_PUBINFO_SIGN,
    UPLOAD_PUBINFO_CMD,
    UPLOAD_SHARD;

    @Override
    public final String toString() {
        switch (this) {
            case UPDATE_PUBINFO:
                return "1";
            case UPLOAD_PUBINFO_SIGN:
                return "2";
            case UPLOAD_PUBINFO_CMD:
                return "3";
            case UPLOAD_SHARD:
                return "4";
            default:
                return "UNKNOWN";
        }
    }

}
