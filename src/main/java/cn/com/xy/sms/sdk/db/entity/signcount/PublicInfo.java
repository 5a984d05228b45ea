/*
 * Plain mutable holder for one public account's id, name, content, status, update time and count.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

public final class PublicInfo {

    public int pubId;
    
    public String pubName;

    public String content;    

    public String status;
    
    public int updateTime;    
    
    public long count;

}
