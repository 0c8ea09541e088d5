/*
 * Runs the app by hand rather than as an assertion test. Robolectric hosts the app against a real
 * home server named by the system properties "home", "cookie", "instant" and "seconds", and the
 * run prints what happens. It prints the channels and scheduled work that App made at start,
 * stores the server and cookie, and runs PollWorker once. It then starts AlertService itself if
 * the poll asked for it, since Robolectric only records service starts. Finally it reports new
 * notifications each second for the given time, then turns instant alerts off and stops the
 * service.
 */
package com.dalvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, with Robolectric as the app's host: the phone's part and no more (see README). */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        System.out.println(nm.getNotificationChannels());
        System.out.println(WorkManager.getInstance(app).getWorkInfosForUniqueWork("home-alerts").get());
        String home = System.getProperty("home", "http://localhost:8080/");
        app.getSharedPreferences("alerts", 0).edit().putString("home", home)
            .putBoolean("instant", Boolean.getBoolean("instant")).commit();
        CookieManager.getInstance().setCookie(home, System.getProperty("cookie", ""));

        System.out.println("poll: " + TestWorkerBuilder.from(app, PollWorker.class, Runnable::run).build().doWork());
        // Null when the poll did not ask for instant alerts.
        Intent start = shadowOf(app).getNextStartedService();
        AlertService service =
            start == null ? null : Robolectric.buildService(AlertService.class, start).create().startCommand(0, 1).get();
        System.out.println("instant alerts running: " + AlertService.isRunning());
        Set<Integer> seen = new HashSet<>();
        // Counts down from "seconds" (default 30) to 0 inclusive, so it checks seconds+1 times
        // with a 1 s sleep after each.
        for (int s = Integer.getInteger("seconds", 30); s >= 0; s--, Thread.sleep(1000)) {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                Notification note = n.getNotification();
                // add returns false for an id already printed, so a notification that stays active
                // is reported once.
                if (seen.add(n.getId())) System.out.println("notification " + n.getId() + " on " + note.getChannelId() + ": "
                    + note.extras.getString(Notification.EXTRA_TITLE) + " - " + note.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        System.out.println("instant alerts running: " + AlertService.isRunning());
        app.getSharedPreferences("alerts", 0).edit().putBoolean("instant", false).commit();
        AlertService.stop(app);
        // Robolectric does not destroy a service it built on a stop request, so onDestroy is
        // called directly to end the service's work.
        if (service != null) service.onDestroy();
        System.out.println("stopped; instant alerts running: " + AlertService.isRunning());
    }
}
