/*
 * Runnable that prepares its worker thread, then passes its map's "num" entry, cast to String, to
 * ParseManager.queryPublicInfo with the app context, 1, an empty string and two nulls; any
 * Throwable, including a ClassCastException from a non-String entry, is swallowed.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.util.ParseManager;

import java.util.HashMap;

final class PublicInfoQueryTask implements Runnable{
    
    final private HashMap params;
    
    PublicInfoQueryTask(HashMap params) {
        this.params = params;
    }

    @Override
    public final void run() {
        try {
            UpdateJobTask.prepareThread("xy_query_pubinfo_1", 10);
            ParseManager.queryPublicInfo(Constant.getContext(), (String)this.params.get("num"), 1, "", null, null);
        } catch (Throwable e) {
        	e.getMessage();
        }
    }
}
