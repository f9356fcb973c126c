/*
 * Keeps the background prayer-timing calculation running by registering
 * CalculateNamazTimingsWorker with WorkManager as periodic work that repeats every three hours.
 */
package app.calendar;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import welverix.namazawqaat.services.CalculateNamazTimingsWorker;

public abstract class NamazTimingsScheduler {

    /**
     * Because the work is unique, calling this repeatedly leaves the existing request in place
     * (the KEEP policy) and does not restart its period.
     */
    public static void scheduleNamazTimings(Context context) {
        // Battery-not-low is explicitly not required, so the work can still run when the battery
        // is low.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .build();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                CalculateNamazTimingsWorker.class,
                3,
                TimeUnit.HOURS
        )
                .setConstraints(constraints)
                .build();

        // Enqueue Work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "CalculateNamazTimings",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
        );
    }

}
