/*
 * Resolves a device location and hands it to subclasses through onLocationAvailable, which
 * observes a LocationViewModel set up in onCreate. Each onResume picks a source: a pending-update
 * flag in shared preferences forces a fresh fix or a permission request, otherwise saved
 * coordinates are replayed, otherwise a fresh fix is fetched if permission is already held.
 * Permission and location-settings prompts are chained through two activity-result launchers. A
 * grant leads to checkLocationSettings, which either fetches a fix or shows a dialog whose
 * settings button loops back to the same check. A denied request falls back to default coordinates
 * from string resources.
 */
package app.prayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;

import welverix.namazawqaat.R;
import welverix.namazawqaat.SettingsActivity;

public abstract class LocationActivity extends AppCompatActivity {
    /**
     * Opened in onCreate, so it is null before super.onCreate has run in a subclass.
     */
    protected SharedPreferences prefs;
    private LocationViewModel locationViewModel;
    private FusedLocationProviderClient fusedLocationClient;
    protected Location lastLocation;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; the callback gets one granted flag per requested permission.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionResult
    );

    /**
     * The returned result is ignored; coming back from system settings only re-runs the location
     * check.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSettingsResult
    );

    /**
     * Receives each value the view model's LiveData emits while this activity is at least started,
     * and is also called directly from onResume with saved coordinates.
     */
    protected abstract void onLocationAvailable(Location location);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preference file name is read by NotificationHelper, so both share one store.
        prefs = getApplicationContext().getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);

        // The provider scopes the view model to this activity, so it and its location survive
        // configuration changes such as rotation.
        locationViewModel = new ViewModelProvider(this).get(LocationViewModel.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationViewModel.getLocation().observe(this, this::onLocationAvailable);
    }

    private boolean isLocationModeOn() {
        // A missing LOCATION_MODE setting falls back to LOCATION_MODE_OFF, so it counts as off.
        int mode = Settings.Secure.getInt(
                getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
        );

        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    protected void checkLocationSettings() {
        if (!isLocationModeOn()) {
            showLocationDisabledDialog();
        } else {
            fetchCurrentLocation();
        }
    }

    protected boolean hasLocationPermission() {
        // Either fine or coarse access is enough here; hasFineLocationPermission is the stricter
        // check.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    protected void fetchCurrentLocation() {
        // Returns silently without permission, so callers must request it first; this check is why
        // the lint warning is suppressed.
        if (!hasLocationPermission()) return;

        // Only a success listener is attached, bound to this activity, so a failed request
        // delivers nothing.
        fusedLocationClient
                .getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                        new CancellationToken() {
                            @Override
                            public boolean isCancellationRequested() {
                                return false;
                            }

                            @Override
                            public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
                                return this;
                            }
                        })
                .addOnSuccessListener(this, this::onCurrentLocation);
    }

    @SuppressLint("MissingPermission")
    protected void fetchLastLocation() {
        if (!hasLocationPermission()) return;

        // Same request pattern as fetchCurrentLocation but at high accuracy, delivering to
        // onLastLocation.
        fusedLocationClient
                .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,
                        new CancellationToken() {
                            @Override
                            public boolean isCancellationRequested() {
                                return false;
                            }

                            @Override
                            public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
                                return this;
                            }
                        })
                .addOnSuccessListener(this, this::onLastLocation);
    }

    protected Location loadSavedLocation() {
        // Coordinates are stored as strings; a missing key parses "0.0", and non-numeric text
        // would throw NumberFormatException.
        double latitude = Double.parseDouble(
                prefs.getString("welverix.namazawqaat.KEY_LATITUDE", "0.0")
        );

        double longitude = Double.parseDouble(
                prefs.getString("welverix.namazawqaat.KEY_LONGITUDE", "0.0")
        );

        locationViewModel.setCoordinates(latitude, longitude);

        // Returns whatever the LiveData holds right after setCoordinates.
        return locationViewModel.getLocation().getValue();
    }

    protected boolean hasSavedLocation() {
        // A coordinate stored as exactly "0.0" counts as absent, so both keys must exist and
        // differ from it; latitude "21.5" with longitude "0.0" gives false.
        return prefs.contains("welverix.namazawqaat.KEY_LATITUDE") && !prefs.getString("welverix.namazawqaat.KEY_LATITUDE", "0.0").equals("0.0")
                && prefs.contains("welverix.namazawqaat.KEY_LONGITUDE") && !prefs.getString("welverix.namazawqaat.KEY_LONGITUDE", "0.0").equals("0.0");
    }

    protected void requestLocationPermissions() {
        // Both are requested so the user can grant approximate access only, which
        // hasLocationPermission also accepts.
        permissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // getOrDefault treats a permission missing from the result map as denied.
        boolean granted =
                Boolean.TRUE.equals(result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false))
                        ||
                        Boolean.TRUE.equals(result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false));

        if (granted) {
            checkLocationSettings();
        } else {
            Toast.makeText(this, R.string.msg_location_required, Toast.LENGTH_LONG).show();

            // The provider name only labels the Location object.
            Location defaultLocation = new Location("Default");
            defaultLocation.setLatitude(Double.parseDouble(getString(R.string.default_latitude)));
            defaultLocation.setLongitude(Double.parseDouble(getString(R.string.default_longitude)));

            // Routed through the view model so observers receive the default like a real fix.
            setLocation(defaultLocation);
        }
    }

    protected void showLocationDisabledDialog() {
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick one of
        // the three buttons.
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_AppTheme_AlertDialog)
                .setTitle(R.string.title_location_required)
                .setCancelable(false)
                .setMessage(R.string.msg_turn_on_location)
                .setPositiveButton(R.string.btn_goto_settings, this::openLocationSettings)
                .setNegativeButton(R.string.btn_exit, this::exitApp)
                .setNeutralButton(R.string.set_manually, this::openSettingsScreen)
                .show();
    }

    private void openSettingsScreen(DialogInterface dialog, int which) {
        // No result is awaited; on return onResume runs the usual source selection.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Launched through settingsLauncher so that coming back triggers onSettingsResult.
        settingsLauncher.launch(intent);
    }

    private void exitApp(DialogInterface dialog, int which) {
        // The task goes to the background first, then the process is killed and the VM exited.
        moveTaskToBack(true);
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    private void onSettingsResult(ActivityResult result) {
        // Runs regardless of result code, so if location is still off the dialog appears again.
        checkLocationSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (prefs.getBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", false)) {
            // The flag is cleared with a synchronous commit before fetching so a later resume does
            // not repeat the update; if the write fails or permission is missing, the permission
            // request path runs, and a grant there leads through checkLocationSettings.
            if (prefs.edit().putBoolean("welverix.namazawqaat.KEY_NEEDS_LOCATION_UPDATE", false).commit() && hasLocationPermission()) {
                fetchCurrentLocation();
            } else {
                requestLocationPermissions();
            }
        }  else if (hasSavedLocation()) {
            onLocationAvailable(loadSavedLocation());
        } else if (hasLocationPermission()) {
            // With no flag and no saved location, a fix is fetched only if permission is already
            // held; no prompt is shown here.
            fetchCurrentLocation();
        }
    }

    private void onCurrentLocation(Location location) {
        // A null result means no fix was available, and the previous value is kept.
        if (location != null) {
            locationViewModel.setLocation(location);
        }
    }

    private void onLastLocation(Location location) {
        if (location != null) {
            locationViewModel.setLocation(location);
        }
    }

    public void setLocation(Location location) {
        // Public so other components can push a location through the same LiveData that
        // onLocationAvailable observes.
        locationViewModel.setLocation(location);
    }

}
