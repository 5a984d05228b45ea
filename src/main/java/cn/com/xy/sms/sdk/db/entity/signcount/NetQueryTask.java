/*
 * Runnable that prepares its worker thread, then asks PubInfoService.queryPublicInfo about one
 * number with 1, a null string, a map holding SUPPORT_NET_QUERY "1" and a null callback; nothing
 * goes back to the caller and any Throwable is swallowed.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.service.pubinfo.PubInfoService;
import cn.com.xy.sms.sdk.task.UpdateJobTask;

import java.util.HashMap;

final class NetQueryTask implements Runnable{
    
    final private String number;
    
    NetQueryTask(String number) {
        this.number = number;
    }
    
    @Override
    public final void run() {
        try {
            UpdateJobTask.prepareThread("xy_query_pubinfo_1", 10);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("SUPPORT_NET_QUERY","1");
            Constant.getContext();
            PubInfoService.queryPublicInfo(this.number, 1, (String) null, map, (XyCallBack) null);
        } catch (Throwable e) {
        }
    }
}
