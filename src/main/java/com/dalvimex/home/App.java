package com.dalvimex.home;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Process entry: maintain the notification channels and the background poll schedule.
 */
public class App extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before any alert or service notification is posted.
        Alerts.ensureChannels(this);
        PollWorker.schedule(this);
    }

    /** No manifest merger adds WorkManager's start-up, so it starts here on first use. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
