package app.calendar;

import android.content.Context;

import b0.A_2;
import b0.d_2;
import b0.f_2;
import b0.t_2;

import java.util.concurrent.TimeUnit;

import welverix.namazawqaat.services.CalculateNamazTimingsWorker;

public abstract class NamazTimingsScheduler {

    /**
     * Schedules CalculateNamazTimingsWorker with a 3-hour interval, using the work name
     * CalculateNamazTimings.
     */
    public static void scheduleNamazTimings(Context context) {
        d_2 constraints = new d_2.a_2()
                .b(false)
                .a();

        t_2 workRequest = new t_2.a_2(
                CalculateNamazTimingsWorker.class,
                3,
                TimeUnit.HOURS
        )
                .h(constraints)
                .a();

        // Enqueue Work
        A_2.f(context).e(
                "CalculateNamazTimings",
                f_2.KEEP,
                workRequest
        );
    }

}
