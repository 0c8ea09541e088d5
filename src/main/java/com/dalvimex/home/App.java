package com.dalvimex.home;

import android.app.Application;

/**
 * Process entry: maintain the notification channels and the background poll schedule.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before any alert or service notification is posted.
        Alerts.ensureChannels(this);
        PollWorker.schedule(this);
    }
}
