/*
 * Takes a one-time location snapshot in the constructor and does not subscribe to updates. It
 * tries GPS first, then the network provider, and takes the first enabled provider that has a last
 * known fix. The coordinates then stay fixed for the object's life, so a fresh position needs a
 * new instance. canGetLocation only reports that some provider is enabled, not that a fix was
 * found; showSettingsAlert offers to open the system location settings.
 */
package in.mpo.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known location, from GPS or else the network, read when it is made.
 */
public class GPSTracker {

    private final Context context;
    /**
     * Set true once any provider is enabled, even when neither has a stored fix and the
     * coordinates stay 0.0.
     */
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Order matters: a GPS fix wins, and the network is asked only when GPS is off or has
            // no last fix.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                canGetLocation = true;
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Stops at the first fix, so a later provider never overwrites it.
                    break;
                }
            }
        } catch (SecurityException e) {
            // Without location permission getLastKnownLocation throws; the coordinates then stay
            // 0.0, while canGetLocation may already be true.
            e.printStackTrace();
        }
    }

    /** Whether GPS or the network location is switched on. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** 0.0 while no location is known. */
    public double getLatitude() {
        return latitude;
    }

    /** 0.0 while no location is known. */
    public double getLongitude() {
        return longitude;
    }

    /** Asks the user to switch location on, and opens the location settings if they agree. */
    public void showSettingsAlert() {
        // The dialog is built on the constructor's context, so that context must be one that can
        // show a dialog, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("GPS settings");
        builder.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
