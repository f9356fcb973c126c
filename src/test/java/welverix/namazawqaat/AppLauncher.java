/*
 * Prepares the Robolectric process before any activity exists, since the screen built afterwards
 * sees only what is set up here. That means the default time zone, granted permissions, a
 * simulated GPS fix, and StubCalendarProvider answering the CalendarContract authority with one
 * owner-level calendar row. It then builds the named activity, lets the main looper run for about
 * two seconds, and optionally taps a menu item. Finally it walks the view tree twice: once to
 * print visible texts and once to draw it into a PNG.
 */
package welverix.namazawqaat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import stubs.StubCalendarProvider;

/**
 * The start command (see README): starts one screen under Robolectric, the app's host here, with
 * the real Application and manifest, grants the location, calendar and notification permissions,
 * gives the device a location, registers the calendar stand-in with one calendar, prints the texts
 * on screen and writes target/screens/NAME.png. Not part of the default test run.
 * Properties: -Dactivity=NamazActivity, -Dlocation=24.8607,67.0011, -Dtimezone=Asia/Karachi, and -Dclick=ID
 * to tap that menu item once the screen is up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "NamazActivity");
        // The value must be "lat,lon". Without a comma the second index fails, and a non-number
        // fails in parseDouble below.
        String[] latLon = System.getProperty("location", "24.8607,67.0011").split(",");
        // Set first, so every Calendar created later, in the app or here, uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("timezone", "Asia/Karachi")));

        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        // The fix is stamped with the moment the run starts rather than with time 0.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Registering the provider before inserting sends the insert below, and the app's later
        // calendar queries, to StubCalendarProvider.
        Robolectric.setupContentProvider(StubCalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("welverix.namazawqaat." + name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Twenty rounds of idle plus a 100 ms sleep give background threads about two seconds to
        // post results, and each idle runs whatever they posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Activity activity = controller.get();
        // Rebuilds the options menu so the item looked up next exists. getIdentifier returns 0 for
        // an unknown name, and 0 matches no item.
        activity.invalidateOptionsMenu();
        String click = System.getProperty("click");
        if (click != null) {
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(click, "id", activity.getPackageName()));
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Measures and lays out at the decor's current size with EXACTLY specs, so the drawing
        // uses final positions before it is copied into an ARGB_8888 bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens when it is missing. PNG is lossless, so the quality of 100
        // has no effect.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so texts nested inside it
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
