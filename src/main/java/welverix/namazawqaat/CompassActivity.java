/*
 * Shows a Qibla compass: a dial image turned against the device heading, and an arrow turned to
 * the great-circle bearing from the current location toward the Kaaba coordinates. onCreate builds
 * the compass and the location request objects. onResume either asks for fine-location permission
 * or, once it is held, checks the location settings and subscribes to fused location updates. Each
 * fix stores currentLocation, recomputes qiblaDegrees and starts the compass, whose heading
 * callbacks animate both images through the shared lastRotation field. onPause removes the
 * location updates and then stops the compass.
 */
package welverix.namazawqaat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

public class CompassActivity extends AppCompatActivity
{
    private ImageView qiblaImage;
    /**
     * Bearing toward the Kaaba in degrees clockwise from north, in the range [0, 360). It stays 0
     * until a fix arrives, and both rotate methods do nothing visible while it is not above 0.
     */
    private float qiblaDegrees;
    /**
     * Heading from the previous compass reading. Each animation starts from it, so the images turn
     * from where the last animation ended rather than jumping from 0.
     */
    private float lastRotation;

    private ImageView dialImage;

    private TextView helperText;

    private CompassSensor compass;

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationRequest locationRequest;
    /**
     * Newest fix from the location callback. It is null until the first update, and while it is
     * null updateQibla hides the arrow.
     */
    private Location currentLocation;
    private LocationCallback locationCallback;

    private static final String TAG = "CompassActivity";

    /**
     * Prepares the Settings request to check the current settings of the Client to perform Location updates
     */
    private void buildLocationSettingsRequest()
    {
        // Built after createLocationRequest, so the settings check describes the same
        // high-accuracy request that requestLocationUpdates later subscribes with.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Checks if Location Permission is given or not
     *
     * @return whether the permission is given or not
     */
    private boolean hasLocationPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback()
    {
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                // Each fix stores the newest location and recomputes the bearing from it.
                currentLocation = locationResult.getLastLocation();

                // Update Qibla Direction
                updateQibla();
                // Also called from the settings-success path in startLocationUpdates. Both paths
                // are undone by stopLocationUpdates when the activity pauses.
                compass.start();
            }
        };
    }

    /**
     * Requests the Location Permission
     */
    private void requestLocationPermission()
    {
        // Both branches end in the same system dialog with request code 34, which
        // onRequestPermissionsResult matches. The rationale branch shows it only after the user
        // taps OK on the snackbar.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously - but not checked the "Don't ask again" checkbox.
        if (shouldProvideRationale)
        {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Request permission
                            ActivityCompat.requestPermissions(CompassActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    34);
                        }
                    });

        } else
        {
            Log.i(TAG, "Requesting permission");

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(CompassActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    /**
     * Initializes the compass
     */
    private void setupCompass()
    {
        // Runs before any fix exists, so currentLocation is null and the arrow is hidden.
        // qiblaImage must already be looked up, which onCreate does before calling this.
        refreshQibla();

        compass = new CompassSensor(this);

        CompassSensor.OrientationListener onHeadingChanged = new CompassSensor.OrientationListener()
        {
            @Override
            public void onAzimuthChanged(float degrees)
            {
                // rotateDial runs first and sets lastRotation to this heading, so rotateQiblaImage
                // turns the arrow to qiblaDegrees minus the heading. For example, a bearing of 270
                // and a heading of 30 leave it at 240.
                rotateDial(degrees);
                rotateQiblaImage(degrees);
            }
        };

        compass.setListener(onHeadingChanged);
    }


    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener)
    {
        // LENGTH_INDEFINITE keeps the snackbar on screen until its action is tapped or it is
        // dismissed, so the rationale or settings prompt stays visible.
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates()
    {
        // The compass is stopped in a completion listener, which runs whether the removal
        // succeeded or failed. The compass therefore stops only after the removal task ends.
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        Log.d(TAG, "Location Updated Stopped");
                        compass.stop();
                    }
                });
    }

    /**
     * Animates the arrow from its previous angle to qiblaDegrees minus the new heading, so the
     * arrow points toward the Qibla relative to where the device faces. setFillAfter keeps the end
     * angle after the 5 second animation finishes.
     */
    public void rotateQiblaImage(float currentDegree)
    {
        // When called from onAzimuthChanged, lastRotation already equals currentDegree. The start
        // and end angles then match, and the arrow is set in place rather than swept.
        float usedDegree = qiblaDegrees - lastRotation;

        Animation animation = new RotateAnimation(usedDegree, qiblaDegrees - currentDegree,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);

        // Change Rotation animation accordingly
        if (qiblaDegrees > 0)
        {
            lastRotation = currentDegree;
            animation.setDuration(5000);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);

            qiblaImage.setVisibility(View.VISIBLE);
            qiblaImage.startAnimation(animation);
        } else
        {
            // A bearing of exactly 0, which is also the value before any fix, hides the arrow.
            // INVISIBLE followed by GONE leaves it GONE, so it takes no layout space.
            qiblaImage.setVisibility(View.INVISIBLE);
            qiblaImage.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the dial by the negative heading, so the dial's north stays toward geographic north as
     * the device rotates. For a heading moving from 10 to 30, the dial animates from -10 to -30
     * degrees. lastRotation is updated before the animation starts, and setRepeatCount(1) plays it
     * twice. Nothing is animated until a positive bearing exists.
     */
    public void rotateDial(float currentDegree)
    {
        Animation animation = new RotateAnimation(-lastRotation, -currentDegree,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);

        lastRotation = currentDegree;
        animation.setDuration(5000);
        animation.setRepeatCount(1);
        animation.setFillAfter(true);


        // Change Rotation animation accordingly
        if (qiblaDegrees > 0)
        {
            dialImage.startAnimation(animation);
        }
    }

    protected void createLocationRequest()
    {
        // An interval and fastest interval of 0 ask for fixes as often as the provider can deliver
        // them, at high accuracy. The settings check built in onCreate describes this same
        // request.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Calculates the Qibla direction
     */
    public void updateQibla()
    {
        if (currentLocation != null)
        {
            Log.e("TAG", "GPS is on");

            final double lat = currentLocation.getLatitude();
            final double lon = currentLocation.getLongitude();

            final double kaabaLat = 21.422487;
            final double kaabaLong = 39.826206;

            // Initial great-circle bearing from the user (lat2) to the Kaaba (lat1): y =
            // sin(Δlon)·cos(lat1), x = cos(lat2)·sin(lat1) − sin(lat2)·cos(lat1)·cos(Δlon),
            // bearing = atan2(y, x).
            double longDiff = kaabaLong - lon;
            double lat1 = kaabaLat;

            lat1 = Math.toRadians(lat1);
            double lat2 = Math.toRadians(lat);
            longDiff = Math.toRadians(longDiff);

            double y = Math.sin(longDiff) * Math.cos(lat1);
            double x = (Math.cos(lat2) * Math.sin(lat1)) -
                    (Math.sin(lat2) * Math.cos(lat1) * Math.cos(longDiff));

            // atan2 gives -180 to 180, and adding 360 before the remainder moves the result into
            // [0, 360). Example: a user at latitude 0 and longitude 129.826206 (90 degrees east of
            // the Kaaba) gives longDiff -90, y ≈ -0.931 and x ≈ 0.365. atan2 is then ≈ -68.6, and
            // qiblaDegrees ≈ 291.4, which is west-northwest.
            qiblaDegrees = (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);


            // Shows the raw latitude and longitude and the bearing, which is printed unrounded in
            // the float's default string form.
            helperText.setText(String.format("%s %s, %s\n%s",
                    getResources().getString(R.string.your_location),
                    lat,
                    lon,
                    getResources().getString(R.string.qibla_direction)
                            + ": " + qiblaDegrees + " " + getResources().getString(R.string.degree_from_north)));

            qiblaImage.setVisibility(View.VISIBLE);
        } else
        {
            qiblaImage.setVisibility(View.INVISIBLE);
            qiblaImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only delegates to updateQibla. It recomputes from the stored location and does not request a
     * new fix.
     */
    public void refreshQibla()
    {
        updateQibla();
    }


    /**
     * Updates the current location
     */
    public void startLocationUpdates()
    {
        // The settings check runs before every subscription, so location being turned off between
        // pauses is caught on the next onResume.
        Task<LocationSettingsResponse> responseTask = settingsClient.checkLocationSettings(locationSettingsRequest);
        responseTask.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>()
        {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                // The listeners are registered with this activity, so they run on the main thread,
                // and Looper.myLooper() delivers the location callbacks there too.
                Log.i(TAG, "All location settings are satisfied.");

                // Begin Updating Location
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

                // Update Qibla Direction
                compass.start();
            }
        });
        responseTask.addOnFailureListener(this, new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Only the two codes below are handled. Any other status leaves the activity
                // without location updates until the next onResume tries again.
                int statusCode = ((ApiException)e).getStatusCode();
                switch (statusCode)
                {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                "location settings ");
                        try
                        {
                            ResolvableApiException rae = (ResolvableApiException) e;

                            // Request code 1 is the one onActivityResult checks. The resolution
                            // screen asks the user to change the location settings.
                            rae.startResolutionForResult(CompassActivity.this, 1);

                        } catch (IntentSender.SendIntentException sie)
                        {
                            Log.d(TAG, "onFailure");
                        }
                        break;
                    // This status cannot be fixed through a dialog, so only a long toast is shown
                    // and no updates are requested.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate";

                        Log.e(TAG, errorMessage);

                        Toast.makeText(CompassActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Both outcomes are only logged. Updates are not restarted here; onResume runs again when the
     * resolution screen closes and repeats the settings check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check for the integer request code originally supplied to startResolutionForResult().
        if(requestCode == 1)
            switch(resultCode)
            {
                case Activity.RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    break;
            }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order of steps matters. The views are looked up before setupCompass, because its
     * refreshQibla touches qiblaImage. createLocationRequest runs before
     * buildLocationSettingsRequest, which adds that request. FLAG_KEEP_SCREEN_ON keeps the display
     * on while the compass is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        qiblaImage = findViewById(R.id.main_image_qiblat);
        dialImage = findViewById(R.id.main_image_dial);

        helperText = findViewById(R.id.teks_bawah);


        qiblaImage.setVisibility(View.INVISIBLE);
        qiblaImage.setVisibility(View.GONE);

        setupCompass();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        settingsClient = LocationServices.getSettingsClient(getApplicationContext());

        createLocationCallback();

        createLocationRequest();

        buildLocationSettingsRequest();

        // Shown until the first fix, when updateQibla replaces it with the location and bearing.
        helperText.setText(R.string.qibla_helper_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qibla_menu, menu);
        return true;
    }

    /**
     * The refresh item recomputes from the last stored location without requesting a new fix, and
     * home behaves as back. Other items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.fetch_qibla:
                updateQibla();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // compass is set in onCreate, so the check passes after creation. Updates are removed on
        // every pause and requested again in onResume.
        if(compass != null)
            stopLocationUpdates();
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionResult");
        // 34 is the request code used by requestLocationPermission. Results for other codes are
        // ignored.
        if(requestCode == 34)
        {
            if(grantResults.length <= 0)
            {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted.

                helperText.setText(getResources().getString(R.string.msg_permission_granted));
                // After a grant, the arrow stays hidden and the helper text shows the granted
                // message until the first fix arrives.
                qiblaImage.setVisibility(View.INVISIBLE);
                qiblaImage.setVisibility(View.GONE);

                startLocationUpdates();
                Log.i(TAG, "Permission granted, updates requested, starting location updates");
            } else
            {
                // A denial, including one answered automatically after "Don't ask again", shows an
                // indefinite snackbar. Its action opens this package's app-details settings
                // screen, where the permission can be granted by hand.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, new View
                        .OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                "welverix.namazawqaat", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * With the permission held, it checks the settings and subscribes. Otherwise it asks for the
     * permission, and the result callback subscribes on a grant. The else-if repeats the check, so
     * exactly one branch runs.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(compass != null)
            if(hasLocationPermission())
                startLocationUpdates();
            else if(!hasLocationPermission())
                requestLocationPermission();
    }
}
