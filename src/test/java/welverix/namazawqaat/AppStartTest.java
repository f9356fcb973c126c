/*
 * Verifies two effects of the Application starting under Robolectric: the miqaat database is
 * seeded, and the namaz notification channel exists. It then replaces that channel with a
 * low-importance copy under the same ID, raises the package versionCode, and expects
 * updateChannelsIfVersionChanged to bring back high importance.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model.MiqaatDisplayItem;
import app.prayer.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSeedsTheDatabaseAndCreatesTheChannels() {
        NamazAwqaat app = (NamazAwqaat) RuntimeEnvironment.getApplication();

        // The seed must give exactly two rows for (1, 1), and the first must carry the asserted
        // title.
        ArrayList<MiqaatDisplayItem> firstMuharram = NamazAwqaat.databaseHelper.getMiqaatForDate(1, 1);
        assertEquals(2, firstMuharram.size());
        assertEquals("Nawo Waras Mubarak", firstMuharram.get(0).getTitle());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String namaz = NotificationHelper.channelId(app, "welverix_namazawqaat_NAMAZ_CHANNEL_ID");
        assertNotNull(manager.getNotificationChannel(namaz));

        // After an update the rebuilt channels take that version's settings, not the old channel's.
        manager.createNotificationChannel(new NotificationChannel(namaz, "Namaz Notification", NotificationManager.IMPORTANCE_LOW));
        // Raising versionCode on the package info the app reads is the change that the update call
        // is expected to detect.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        NotificationHelper.updateChannelsIfVersionChanged(app);
        // The ID is requested again after the bump, so the check follows whatever ID channelId
        // returns for the new version.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(
                NotificationHelper.channelId(app, "welverix_namazawqaat_NAMAZ_CHANNEL_ID")).getImportance());
    }
}
