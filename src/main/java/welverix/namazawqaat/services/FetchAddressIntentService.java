package welverix.namazawqaat.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import welverix.namazawqaat.NamazActivity;
import welverix.namazawqaat.R;

/**
 * Reverse-geocodes a location passed in an intent on the IntentService worker thread and reports a
 * short place name to the caller's ResultReceiver. Each request reads the location and receiver
 * extras and asks Geocoder for at most one address. It then sends result code 1 with "locality,
 * country", or result code 0 with an error message. onCreate runs the service in the foreground
 * with a minimum-priority notification.
 */
public class FetchAddressIntentService extends IntentService
{

    /**
     * Set from each intent before the lookup. Intents are handled one at a time, so it holds the
     * receiver of the request in progress. deliverResult drops the result when it is null.
     */
    protected ResultReceiver resultReceiver;

    private void deliverResult(int resultCode, String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("welverix.namazawqaat.KEY_LOCATION_RESULT", message);
        if(resultReceiver != null)
            resultReceiver.send(resultCode, bundle);
    }

    public FetchAddressIntentService()
    {
        super("FetchAddressIntentService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Intent notificationIntent = new Intent(this, NamazActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, app.prayer.NotificationHelper.channelId(this, "welverix_namazawqaat_SERVICE_CHANNEL_ID"))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setWhen(0)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation);

        startForeground(101, builder.build());
    }

    /**
     * Looks up the address of a location and returns results to a ResultReceiver.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or a missing location returns without sending any result, so the caller
        // gets no callback.
        if(intent == null)
            return;

        Location location = intent.getParcelableExtra("welverix.namazawqaat.LOCATION_EXTRA");

        if(location == null)
        {
            Log.e("welverix.namazawqaat.FETCH_ADDRESS", "No location data provided");
            return;
        }

        resultReceiver = intent.getParcelableExtra("GeocodeReceiver");

        // Geocoding Address
        List<Address> addresses = null;

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // Reverse geocode the supplied location.
        String error = "";
        try
        {
            // With maxResults 1, only the first match is used. An IOException means the geocoder
            // service failed, and an IllegalArgumentException means the coordinates are out of
            // range.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch(IOException ioException)
        {
            error = getString(R.string.service_not_available);
        } catch(IllegalArgumentException illegalArgumentException)
        {
            error = getString(R.string.invalid_lat_long_used);
        }

        // Handle case where no address was found.
        if(addresses == null || addresses.size() == 0)
        {
            // An exception's message is kept. A null or empty list without an exception reports
            // no_address_found instead.
            if(error.isEmpty())
                error = getString(R.string.no_address_found);

            deliverResult(0, error);
        } else
        {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Join the locality (or feature name) and the country name.
            String locality = "Unknown";

            // Locality is preferred, then the feature name, otherwise the literal "Unknown". For
            // example, an address with no locality but with a feature name yields that name
            // followed by the country.
            if(address.getLocality() != null)
                locality = address.getLocality();
            else if(address.getFeatureName() != null)
                locality = address.getFeatureName();

            addressFragments.add(locality);

            addressFragments.add(address.getCountryName());

            deliverResult(1, TextUtils.join(", ", addressFragments));
        }
    }
}
