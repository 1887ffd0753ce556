/*
 * Drives CacheManager through MyJobService under Robolectric. The first test checks that init
 * schedules the job, that the job reports only entries with a rule and asks to be rescheduled, and
 * that a later check finds nothing left to report. The second test checks that when kfmt.dat
 * cannot be loaded, no config is set and nothing is reported, but the job still asks to be
 * rescheduled.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cm.base.infoc.callback.CompletionCallback;
import com.cm.base.infoc.model.CacheEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowJobService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager is a process-wide singleton, so state carries over between tests unless it is
     * reset.
     */
    private final CacheManager cacheManager = CacheManager.getInstance();
    private final BlockingQueue<String> reported = new LinkedBlockingQueue<>();
    private final MessageQueue.Consumer<CacheEntry> reporter = new MessageQueue.Consumer<CacheEntry>() {
        @Override
        public void accept(CacheEntry item) {
            reported.add(item.line);
        }
    };

    @Before
    public void resetCacheManager() {
        // Clearing config undoes an earlier test's init, so a failed init really leaves it null.
        cacheManager.config = null;
        cacheManager.clearCache();
    }

    @Test
    public void scheduledJobReportsRuledEntriesAndClearsCache() throws Exception {
        cacheManager.init(app, reporter);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // init must have scheduled exactly the MyJobService component.
        assertEquals(MyJobService.class.getName(),
                scheduler.getAllPendingJobs().get(0).getService().getClassName());
        cacheManager.addCache(entry("crash", "crash:1"));
        // No rule exists for "norule", so only "crash:1" should be reported.
        cacheManager.addCache(entry("norule", "norule:2"));

        ShadowJobService job = runJob();
        assertTrue(job.getIsRescheduleNeeded());
        assertEquals("crash:1", reported.poll(10, TimeUnit.SECONDS));

        final BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        cacheManager.checkCache(new CompletionCallback() {
            @Override
            public void onComplete() {
                done.add(true);
            }
        });
        assertTrue(done.poll(10, TimeUnit.SECONDS));
        // The second check reports nothing, so the job's run left no entries behind.
        assertNull(reported.poll());
    }

    @Test
    public void withoutKfmtJobAsksForRescheduleAndReportsNothing() throws Exception {
        cacheManager.init(noKfmtContext(), reporter);
        cacheManager.addCache(entry("crash", "crash:1"));
        // A failed load leaves config null.
        assertNull(cacheManager.config);

        assertTrue(runJob().getIsRescheduleNeeded());
        // Nothing is reported even though an entry is cached.
        assertNull(reported.poll(100, TimeUnit.MILLISECONDS));
    }

    private static CacheEntry entry(String key, String line) {
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        entry.line = line;
        return entry;
    }

    private static ShadowJobService runJob() throws InterruptedException {
        MyJobService service = Robolectric.setupService(MyJobService.class);
        service.onStartJob(null);
        ShadowJobService shadow = Shadows.shadowOf(service);
        long deadline = System.currentTimeMillis() + 10000;
        // The job finishes on another thread, so this polls every 20 ms for up to ten seconds
        // before asserting.
        while (!shadow.getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    /**
     * A context whose assets are the framework's, which hold no kfmt.dat.
     */
    private ContextWrapper noKfmtContext() {
        // The framework's asset manager holds no kfmt.dat, which makes loading fail while every
        // other call still reaches the app.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
    }
}
