/*
 * Reports a named statistics event to two sinks. The KSO stat library receives it tagged with the
 * name of the auto-selected account, and AnalyzeUtil receives it with the context.
 */
package com.velberia.calendar.statistic;

import android.accounts.Account;
import android.content.Context;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.AnalyzeUtil;

public class KSOStatistics {

    // 发送统计数据
    public static void onEvent(Context context, String eventID) {
        // A null context ends the call quietly, so neither sink records the event.
        if (context == null) {
            return;
        }
        Account account = GenericAccountService.GetAutoAccount(context, BasicContent.ACCOUNT_TYPE);
        // Without a signed-in account the event is counted for no account.
        KSOStat.onEventHappened(eventID, account == null ? null : account.name);
        AnalyzeUtil.onEvent(context, eventID);
    }
}
