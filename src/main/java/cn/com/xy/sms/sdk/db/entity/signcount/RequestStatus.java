/*
 * Request states whose toString gives a digit string: "0" for not requested, "1" for requested and
 * "2" for ALL; none of the three constants reaches the "UNKNOWN" default.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

public enum RequestStatus {
    
    STATUS_NOT_REQUEST, STATUS_HAS_REQUEST, ALL;

    @Override
    public final String toString() {
        String ret;
        switch (this) {

            case STATUS_NOT_REQUEST:
                ret = "0";
                break;
            case STATUS_HAS_REQUEST:
                ret = "1";
                break;

            case ALL:
                ret = "2";
                break;

            default:
                ret = "UNKNOWN";
                break;

        }

        return ret;
    }
    
}
