/*
 * Shows the Qibla direction over a live compass. The refresh menu item creates and starts a
 * CompassSensor and computes the bearing from the last known location to fixed Kaaba coordinates.
 * After that, each heading update turns the phone image against the heading and sets the Qibla
 * arrow to bearing minus heading. Location arrives through LocationActivity from onStart, and
 * onStart and onStop restart and stop the compass once one exists.
 */
package welverix.namazawqaat;

import app.prayer.LocationActivity;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * Activity to compute and display arrow to Qibla
 */
public class
QiblaActivity extends LocationActivity {

    private ImageView compassImage;
    private ImageView qiblaImage;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView bearingView;

    /**
     * currentDegree holds the heading last drawn and is the start angle of the next compass turn;
     * qiblaBearing stays 0 until showCoordinates runs.
     */
    private float currentDegree = 0f, qiblaBearing = 0f;
    private CompassSensor compassSensor;

    // RotateAnimation makes the compass rotate
    private void rotateCompassImage(final float d) {

        // Turns the phone image by the negative heading around its centre, so north on the image
        // stays put while the device turns; a heading going from 10 to 20 animates from -10 to
        // -20.
        RotateAnimation ra = new RotateAnimation(-currentDegree, -d, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // update current heading
        currentDegree = d;
        // how long the animation will take place
        ra.setDuration(250);

        // keep the final rotation after the animation ends
        ra.setFillAfter(true);

        // Start animating the compass image
        compassImage.startAnimation(ra);
    }

    private void
    rotateQiblaImage(final float d) {
        // 0 is the unset bearing, so the arrow stays hidden until showCoordinates has run.
        if (qiblaBearing > 0) {
            // The arrow ends at bearing minus heading: with a bearing of 290 and a heading of 250,
            // it sits 40 degrees clockwise from the top of the screen.
            RotateAnimation ra = new RotateAnimation((-currentDegree + qiblaBearing), (qiblaBearing - d), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // update current heading
            currentDegree = d;
            // how long the animation will take place
            ra.setDuration(250);

            // keep the final rotation after the animation ends
            ra.setFillAfter(true);

            qiblaImage.setVisibility(View.VISIBLE);
            qiblaImage.startAnimation(ra);
        } else {
            qiblaImage.setVisibility(View.GONE);
        }

    }

    private void startCompass() {
        // Unregister a previously started compass before replacing it
        if (compassSensor != null)
            compassSensor.stop();

        // The new sensor is not registered here. Callers start it, and onStart restarts it when
        // the activity comes back.
        compassSensor = new CompassSensor(this);

        compassSensor.setListener(this::onHeadingChanged);
    }

    private void
    onHeadingChanged(float azimuth) {
        rotateCompassImage(azimuth);
        rotateQiblaImage(azimuth);
    }

    @Override
    protected void onLocationAvailable(Location location) {
        if (location == null) {
            return;
        }
        // The location is only stored; the bearing and the arrow change only when a refresh calls
        // showCoordinates.
        lastLocation = location;
        qiblaImage.setVisibility(View.INVISIBLE);
        qiblaImage.setVisibility(View.GONE);
    }

    public void
    showCoordinates() {
        // With no location yet nothing changes, and the previous bearing is kept.
        if (lastLocation == null) {
            return;
        }
        double latitude = lastLocation.getLatitude();
        double longitude = lastLocation.getLongitude();
        double a = Math.toRadians(latitude);
        double b = Math.toRadians(longitude);
        double c = Math.toRadians(21.422487); //  latitude of Kaaba
        double d = Math.toRadians(39.826206); //  longitude of Kaaba
        double e = d-b;
        // Initial great-circle bearing: x = cos(kaabaLat)·sin(dLon) and y = cos(lat)·sin(kaabaLat)
        // − sin(lat)·cos(kaabaLat)·cos(dLon). atan2(x, y) then gives degrees clockwise from north
        // in -180..180.
        double x = Math.cos(c) * Math.sin(e);
        double y = Math.cos(a)*Math.sin(c)  -  Math.sin(a)*Math.cos(c)*Math.cos(e);
        double n = Math.toDegrees(Math.atan2(x,y));
        // Adding 360 before the modulo maps -45 to 315 and leaves 45 at 45.
        qiblaBearing = (float) ((n + 360) % 360); // direction in degrees
        latitudeView.setText(String.format(Locale.getDefault(), "%.6f", latitude));
        longitudeView.setText(String.format(Locale.getDefault(), "%.6f", longitude));
        bearingView.setText(getString(R.string.bearing_text, qiblaBearing));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qibla); // Qibla Activity

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        compassImage = findViewById(R.id.phone_image);
        qiblaImage = findViewById(R.id.qibla_image);
        // The arrow starts hidden and is shown only once a bearing exists.
        qiblaImage.setVisibility(View.INVISIBLE);
        qiblaImage.setVisibility(View.GONE);
        // TextViews for the coordinates and the Qibla bearing
        latitudeView = findViewById(R.id.medium_title_text_view1);
        longitudeView = findViewById(R.id.medium_title_text_view2);
        bearingView = findViewById(R.id.smallmedium_title_text_view2);
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // A refresh replaces the compass, starts it, and recomputes the bearing from the stored
        // location.
        if (id == R.id.refresh_qibla) {
            startCompass();
            compassSensor.start();

            showCoordinates();
            return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetch the last location if fine-location permission is granted
        if (hasFineLocationPermission()) {
            fetchLastLocation();
        } else {
            requestLocationPermissions();
        }

        // The compass exists only after a refresh, so until then onStart registers nothing.
        if (compassSensor != null)
            compassSensor.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (compassSensor != null)
            compassSensor.stop();
    }
}
