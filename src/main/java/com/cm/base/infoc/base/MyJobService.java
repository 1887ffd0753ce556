/*
 * Runs a cache check as a scheduled job: onStartJob hands the job parameters to an AsyncTask,
 * which asks CacheManager to check its cache and calls jobFinished from the completion callback.
 * onStopJob cancels the running task.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.CompletionCallback;
import com.cm.base.infoc.util.InfocLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    private JobCheckTask jobTask;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        InfocLog.log("onStartJob");
        jobTask = new JobCheckTask();
        jobTask.execute(jobParameters);
        // Returning true tells the system the work goes on on another thread, so the job stays
        // active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        InfocLog.log("onStopJob");
        if (jobTask != null) {
            jobTask.cancel(true);
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    final class JobCheckTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected final Void doInBackground(JobParameters... params) {
            return runCacheCheck(params);
        }

        private Void runCacheCheck(final JobParameters... parameters) {
            final CacheManager cache = CacheManager.getInstance();
            // A null config means CacheManager was not set up, so the job ends at once with a
            // reschedule requested.
            if (cache.config == null) {
                InfocLog.logWarning("初始化失败，关闭jobschedule");
                jobFinished(parameters[0], true);
                return null;
            }
            InfocLog.log("jobschedule事件检查缓存数据");
            cache.checkCache(new CompletionCallback() {
                @Override
                public final void onComplete() {
                    InfocLog.log("jobschedule执行上报完成");
                    // From Android N up, the job asks to be rescheduled and clearCache is called;
                    // below N, it ends without rescheduling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(parameters[0],true);
                        cache.clearCache();
                    } else {
                        jobFinished(parameters[0], false);
                    }
                }
            });
            return null;
        }
    }
}
