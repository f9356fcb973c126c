/*
 * Handles intents one at a time on the IntentService worker thread and shows the general
 * notification only for the miqaat alarm action. Null intents and other actions are ignored.
 */
package welverix.namazawqaat.services;

import android.app.IntentService;
import android.content.Intent;

import welverix.namazawqaat.NotificationHelper;

public class MiqaatAlarmService extends IntentService
{

    public MiqaatAlarmService()
    {
        super("MiqaatAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null && "welverix.namazawqaat.MIQAAT_ALARM_ACTION".equals(intent.getAction()))
        {
            NotificationHelper.showGeneralNotification(this);
        }
    }
}
