/*
 * Checks, under Robolectric, the path from the launcher to the downloader: the launch intent
 * resolves to Fightme, whose onCreate starts SampleDownloaderService, and handling that intent
 * logs a warning because the licence check in DownloaderService returns false. A second test
 * expects SampleAlarmReceiver to start the same service.
 */
package com.welberex.fightme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FightmeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsFightmeWhoseDownloaderIsRefusedByTheLicenceCheck() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.welberex.fightme");
        assertEquals(Fightme.class.getName(), launch.getComponent().getClassName());

        // setup runs onCreate, so its startService is already recorded on the shadow application
        // when read next.
        Robolectric.buildActivity(Fightme.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleDownloaderService.class.getName(), started.getComponent().getClassName());

        // handleIntent runs onHandleIntent at once, so the warning is logged before get(0) reads
        // it.
        Robolectric.buildIntentService(SampleDownloaderService.class, started).create().handleIntent();
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("DownloaderService").get(0);
        assertEquals(Log.WARN, warning.type);
        assertTrue(warning.msg.contains("not licensed"));
    }

    @Test
    public void alarmStartsTheDownloaderAgain() {
        app.sendBroadcast(new Intent().setClassName(app, SampleAlarmReceiver.class.getName()));
        // The broadcast is delivered through the main looper; idling it runs onReceive first.
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleDownloaderService.class.getName(), started.getComponent().getClassName());
    }
}
