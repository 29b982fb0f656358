/*
 * On launch, creates the notification channel "DD20" and schedules DateWorker to run once a day
 * under the unique work name "DD20". With the KEEP policy, launching the activity again leaves the
 * single existing schedule in place, which the test checks by launching twice.
 */
package com.dd20;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DateWorker posts its notices in this channel; on Android 8+ they show only if it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "DD20" must match the channel id that posted notices carry; the name users
            // see for the channel is the app name.
            NotificationChannel channel = new NotificationChannel("DD20",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Unique work: a later launch keeps the check already scheduled.
        PeriodicWorkRequest dateCheck = new PeriodicWorkRequest.Builder(DateWorker.class, 1, TimeUnit.DAYS).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("DD20",
                ExistingPeriodicWorkPolicy.KEEP, dateCheck);
    }
}
