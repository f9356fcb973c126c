package welverix.namazawqaat.services;

import app.prayer.AlertScheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;

import java.util.Calendar;

import welverix.namazawqaat.NotificationHelper;
import welverix.namazawqaat.PrayerTimeUtils;

public class CalculateNamazTimingsWorker extends Worker {

    Context appContext;

    public CalculateNamazTimingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        appContext = context;
    }

    @NonNull
    @Override
    public c_2.a_2 p() {
        // Timings are computed for the current moment, then alarms are rescheduled before the
        // reminder and widgets are refreshed.
        String[] allTimings = PrayerTimeUtils.getNamazTimes(appContext, Calendar.getInstance(), true);
        AlertScheduler.scheduleAlarms(allTimings, a(), true);

        NotificationHelper.showReminderNotification(appContext);
        NotificationHelper.updateWidgets(appContext);

        return c_2.a_2.c();
    }
}
