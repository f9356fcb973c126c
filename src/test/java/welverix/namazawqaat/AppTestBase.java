/*
 * Gives subclasses an @After hook that clears the app's static singletons and per-widget
 * timestamps by reflection, plus settle, which pumps the main looper for a set time. Setting
 * MiqaatDatabaseHelper.instance and the WorkManager instances to null makes the next test build
 * new ones for its own Application.
 */
package welverix.namazawqaat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseLongArray;

import androidx.work.impl.WorkManagerImpl;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for many tests, so static state of the app outlives the
 * Application it belongs to. Each test starts like a fresh process.
 */
public abstract class AppTestBase {

    @After
    public void resetProcessState() throws Exception {
        setStatic(MiqaatDatabaseHelper.class, "instance", null);
        setStatic(NamazWidgetProvider.class, "lastUpdateMillis", new SparseLongArray());
        setStatic(NamazCompactWidgetProvider.class, "lastUpdateMillis", new SparseLongArray());
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField looks only at the named class itself, so a renamed field makes every
        // test fail here with NoSuchFieldException. The null receiver addresses the static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper while background threads (geocoder, AsyncTask, WorkManager) finish.
     */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Always runs at least one round. settle(200) makes about four rounds of idle plus a 50 ms
        // sleep, and the final idle runs whatever was posted during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
