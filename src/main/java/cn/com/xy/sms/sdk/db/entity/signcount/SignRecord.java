/*
 * Mutable row holder for the sign-count tables; SignCountDao.queryGroups sets only dataGroup,
 * parseCount and status, and recordSignCount changes the last two in place.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

public final class SignRecord {

    public long id;
    
    public String num;
    

    public String dataGroup;    

    public String signGroupKey;
    
    public String parseDate;
    
    public long parseCount;
    
    public int status;    

    public int signGroupId;
    
    public long extra;
    
    public long type;
    
    public long sign;
    
    public String code;
    
    public int expireTime;
    
    public long lastUpdate;
    
}
