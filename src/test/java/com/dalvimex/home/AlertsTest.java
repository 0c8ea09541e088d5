/*
 * Tests the alert code under Robolectric against an in-process HomeServer that accepts the session
 * "s3cret". Before each test, setUp points the "home" preference at that server and turns instant
 * alerts on. The tests cover app start (channels and the periodic "home-alerts" work), a single
 * PollWorker run, and AlertService posting alerts and stopping. signIn replaces all web view
 * cookies, so the session is valid only when it passes "yh_sess=s3cret". await polls a condition
 * because the service and the server work on other threads.
 */
package com.dalvimex.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.HomeServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final HomeServer home = new HomeServer();
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which start returns.
        url = "http://localhost:" + home.start(0, "s3cret") + "/";
        // commit, not apply, so the values are written before any code under test reads them.
        app.getSharedPreferences("alerts", 0).edit().putString("home", url).putBoolean("instant", true).commit();
    }

    /** The WorkManager singleton outlives each test. */
    @After
    public void resetWorkManager() throws Exception {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("home-alerts").get();
        WorkManagerTestInitHelper.closeWorkDatabase();
        // Clearing the private static sDefaultInstance makes the next test's App start build a new
        // WorkManager, rather than reuse the one whose database was just closed.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void appStartMakesChannelsAndSchedulesThePoll() throws Exception {
        // Robolectric creates the manifest's Application, so App's startup work has already run
        // when the asserts below check it.
        assertTrue(app instanceof App);
        assertEquals("ic_notification_icon", app.getResources().getResourceEntryName(R.drawable.ic_notification_icon));
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("home_link").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("home_alerts").getImportance());
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("home-alerts").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // 900,000 ms is 15 minutes, the shortest repeat interval WorkManager allows for periodic
        // work.
        assertEquals(900_000, work.getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void pollNotifiesNewAlertsOnceAndStartsInstantAlertsOnlyWithASession() {
        // HomeServer numbers alerts from 1, so these get ids 1 and 2, which are the notification
        // ids checked below.
        home.add("Doorbell", "Front door");
        home.add("Smoke", "Kitchen");
        signIn("yh_sess=s3cret");
        assertEquals(Result.success(), poll());
        assertEquals("Doorbell", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kitchen", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // With instant alerts on and a valid session, the poll also starts AlertService.
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        nm.cancelAll();
        // last is now 2, so a second check finds nothing new and posts nothing, as the size of 0
        // after cancelAll shows.
        assertEquals(0, Alerts.check(app, 0));
        assertEquals(0, shadowOf(nm).size());

        // A cookie without yh_sess makes the server answer 401.
        signIn("other=1");
        poll();
        // Without a session, the poll does not start the service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, Alerts.check(app, 0));
        // Nothing listens on port 1, so the connection fails and check gives 2.
        app.getSharedPreferences("alerts", 0).edit().putString("home", "http://localhost:1/").commit();
        assertEquals(2, Alerts.check(app, 0));
    }

    @Test
    public void instantAlertsNotifyWhileRunningUntilStopped() throws Exception {
        ServiceController<AlertService> service = startService();
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("home_link", note.getChannelId());
        assertEquals(R.drawable.ic_notification_icon, note.getSmallIcon().getResId());
        home.add("Doorbell", "Front door");
        // The service posts from its own thread, so the test waits rather than asserting at once.
        await(() -> shadowOf(nm).getNotification(1) != null);
        await(() -> ShadowPowerManager.getLatestWakeLock().isHeld());
        AlertService.stop(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertFalse(AlertService.isRunning());
    }

    @Test
    public void instantAlertsEndWhenTurnedOff() throws Exception {
        startService();
        app.getSharedPreferences("alerts", 0).edit().putBoolean("instant", false).commit();
        home.add("Doorbell", "Front door");
        // Adding an alert makes the server answer any long poll it is holding, which lets the
        // service's loop come round and see the switch.
        await(() -> !AlertService.isRunning());
    }

    private void signIn(String cookie) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(url, cookie);
    }

    private Result poll() {
        // Runnable::run runs the worker's work on the test thread, so doWork returns only when the
        // poll is finished.
        return TestWorkerBuilder.from(app, PollWorker.class, Runnable::run).build().doWork();
    }

    private ServiceController<AlertService> startService() {
        signIn("yh_sess=s3cret");
        return Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 100 times at 100 ms apart, about 10 s, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }
}
