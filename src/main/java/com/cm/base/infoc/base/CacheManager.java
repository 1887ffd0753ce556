/*
 * Holds report entries in memory until a periodic job check hands them to a reporter. init loads
 * the kfmt rules and, only when they load, keeps the reporter and schedules a job with the
 * JobScheduler. addCache and clearCache touch the shared list only under its own lock. checkCache
 * queues a callback so that the check runs on the message queue's consumer thread: it copies the
 * cache, passes each entry whose key has a rule to the reporter, warns on and skips the rest, then
 * calls the callback.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cm.base.infoc.callback.CompletionCallback;
import com.cm.base.infoc.model.CacheEntry;
import com.cm.base.infoc.util.InfocLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 缓存上报数据，由MyJobService定期检查并交给上报通道
 */
public final class CacheManager {

    /**
     * Created eagerly, so every caller and test shares this one instance and its cache.
     */
    private static final CacheManager INSTANCE = new CacheManager();

    /**
     * Scheduling again with the same ID replaces the pending job, so repeated init calls keep one
     * job.
     */
    private static final int JOB_ID = 1;

    /**
     * Null until init has loaded kfmt.dat.
     */
    KfmtLoader config;

    /**
     * Set only by a successful init, together with config.
     */
    private MessageQueue.Consumer<CacheEntry> reporter;

    private final List<CacheEntry> cache = new LinkedList<>();

    /**
     * Runs each cache check on the queue's consumer thread.
     */
    private final MessageQueue<CompletionCallback> checkQueue = MessageQueue.create(
            new MessageQueue.Consumer<CompletionCallback>() {
                @Override
                public void accept(CompletionCallback callback) {
                    List<CacheEntry> entries;
                    synchronized (cache) {
                        // Copying under the lock lets reporting run without holding it, so
                        // addCache is not blocked; entries added meanwhile wait for the next
                        // check.
                        entries = new ArrayList<>(cache);
                    }
                    for (CacheEntry entry : entries) {
                        // A null lookup means no rule exists for the key: with rules for "crash"
                        // only, key "norule" is logged and skipped while "crash" is reported.
                        if (config.entries.get(entry.key) == null) {
                            InfocLog.logWarning("kfmt.dat 中没有该key的规则: " + entry.key);
                            continue;
                        }
                        reporter.accept(entry);
                    }
                    // Runs on the consumer thread, after every copied entry has been handled.
                    callback.onComplete();
                }
            });

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化：加载kfmt.dat，并定时检查缓存
     *
     * @param reporter 上报通道
     */
    public void init(Context context, MessageQueue.Consumer<CacheEntry> reporter) {
        KfmtLoader loader = new KfmtLoader(context);
        // A null table means kfmt.dat failed to load; returning here keeps the previous config and
        // reporter and schedules no job.
        if (loader.entries == null) {
            InfocLog.logWarning("kfmt.dat 加载失败");
            return;
        }
        this.reporter = reporter;
        config = loader;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // NETWORK_TYPE_ANY makes the job wait until some network connection is available.
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * 缓存一条上报数据，等下次检查时上报
     *
     * @param entry key为kfmt里的key，line为数据
     */
    public void addCache(CacheEntry entry) {
        synchronized (cache) {
            cache.add(entry);
        }
    }

    /**
     * 在队列线程上检查缓存，完成后回调
     */
    public void checkCache(CompletionCallback callback) {
        // Returns at once; the check and the callback happen later on the queue's thread.
        checkQueue.enqueue(callback);
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
