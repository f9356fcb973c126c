/*
 * Runs as a foreground service that shows a notification with today's full date and broadcasts a
 * once-per-second countdown to the next prayer time read from shared preferences. onStartCommand
 * enters the foreground, loads the preferences and starts the timer. Each tick formats the
 * remaining time with the stored next-prayer name and sends it as an extra on a fixed broadcast
 * action. onBind hands this instance to the binder, so a bound client can refresh the notification
 * through showForegroundNotification. onDestroy cancels the timer.
 */
package welverix.namazawqaat.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Calendar;

import welverix.namazawqaat.NamazActivity;
import welverix.namazawqaat.NotificationIcons;
import welverix.namazawqaat.R;
import welverix.namazawqaat.TimeFormatter;

public class BoundService extends Service
{
    private LocalBinder binder = new LocalBinder();
    private CountDownTimer countDownTimer;
    private SharedPreferences prefs;

    /**
     * One intent is reused for every tick, and putExtra replaces the previous countdown text under
     * the same key.
     */
    Intent countdownIntent = new Intent("welverix.namazawqaat.COUNTDOWN_RECEIVER");

    private Notification buildNotification()
    {
        Intent notificationIntent = new Intent(this, NamazActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1009,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        String strDate = df.format(calendar.getTime());

        return new NotificationCompat.Builder(this, app.prayer.NotificationHelper.channelId(this, "welverix_namazawqaat_SERVICE_CHANNEL_ID"))
                .setLargeIcon(NotificationIcons.createLargeIcon(calendar))
                .setContentText(strDate)
                .setSmallIcon(R.drawable.ic_ticker)
                .setWhen(0)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void startCountdown(long millisUntilNext)
    {
        // Countdown
        if(countDownTimer != null)
            countDownTimer.cancel();

        // Replaces any earlier timer, so repeated start commands leave one timer ticking every
        // 1000 ms. onFinish does nothing, so the last broadcast text is the final one.
        countDownTimer = new CountDownTimer(millisUntilNext, 1000)
        {

            @Override
            public void onTick(long l)
            {
                countdownIntent.putExtra("welverix.namazawqaat.COUNTDOWN_EXTRA", formatTimeLeft(l));
                sendBroadcast(countdownIntent);
            }

            @Override
            public void onFinish()
            {

            }
        };

        countDownTimer.start();
    }

    public void showForegroundNotification()
    {
        // Uses the same id 1009 as onStartCommand, so the existing notification is updated rather
        // than a second one added.
        startForeground(1009, buildNotification());
    }

    public String formatTimeLeft(long milliseconds)
    {
        // prefs is set in onStartCommand before the timer starts, so every tick finds it. A
        // missing name falls back to the next_namaz_txt string.
        String nextNamazName = prefs.getString("welverix.namazawqaat.NEXT_NAMAZ_NAME", getString(R.string.next_namaz_txt));

        String txt = nextNamazName + getString(R.string.after);

        // For 3,723,000 ms: hours is 1, minutes is (3,723,000 − 3,600,000) / 60,000 = 2, and
        // seconds is 3,000 / 1000 = 3. The hour part is left out when hours is 0.
        int hours   = (int) (milliseconds / (1000*60*60));
        int minutes = (int) (milliseconds - hours*(1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds - hours*(1000*60*60) - minutes*(1000*60)) / 1000);

        txt += (hours > 0) ? hours + getString(R.string.hour) : "";

        txt += TimeFormatter.pad(minutes) + getString(R.string.minutes) +
                TimeFormatter.pad(seconds) + getString(R.string.seconds);

        return txt;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        binder.setService(this);

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(1009, buildNotification());

        Context context = getApplicationContext();
        prefs = context.getSharedPreferences("welverix.namazawqaat.SHARED_PREF", MODE_PRIVATE);

        // A missing time reads as 0, and a time already passed gives a non-positive span.
        // CountDownTimer then calls onFinish at once, and no tick is broadcast.
        long nextNamazTime = prefs.getLong("welverix.namazawqaat.NEXT_NAMAZ_TIME", 0);
        long currentTime = System.currentTimeMillis();
        long millisUntilNext = nextNamazTime - currentTime;

        startCountdown(millisUntilNext);

        // START_STICKY lets the system recreate the service after it is killed. The intent is
        // never read, so a redelivered null intent does no harm.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(countDownTimer != null)
            countDownTimer.cancel();
    }
}
