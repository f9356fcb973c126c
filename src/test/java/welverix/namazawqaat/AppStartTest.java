package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model.MiqaatDisplayItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSeedsTheDatabaseAndCreatesTheChannels() {
        NamazAwqaat app = (NamazAwqaat) RuntimeEnvironment.getApplication();

        ArrayList<MiqaatDisplayItem> firstMuharram = NamazAwqaat.databaseHelper.getMiqaatForDate(1, 1);
        assertEquals(2, firstMuharram.size());
        assertEquals("Nawo Waras Mubarak", firstMuharram.get(0).getTitle());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel("welverix_namazawqaat_NAMAZ_CHANNEL_ID"));
    }
}
