/*
 * Builds one JobInfo, with job id 2222, that runs NetworkStateService no sooner than 1000 ms and
 * no later than 3000 ms after it is scheduled.
 */
package com.dorbevex.android.internal.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class NetworkJobInfoHolder {

    private JobInfo jobInfo;

    public NetworkJobInfoHolder(Context context) {
        ComponentName serviceName = new ComponentName(context, NetworkStateService.class);
        // NETWORK_TYPE_NONE sets no network requirement, and the override deadline forces the job
        // to run by 3000 ms even if other constraints are unmet.
        JobInfo.Builder jobInfoBuilder =
                new JobInfo.Builder(2222, serviceName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setMinimumLatency(1000L)
                        .setOverrideDeadline(3000L);
        jobInfo = jobInfoBuilder.build();
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}
