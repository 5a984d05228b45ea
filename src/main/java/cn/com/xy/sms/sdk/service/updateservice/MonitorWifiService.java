/*
 * A JobService whose job hands an UpdateJobTask to a shared executor and returns false at once, so
 * the scheduler treats the job as finished. The static check compares the stored last jar-update
 * time with a configured cycle (default seven days). When that cycle has elapsed, it records the
 * new time before triggering an immediate update.
 */
package cn.com.xy.sms.sdk.service.updateservice;

import android.app.job.JobParameters;
import android.app.job.JobService;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;
import cn.com.xy.sms.sdk.task.TaskExecutors;
import cn.com.xy.sms.util.ParseManager;

public class MonitorWifiService extends JobService {

    public static void checkJarsUpdateWifiConnect() {
        long lastUpateTime = SysParamEntityManager.getLongParam("JARS_UPDATE_TIME", 0l, Constant.getContext());
        long cyc = SysParamEntityManager.getLongParam("CONFIG_WIFI_CONNET_DOWNLOAD_TIME", 604800000L, Constant.getContext());
        new StringBuilder(" checkJarsUpdateWifiConnect lastUpateTime=").append(lastUpateTime)
        .append(" cyc=").append(cyc)
        .append(" System.currentTimeMillis()=").append(System.currentTimeMillis())
        .append(" (System.currentTimeMillis() - lastUpateTime > cyc)=").append((System.currentTimeMillis() - lastUpateTime > cyc));
        // A last time that was never stored reads as 0, so the first check normally triggers an
        // update.
        if (System.currentTimeMillis() - lastUpateTime > cyc) {
            SysParamEntityManager.setParam("JARS_UPDATE_TIME", System.currentTimeMillis() + "");
            ParseManager.updateNow();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        TaskExecutors.executor.execute(new UpdateJobTask(this));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
