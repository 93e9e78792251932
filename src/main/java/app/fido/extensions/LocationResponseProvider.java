/*
 * Adds "com.qualevik.sdk.response.location" to the response bundle when the location setting is
 * "true", after first aligning the LocationService update interval with the stored setting.
 * Returns null when location is off.
 */
package app.fido.extensions;

import android.os.Bundle;

import app.fido.logging.Logger;
import app.fido.protocol.UafRequest;

/**
 * Default response bundle provider for location extension.
 */
public class LocationResponseProvider implements BundleProvider {

    /**
     * Sent in place of coordinates when no usable fix is available.
     */
    private static String unavailableLabel = "LOCATION_UNAVAILABLE";

    ExtensionStore extensionStore = ExtensionStoreFactory.create();

    public LocationResponseProvider() {
    }

    @Override
    public Bundle buildBundle(UafRequest request) {
        // Runs on every call, even with location off, and throws if the stored interval is not an
        // integer.
        this.updateLocationInterval();

        String location = this.extensionStore.getExtensionValue("com.qualevik.sdk.location", "false");
        final boolean addLocation = Boolean.parseBoolean(location);

        Bundle bundle = null;

        if (addLocation) {
            // If location is not available the unavailable label is sent instead.
            final LocationService locationService = LocationService.getInstance();
            double lat = locationService.getLatitude();
            double lon = locationService.getLongitude();
            long epoch = locationService.getTime();

            String data = unavailableLabel;
            // A coordinate equal to Float.MAX_VALUE or a time of Long.MIN_VALUE means no fix, so
            // the label is sent; otherwise data reads like "12.5,-3.25,1000".
            if (lat != Float.MAX_VALUE && lon != Float.MAX_VALUE && epoch != Long.MIN_VALUE) {
                data = lat + "," + lon + "," + epoch;
            }

            bundle = new Bundle();
            bundle.putString("com.qualevik.sdk.response.location", data);
        }

        return bundle;
    }

    protected void updateLocationInterval() {
        LocationService locationService = LocationService.getInstance();
        final int currentUpdate = locationService.getUpdateInterval();

        // An extension value gets written to shared preferences, so it keeps applying on later
        // calls that no longer carry it.
        String timeSpan = this.extensionStore.getPersistedValue("com.qualevik.sdk.location.updateTime", null);

        final int desiredUpdate;

        if (timeSpan == null) {
            // The default interval.
            desiredUpdate = 15000;
        }
        else {
            try {
                desiredUpdate = Integer.parseInt(timeSpan);
            }
            catch (Exception e) {
                String message = "Invalid location update timespan: " + timeSpan;
                Logger.error(message);
                throw new RuntimeException(message, e);
            }
        }

        // The service is touched only when the interval actually differs.
        if (currentUpdate != desiredUpdate) {
            locationService.setUpdateInterval(desiredUpdate);
        }
    }

}
