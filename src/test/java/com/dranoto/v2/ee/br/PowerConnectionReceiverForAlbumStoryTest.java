/*
 * Checks how the charge level decides which job gets scheduled, and how the two job services end.
 * battery() posts a sticky AC-charging broadcast at a given percentage. The receiver is then
 * triggered, and onlyJob reads the single pending job from the scheduler. The job tests drive
 * Robolectric instead of waiting on real time. The book job is polled while the main looper is
 * idled. The power monitor tests move the clock forward five minutes and idle only the loopers
 * whose thread is named after the receiver class.
 */
package com.dranoto.v2.ee.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.dranoto.v2.ee.jobservice.IxriTraAutoJobService;
import com.dranoto.v2.ee.jobservice.PowerMonitorJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * Books are made automatically only while the phone charges on AC above 60 %; below that the
 * power is watched until it gets there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PowerConnectionReceiverForAlbumStoryTest {

    @Test
    public void acChargeAboveSixtySchedulesBookMakingAndBelowItThePowerMonitor() {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        battery(context, 80);
        // The intent is null because the charge state comes from the sticky broadcast that
        // battery() has just sent.
        PowerConnectionReceiverForAlbumStory.onReceiveFromUI(context, null);
        // At 80 % the one pending job is the book-making service.
        assertEquals(IxriTraAutoJobService.class.getName(), onlyJob(scheduler).getService().getClassName());

        battery(context, 40);
        // Runs on the same scheduler as the 80 % call just before it.
        PowerConnectionReceiverForAlbumStory.onReceiveFromUI(context, null);
        // onlyJob still finds exactly one job, so dropping to 40 % must leave only the power
        // monitor pending, not it plus the earlier book job.
        assertEquals(PowerMonitorJobService.class.getName(), onlyJob(scheduler).getService().getClassName());
    }

    @Test
    public void aPowerBroadcastAtSixtyOrBelowSchedulesThePowerMonitor() {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        battery(context, 40);
        // Goes through the real broadcast entry point rather than onReceiveFromUI.
        new PowerConnectionReceiverForAlbumStory().onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(PowerMonitorJobService.class.getName(), onlyJob(scheduler).getService().getClassName());
    }

    @Test
    public void theBookJobEndsWhenItHasNothingToDoAndWhenItsEngineCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but never bound, so onStartJob gets null instead of
        // JobParameters.
        IxriTraAutoJobService job = Robolectric.buildService(IxriTraAutoJobService.class).create().get();
        // Without the photos' permission nothing runs, so the job is done at once.
        assertFalse(job.onStartJob(null));

        // With it, and the app in the background, the collection engine runs and ends the job.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Creates the androidx startup provider so its initializers run, as they would at app
        // launch, before the job starts.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        assertTrue(job.onStartJob(null));
        // Polls at most 100 times with 100 ms sleeps, about 10 s in all. Idling the main looper
        // runs callbacks posted there from the engine's thread.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void thePowerMonitorJobEndsWhenTheChargeIsHighEnough() {
        Context context = RuntimeEnvironment.getApplication();
        PowerMonitorJobService job = Robolectric.buildService(PowerMonitorJobService.class).create().get();
        battery(context, 40);
        // A true result means the job keeps running and has not finished yet.
        assertTrue(job.onStartJob(null));

        // By the five-minute recheck the phone has charged past 60 %.
        battery(context, 80);
        // Moving the clock five minutes makes the delayed recheck due. Only loopers on the thread
        // named after the receiver class are idled, because that is where the recheck runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(PowerConnectionReceiverForAlbumStory.class.getSimpleName())) {
                shadowOf(looper).idle();
            }
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void aStoppedPowerMonitorJobChecksThePowerNoMore() {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PowerMonitorJobService job = Robolectric.buildService(PowerMonitorJobService.class).create().get();
        battery(context, 40);
        assertTrue(job.onStartJob(null));
        // The system stops the job; it runs again only when it is rescheduled.
        job.onStopJob(null);

        battery(context, 80);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(PowerConnectionReceiverForAlbumStory.class.getSimpleName())) {
                shadowOf(looper).idle();
            }
        }
        // After the stop, neither the high charge nor the passed recheck time leaves anything
        // scheduled.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    /**
     * Fails the test unless exactly one job is pending. That job must also have a minimum latency,
     * so it is delayed rather than run at once.
     */
    private static JobInfo onlyJob(JobScheduler scheduler) {
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).getMinLatencyMillis() > 0);
        return jobs.get(0);
    }

    private static void battery(Context context, int level) {
        // The scale is 100, so the level is the percentage itself; for example, 80 means 80 %.
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A sticky broadcast stays available, so later reads of ACTION_BATTERY_CHANGED return this
        // status.
        context.sendStickyBroadcast(status);
        // Delivers the broadcast to any registered receivers before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
