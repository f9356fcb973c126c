/*
 * Robolectric tests of the location-driven parts of the app: saving a GPS fix from the main
 * screen, the dialog shown when location is off, the Qibla and compass screens, and the address
 * lookup service. setUp gives every test the same fake GPS fix and registers an accelerometer and
 * a magnetometer. Each test then grants permissions if it needs them, builds an activity or
 * service, and idles the main looper so posted work runs. Finally it reads the shared preferences
 * or the views. BATTERY_OPTIMIZED is preset to true so the battery dialog, which appears while
 * that key is absent, does not get in the way.
 */
package welverix.namazawqaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import welverix.namazawqaat.services.FetchAddressIntentService;

@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest extends AppTestBase {
    /**
     * New York; its great-circle bearing to the Kaaba is 58.48 degrees from north.
     */
    private static final double LAT = 40.7128, LON = -74.0060, QIBLA = 58.48;
    /**
     * Set afresh in setUp for each test.
     */
    private Application app;
    private SharedPreferences prefs;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the preference file the app reads, and every key below is addressed by its full
        // string.
        prefs = app.getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before any activity is built.
        prefs.edit().putBoolean("welverix.namazawqaat.BATTERY_OPTIMIZED", true).commit();
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        // The fix carries the current time rather than zero.
        fix.setTime(System.currentTimeMillis());
        // The simulated fix becomes the last known GPS location, which the geocoding test reads
        // back, and it is delivered to registered listeners.
        shadowOf(locationManager).simulateLocation(fix);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensor types are registered so getDefaultSensor in turnPhone returns them and the
        // screens have sensors to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    private void grantLocation() {
        // Grants fine and coarse location together. Tests that call this before building an
        // activity find the permission already held, while the location-off test grants it only
        // after the activity has asked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A phone lying flat and turned a little from north.
     */
    private void turnPhone() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Sends one accelerometer reading (gravity along z only) and then one magnetic reading to
        // every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{10f, 20f, -40f}).build());
    }

    /**
     * The angle, -180..180, at which a view's rotation animation ends.
     */
    private static float endAngle(View view) {
        Animation animation = view.getAnimation();
        Transformation end = new Transformation();
        // With a start time of 0, asking for the transformation at time equal to the duration
        // yields the animation's final frame.
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        // For a rotation matrix, MSKEW_Y holds sin and MSCALE_X holds cos, so atan2 recovers the
        // angle. A pivot only adds translation. Example: a 90 degree rotation gives sin 1 and cos
        // 0, so atan2 returns 90.
        return (float) Math.toDegrees(Math.atan2(matrix[Matrix.MSKEW_Y], matrix[Matrix.MSCALE_X]));
    }

    private static double number(String text) {
        // Finds the first decimal number whose separator is a dot or a comma. For example, "Lat
        // 40,7128" yields "40,7128".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+[.,]\\d+)").matcher(text);
        assertTrue(text, m.find());
        // The comma is turned into a dot so text formatted with a decimal comma still parses, as
        // 40.7128 in the example above.
        return Double.parseDouble(m.group(1).replace(',', '.'));
    }

    @Test
    public void aFixIsTakenWhenTheSavedLocationIsZero() {
        // A saved location of 0.0, 0.0 must be replaced by the fix. The expected strings are
        // String.valueOf of the fix, for example "40.7128".
        prefs.edit().putString("welverix.namazawqaat.KEY_LATITUDE", "0.0").putString("welverix.namazawqaat.KEY_LONGITUDE", "0.0").commit();
        // The permission is granted before the build, so the activity can read the location
        // without showing a request.
        grantLocation();
        Robolectric.buildActivity(NamazActivity.class).setup();
        // Idling runs the location callbacks posted during setup before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(String.valueOf(LAT), prefs.getString("welverix.namazawqaat.KEY_LATITUDE", null));
        assertEquals(String.valueOf(LON), prefs.getString("welverix.namazawqaat.KEY_LONGITUDE", null));
    }

    @Test
    public void aPendingUpdateFromSettingsReplacesTheSavedLocationOnce() {
        // A different saved location (24.8607, 67.0011) plus the pending-update flag, so the test
        // can see that the flag forces a new fix.
        prefs.edit().putString("welverix.namazawqaat.KEY_LATITUDE", "24.8607").putString("welverix.namazawqaat.KEY_LONGITUDE", "67.0011")
                .putBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", true).commit();
        grantLocation();
        Robolectric.buildActivity(NamazActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The default here is true, so the assertion only passes if the flag was written back as
        // false, not merely removed.
        assertFalse(prefs.getBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", true));
        assertEquals(String.valueOf(LAT), prefs.getString("welverix.namazawqaat.KEY_LATITUDE", null));
    }

    @Test
    public void locationModeOffAsksWithThreeButtons() {
        // Location mode is switched off in secure settings, so the dialog appears once permission
        // is granted.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // The activity is built before the grant, so it records a permission request whose code is
        // reused below.
        NamazActivity activity = Robolectric.buildActivity(NamazActivity.class).setup().get();
        grantLocation();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clears any activities started during setup, so the next read returns only the one
        // started by the button.
        shadowOf(activity).clearNextStartedActivities();
        // The neutral button opens SettingsActivity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The positive button starts the system location-source settings for a result, on the same
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void qiblaScreenShowsTheBearingAndTurnsWithThePhone() {
        grantLocation();
        QiblaActivity activity = Robolectric.buildActivity(QiblaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The refresh menu item fills the text views. Latitude must match to 1e-4 and the bearing
        // to within 1 degree.
        shadowOf(activity).clickMenuItem(R.id.refresh_qibla);
        assertEquals(LAT, number(((TextView) activity.findViewById(R.id.medium_title_text_view1)).getText().toString()), 1e-4);
        assertEquals(QIBLA, number(((TextView) activity.findViewById(R.id.smallmedium_title_text_view2)).getText().toString()), 1.0);

        // After one reading from each sensor, the Qibla arrow is visible and the phone image has
        // been given an animation.
        turnPhone();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qibla_image).getVisibility());
        assertNotNull(activity.findViewById(R.id.phone_image).getAnimation());
    }

    @Test
    public void compassScreenFollowsUpdatesAndShowsTheBearing() {
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Setup alone makes the compass screen request permission with code 34, and the same code
        // is passed back in the result below.
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantLocation();
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // The fix alone shows the bearing; the menu's fetch shows it again.
        String helper = ((TextView) activity.findViewById(R.id.teks_bawah)).getText().toString();
        assertTrue(helper, helper.contains(String.valueOf(LAT)));
        // The bearing is read only from the text after the first newline, because the first number
        // in the whole text is the latitude.
        assertEquals(QIBLA, number(helper.substring(helper.indexOf('\n'))), 1.0);
        shadowOf(activity).clickMenuItem(R.id.fetch_qibla);
        // Fetching again from the menu must leave the text exactly as the fix produced it.
        assertEquals(helper, ((TextView) activity.findViewById(R.id.teks_bawah)).getText().toString());
        turnPhone();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_image_qiblat).getVisibility());
        // The dial is rotated by minus the heading, so negating its end angle gives the heading.
        float heading = -endAngle(activity.findViewById(R.id.main_image_dial));
        float arrow = endAngle(activity.findViewById(R.id.main_image_qiblat));
        // The arrow must sit at bearing minus heading. The expression wraps the difference into
        // -180..180, which makes 0 and ±360 equal. Example: heading 78.48 and bearing 58.48 need
        // an arrow at -20. The difference is then 0, and (0 % 360 + 540) % 360 - 180 gives 0.
        // Adding 540 keeps Java's sign-preserving % result positive for differences above -540.
        assertEquals(0, ((arrow - (number(helper.substring(helper.indexOf('\n'))) - heading)) % 360 + 540) % 360 - 180, 0.01);
    }

    @Test
    public void geocodingServiceReportsItsErrors() throws Exception {
        List<String> results = new ArrayList<>();
        // With a null handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread. Each result is recorded as "code:message".
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode + ":" + resultData.getString("welverix.namazawqaat.KEY_LOCATION_RESULT"));
            }
        };
        Location wrong = new Location("test");
        // Latitude 120 lies outside the valid -90..90 range.
        wrong.setLatitude(120);
        // The real fix and the out-of-range location are each sent through a fresh service
        // instance with the same receiver.
        for (Location location : new Location[]{locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER), wrong}) {
            Intent intent = new Intent(app, FetchAddressIntentService.class)
                    .putExtra("welverix.namazawqaat.LOCATION_EXTRA", location).putExtra("GeocodeReceiver", receiver);
            FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1).get();
            // Each start must post a foreground notification.
            assertNotNull(shadowOf(service).getLastForegroundNotification());
        }
        // Gives the service's work time to report both results before they are checked.
        settle(500);

        // Both outcomes come back with result code 0. The real fix yields no_address_found, and
        // the out-of-range location yields invalid_lat_long_used.
        assertTrue(results.contains("0:" + app.getString(R.string.no_address_found)));
        assertTrue(results.contains("0:" + app.getString(R.string.invalid_lat_long_used)));
    }
}
