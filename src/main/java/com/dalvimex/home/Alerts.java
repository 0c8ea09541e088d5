/*
 * Connects the app to the home server. The server address, the last alert id seen and the
 * instant-alert switch are kept in the private preferences "alerts", and the sign-in cookie is
 * taken from the web view. check long-polls for alerts with ids above the stored one and posts
 * each as a "home_alerts" notification that opens the app through openApp. It raises the stored id
 * after each one. ensureChannels must have run before check posts, since notifications on a
 * channel that does not exist are not shown on Android 8 and later.
 */
package com.dalvimex.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The house's alerts: settings in preferences "alerts", the sign-in cookie and the check. */
public final class Alerts {

    private Alerts() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    private static String home(Context context) {
        // The value must end in "/", because check appends "alerts?..." to it directly.
        return prefs(context).getString("home", "http://localhost:8080/");
    }

    public static boolean instantWanted(Context context) {
        return prefs(context).getBoolean("instant", false);
    }

    /** The web view's cookies for the home server, kept from the user's sign-in. */
    public static String cookie(Context context) {
        // getCookie gives null when no cookie is stored for the URL, and check then sends no
        // Cookie header.
        return CookieManager.getInstance().getCookie(home(context));
    }

    /** Alerts after the last one seen, waiting up to wait seconds: 0 checked, 1 refused, 2 try later. */
    public static int check(Context context, int wait) {
        SharedPreferences prefs = prefs(context);
        // Defaults to 0, so the first check asks for every alert.
        long last = prefs.getLong("last", 0);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                home(context) + "alerts?after=" + last + "&wait=" + wait).openConnection();
            // Adds 15 s to the long-poll wait so that a server holding the request for the full
            // wait still has time to answer. For example, wait 30 gives 45,000 ms.
            conn.setReadTimeout((wait + 15) * 1000);
            String cookie = cookie(context);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            int status = conn.getResponseCode();
            // A missing or refused session is kept apart from passing failures so that callers can
            // tell the user must sign in again.
            if (status == 401 || status == 403) return 1;
            if (status != 200) return 2;
            // The \A delimiter makes the whole body one token. An empty body makes next() throw,
            // which ends up as 2 below.
            JSONArray alerts = new JSONArray(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                int id = alert.getInt("id");
                // last is raised inside the loop, so ids must come in ascending order. An id at or
                // below one already posted, even in the same answer, is dropped.
                if (id <= last) continue;
                // The alert id is both the notification id and the PendingIntent request code, so
                // a repeated id replaces its notification rather than adding one.
                nm.notify(id, new NotificationCompat.Builder(context, "home_alerts")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(alert.getString("title"))
                    .setContentText(alert.getString("text"))
                    .setContentIntent(openApp(context, id))
                    .setAutoCancel(true)
                    .build());
                // Saving after each notification means a failure partway, such as a missing
                // "title", keeps the alerts already shown out of the next check.
                prefs.edit().putLong("last", last = id).apply();
            }
            return 0;
        } catch (Exception e) {
            // Network errors, bad JSON and missing fields all count as "try later".
            return 2;
        }
    }

    public static void ensureChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // "home_link" is the quiet channel for the instant-alert service's own notification.
        // Creating an existing channel again does not change its importance.
        nm.createNotificationChannel(new NotificationChannel("home_link", "Instant alerts", NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel("home_alerts", "Home alerts", NotificationManager.IMPORTANCE_HIGH));
    }

    /** Launches the app. */
    public static PendingIntent openApp(Context context, int requestCode) {
        // Restricted to this package, so the launcher activity of this app opens.
        // FLAG_ACTIVITY_NEW_TASK is needed because it starts from outside any activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An explicit mutability flag is required for apps targeting Android 12 and later.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
