/*
 * Handles the prayer alarm broadcast. It holds a partial wake lock while it reads a prayer number
 * from the end of the intent's data string and passes that number to
 * NotificationHelper.sendBasicNotification.
 */
package welverix.namazawqaat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import welverix.namazawqaat.NotificationHelper;

public class NamazAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NamazAlarmReceiver:WakeLock");
        // The timeout caps the lock at ten minutes. Every path below also releases the lock
        // explicitly, through either the early return or the finally block.
        wl.acquire(10 * 60 * 1000L /*10 minutes*/);

        if (intent == null || !"welverix.namazawqaat.NAMAZ_ALARM_ACTION".equals(intent.getAction())) {
            wl.release();
            return;
        }



        try {
            String intentData = intent.getDataString();
            if (intentData == null )
                return;
            int lastColonIndex = intentData.lastIndexOf(':');
            // Keeps the text after the last colon, so data "x:3" gives "3". With no colon,
            // lastIndexOf returns -1 and the whole string is kept. A non-numeric suffix makes
            // parseInt throw, and the finally block still releases the lock.
            String namazNo = intentData.substring(lastColonIndex + 1);

            NotificationHelper.sendBasicNotification(context, Integer.parseInt(namazNo));
        } finally {
            wl.release();
        }

    }
}
