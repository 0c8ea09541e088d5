package com.dalvimex.home;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * The instant-alert service: a foreground service whose loop keeps checking for home alerts
 * while the user wants instant alerts.
 *
 * <p>It shows one ongoing, minimum-priority notification for as long as it runs.
 */
public class AlertService extends Service {

    private static final int NOTE_ID = 7001;
    private static volatile boolean running;

    private volatile boolean stop;
    private Thread loop;

    /** Is the instant-alert loop alive? */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Start the loop iff the user wants instant alerts AND there's a session cookie to check with.
     * Called by {@link PollWorker} after every scheduled run; a refusal here is not an error.
     */
    public static void startIfWanted(Context context) {
        // The running check keeps a start request from going out while this process's loop is
        // already alive.
        if (!Alerts.instantWanted(context) || running) return;
        String cookie = Alerts.cookie(context);
        // Only a cookie holding a yh_sess= value counts as a session; anything else leaves the
        // periodic worker alone.
        if (cookie == null || !cookie.contains("yh_sess=")) return;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, AlertService.class));
        } catch (Throwable e) {
            Log.w("GrossHome", "instant alerts not started now: " + e);
        }
    }

    /** Stop the loop (the user turned instant alerts off). */
    public static void stop(Context context) {
        context.stopService(new Intent(context, AlertService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Alerts.ensureChannels(this);
        Notification note = new NotificationCompat.Builder(this, "home_link")
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle("Ready for the doorbell")
            .setContentText("Home alerts arrive right away")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(Alerts.openApp(this, NOTE_ID))
            .build();

        try {
            // From API 34 the system requires startForeground to name a foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, note);
            }
        } catch (Throwable e) {
            // e.g. FGS-start restrictions: give up and let the periodic worker carry it.
            Log.w("GrossHome", "startForeground refused: " + e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // onStartCommand runs again on every start request and sticky restart, so at most one loop
        // thread is created per instance.
        if (loop == null || !loop.isAlive()) {
            stop = false;
            running = true;
            loop = new Thread(this::run, "home-alerts");
            loop.start();
        }
        // START_STICKY asks the system to recreate the service after a kill; the intent may then
        // be null, which is fine because it is never read.
        return START_STICKY;
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable e) {
            // If connectivity can't be read, assume online so the loop keeps checking rather than
            // napping.
            return true;
        }
    }

    private void run() {
        long interval = 5000;
        int permanentFailures = 0;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = pm == null
            ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GrossHome:alerts");

        // The preference is re-read each round, so turning instant alerts off ends the loop at the
        // next pass.
        while (!stop && Alerts.instantWanted(this)) {
            if (!online()) {
                // The phone knows it has no route out — don't burn battery hammering the void.
                nap(15000);
                continue;
            }

            // Partial wake lock, capped at ten seconds, held for the check alone.
            if (lock != null) { try { lock.acquire(10_000); } catch (Throwable e) { /* */ } }
            int code = Alerts.check(this, 20);
            if (lock != null && lock.isHeld()) { try { lock.release(); } catch (Throwable e) { /* */ } }
            if (code == 0) {
                interval = 5000;
                permanentFailures = 0;
            } else if (code == 1) {
                // Give up after three of these in a row; the periodic worker can start the loop again.
                if (++permanentFailures >= 3) break;
                nap(60000);
            } else {
                nap(interval);
                // Backoff for other codes: 5, 10, 20, 40, 80, then 120 seconds per nap; a code of
                // 0 resets it to 5 seconds.
                interval = Math.min(interval * 2, 120000);
            }
        }
        // Clear the flag before stopSelf so the periodic worker can start the loop again.
        running = false;
        stopSelf();
    }

    private void nap(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { /* woken up on purpose to die */ }
    }

    @Override
    public void onDestroy() {
        // Interrupting cuts short a nap; the while check then sees stop and exits.
        stop = true;
        running = false;
        if (loop != null) loop.interrupt();
        super.onDestroy();
    }

    /** FGS time limit ran out — stop cleanly. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
