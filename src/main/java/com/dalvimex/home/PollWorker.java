package com.dalvimex.home;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * The baseline alert loop: every 15 minutes, while connected, check the house alerts.
 *
 * <p>Each run also gives {@link AlertService} the chance to start when instant alerts are wanted.
 */
public class PollWorker extends Worker {

    public PollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // The foreground service does its own checks while it runs.
        if (!AlertService.isRunning()) {
            // Skipped while the service runs, so the same alerts aren't checked twice.
            Alerts.check(ctx, 0);
        }
        AlertService.startIfWanted(ctx);

        // Always success, so WorkManager never retries a run; failed checks wait for the next
        // period.
        return Result.success();
    }

    /** Ask the OS to run this worker periodically. Existing work is kept. */
    public static void schedule(Context context) {
        try {
            PeriodicWorkRequest req =
                new PeriodicWorkRequest.Builder(PollWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                    .build();
            // KEEP makes the call on every app start harmless: an existing schedule and its timing
            // stay as they are.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "home-alerts", ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Throwable e) {
            // Scheduling failures are ignored rather than crashing the app.
        }
    }
}
