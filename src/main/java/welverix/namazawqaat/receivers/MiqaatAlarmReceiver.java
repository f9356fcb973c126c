/*
 * Shows a general notification when a broadcast arrives with the miqaat alarm action, and ignores
 * null intents or any other action.
 */
package welverix.namazawqaat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import welverix.namazawqaat.NotificationHelper;

public class MiqaatAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || !"welverix.namazawqaat.MIQAAT_ALARM_ACTION".equals(intent.getAction()))
            return;
        NotificationHelper.showGeneralNotification(context);

    }
}
