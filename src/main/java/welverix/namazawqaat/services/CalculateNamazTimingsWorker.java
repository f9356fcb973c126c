/*
 * Background work that computes prayer timings from the current date and time, then passes them to
 * AlertScheduler to set alarms. Afterwards it refreshes the reminder notification and the widgets.
 */
package welverix.namazawqaat.services;

import app.model.NamazAlarm;
import app.prayer.AlertScheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;

import java.util.ArrayList;
import java.util.Calendar;

import welverix.namazawqaat.NotificationHelper;
import welverix.namazawqaat.PrayerTimeUtils;

public class CalculateNamazTimingsWorker extends Worker {

    /**
     * Holds the context given to the constructor. Scheduling uses getApplicationContext() instead.
     */
    Context appContext;

    public CalculateNamazTimingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        appContext = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        ArrayList<NamazAlarm> allTimings = PrayerTimeUtils.getNamazTimes(appContext, Calendar.getInstance(), true);
        AlertScheduler.scheduleAlarms(allTimings, getApplicationContext(), true);

        NotificationHelper.showReminderNotification(appContext);
        NotificationHelper.updateWidgets(appContext);

        // Always reports success. An exception thrown by the helpers above is not caught here.
        return ListenableWorker.Result.success();
    }
}
