package welverix.namazawqaat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import welverix.namazawqaat.services.BoundService;
import welverix.namazawqaat.services.LocalBinder;

/**
 * Daily job that recomputes today's timings, reschedules their alarms and brings up the countdown
 * service.
 */
public class CalculateNamazTimingsWorker extends Worker
{
    Context appContext;
    BoundService service;
    boolean serviceBound = false;

    public CalculateNamazTimingsWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
        this.appContext = appContext;
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        Calendar today = Calendar.getInstance();

        AlarmScheduler.scheduleAlarms(TimeFormatter.calculateTimings(appContext, today, true), getApplicationContext(), true);

        Intent serviceIntent = new Intent(appContext, BoundService.class);
        Context context = getApplicationContext();
        // Started before binding so that onStartCommand runs (foreground notification and
        // countdown) and the service lives on after the binding ends. A worker runs in the
        // background, where only a foreground service may be started.
        ContextCompat.startForegroundService(context, serviceIntent);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Returns success at once; the binding completes later on the main thread, after this
        // method has returned.
        return ListenableWorker.Result.success();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            service = binder.getService();
            if(service != null)
            {
                serviceBound = true;
                service.showForegroundNotification();
            }
            // The service was started, so it lives on once this run's binding is released.
            getApplicationContext().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };
}
