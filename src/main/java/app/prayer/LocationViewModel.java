/*
 * Keeps one LiveData location that observers see again after the activity is recreated.
 * setLocation stores a device fix as given. setCoordinates builds a Location from stored
 * coordinates, with provider "saved" and every other field left at its default.
 */
package app.prayer;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the location LocationActivity resolved, so it outlives configuration changes. Values are
 * set synchronously, on the main thread.
 */
public class LocationViewModel extends ViewModel {
    private final MutableLiveData<Location> location = new MutableLiveData<>();

    public LiveData<Location> getLocation() {
        return location;
    }

    public void setLocation(Location value) {
        location.setValue(value);
    }

    public void setCoordinates(double latitude, double longitude) {
        Location saved = new Location("saved");
        saved.setLatitude(latitude);
        saved.setLongitude(longitude);
        location.setValue(saved);
    }
}
