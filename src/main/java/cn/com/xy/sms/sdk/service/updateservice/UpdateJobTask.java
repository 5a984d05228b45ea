package cn.com.xy.sms.sdk.service.updateservice;

import android.app.job.JobService;

/**
 * The work of MonitorWifiService's job: checks whether the parse jars are due for an update on
 * Wi-Fi.
 */
class UpdateJobTask implements Runnable {

    private final JobService service;

    UpdateJobTask(JobService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Any Throwable from the check stops here and never reaches the executing thread.
            MonitorWifiService.checkJarsUpdateWifiConnect();
        } catch (Throwable e) {
        }
    }
}
