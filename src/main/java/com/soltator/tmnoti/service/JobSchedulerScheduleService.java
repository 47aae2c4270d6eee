/*
 * Runs the same schedule request as AlarmScheduleReceiver when a JobScheduler job fires: reads the
 * stored config update time, defaulting to now, and passes it to TmNotiImpl.schedule.
 */
package com.soltator.tmnoti.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;

import java.util.HashMap;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerScheduleService extends JobService {

    public JobSchedulerScheduleService() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Utils.debug(this, "JobScheduler触发");
        final SharedPreferences preferences = Utils.getSharedPreferences(this);
        final long updateTime = preferences.getLong(getString(R.string.tmnoti_sp_key_noti_cfg_update_time), System.currentTimeMillis());
        Map<String, String> data = new HashMap<>(1);
        data.put(getString(R.string.tmnoti_fcm_key_update_time), String.valueOf(updateTime));
        TmNotiImpl.getInstance(this).schedule(data, R.integer.tmnoti_msg_schedule_by_alarm_manager);
        // Returning false tells JobScheduler the work finished within this call, so the job is
        // released immediately.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False here asks JobScheduler not to reschedule a job stopped early.
        return false;
    }

}
