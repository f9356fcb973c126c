/*
 * Turns a prayer alarm intent into a notification while holding a partial wake lock, on the
 * IntentService worker thread. Only the prayer alarm action with a non-null data string is
 * handled.
 */
package welverix.namazawqaat.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

import welverix.namazawqaat.NotificationHelper;

public class NamazAlarmService extends IntentService
{

    public NamazAlarmService()
    {
        super("NamazAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Wake Lock to prevent device from sleeping
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "NamazAlarmReceiver:WakeLock");
        wakeLock.acquire(10*60*1000L /*10 minutes*/);

        try
        {
            if(intent != null && "welverix.namazawqaat.NAMAZ_ALARM_ACTION".equals(intent.getAction()))
            {
                String data = intent.getDataString();

                if(data != null)
                {
                    // The text after the last ':' is the prayer index, so a data string ending in
                    // ":3" gives 3, and one without ':' is parsed whole. If parsing throws,
                    // finally still releases the wake lock.
                    int namazIndex = Integer.parseInt(data.substring(data.lastIndexOf(':') + 1));

                    NotificationHelper.sendBasicNotification(this, namazIndex);
                }
            }
        } finally
        {
            wakeLock.release();
        }
    }
}
