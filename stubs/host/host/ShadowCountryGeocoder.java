/*
 * Host stand-in (Robolectric shadow, start only): the device's geocoder, reduced to what a point's
 * country is. It looks the point up in a small table of countries (each the box of latitudes and
 * longitudes around it; the first box that holds the point wins) and answers one address with that
 * country, or none elsewhere.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowCountryGeocoder {

    /** Country code, then south, west, north and east edges in degrees. */
    private static final Object[][] COUNTRIES = {
        {"GB", 49.96, -8.65, 60.85, 1.77},
        {"DE", 47.27, 5.87, 55.06, 15.04},
        {"FR", 41.33, -5.14, 51.09, 9.56},
        {"JP", 24.04, 122.93, 45.56, 153.99},
        {"US", 24.52, -124.77, 49.38, -66.95},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * A latitude or longitude outside the world's range gives an empty list here, where Android's
     * Geocoder throws IllegalArgumentException. Only the table is consulted, and at most one
     * address comes back whatever maxResults is.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (Object[] country : COUNTRIES) {
            if (latitude >= (Double) country[1] && longitude >= (Double) country[2]
                    && latitude <= (Double) country[3] && longitude <= (Double) country[4] && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                address.setCountryCode((String) country[0]);
                address.setCountryName(new Locale("", (String) country[0]).getDisplayCountry());
                addresses.add(address);
                break;
            }
        }
        return addresses;
    }
}
