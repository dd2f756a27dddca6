/*
 * Host stand-in (Robolectric shadow, start and tests): the device's network connections. A device on a
 * Wi-Fi network has one Wi-Fi connection with the MAC address of its adapter; the host has none, so
 * this shadow reports one such connection.
 */
package host;

import com.allaza.AGEphone.Helper.NetworkConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

@Implements(NetworkConnection.class)
public class ShadowWifiNetworkConnection {

    public static final String MAC_ADDRESS = "02:00:00:4e:54:54";

    @Implementation
    protected static List<NetworkConnection> enumerateNetworkConnections() {
        return Collections.singletonList(new NetworkConnection("127.0.0.1", MAC_ADDRESS, "LAN", NetworkConnection.NetworkType.WIFI));
    }
}
