/*
 * Purges expired number-info cache in two passes, each cutoff being now minus a configured cycle:
 * by default one day for flag 1 and seven days for -1.
 */
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.dex.DexUtil;

final class ExpiredCacheCleaner implements Runnable { 
	
	ExpiredCacheCleaner() {
	} 
	
	public final void run() { 
		long cyc = DexUtil.getUpdateCycleByType(43, 86400000L);
		PhoneNumServeService.clearExpiredCache(System.currentTimeMillis() - cyc, 1); 
		cyc = DexUtil.getUpdateCycleByType(44, 604800000L);
		PhoneNumServeService.clearExpiredCache(System.currentTimeMillis() - cyc, -1); 
	} 
	
}
