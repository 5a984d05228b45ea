/*
 * Runnable that runs the public-info lookups for one message off the caller's thread. run prepares
 * the thread, then either passes every field to EnhanceQueryService.query or, when
 * NetUtil.isEnhance() is false, just invokes the callback. Afterwards, whichever branch ran, it
 * asks PubInfoService.queryBySign about the sender and signature if NetUtil.checkAccessNetWork(2)
 * allows.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.service.pubinfo.EnhanceQueryService;
import cn.com.xy.sms.sdk.service.pubinfo.PubInfoService;
import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.util.SdkCallBack;

final class EnhanceQueryTask implements Runnable{

    final private String number;
    final private String content;
    final private String sender;
    final private String signature;
    final private String pubId;
    final private SdkCallBack callback;
    final private boolean needEnhance;

    EnhanceQueryTask(String number, String content, String sender, String signature,
            String pubId, SdkCallBack callback, boolean needEnhance) {
        this.number = number;
        this.content = content;
        this.sender = sender;
        this.signature = signature;
        this.pubId = pubId;
        this.callback = callback;
        this.needEnhance = needEnhance;
    }

    @Override
    public final void run() {
        try {
            UpdateJobTask.prepareThread("xy_query_pubinfo_1", 10);
            if(NetUtil.isEnhance()) {
                EnhanceQueryService.query(
                        false, this.number, this.content, this.sender, this.signature, this.pubId,
                        this.callback, 1, false, this.needEnhance,false);
            } else {
                // Without enhancement the callback still runs once, with an empty argument array,
                // and the enhanced query is skipped.
                if(this.callback != null) {
                    this.callback.execute();
                }
            }
            
            if(NetUtil.checkAccessNetWork(2)) {
                PubInfoService.queryBySign(this.sender, this.signature);
            }
        } catch (Throwable e) {
        	// Any Throwable, including one from the callback or the first branch, ends run without
        	// reaching queryBySign and without being reported.
        	e.getMessage();
        }
    }
}
