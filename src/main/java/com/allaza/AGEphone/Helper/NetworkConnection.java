/*
 * Builds a snapshot of the device's IPv4 network connections and decides which of them satisfy a
 * network preference. enumerateNetworkConnections reads the current Wi-Fi connection info through
 * the application context, then walks every interface address, drops non-IPv4, loopback,
 * link-local and wildcard addresses, and tags each remaining address WIFI when its text equals the
 * Wi-Fi IP, otherwise OTHER. The analysis methods walk such a list and stop at the first
 * connection allowed by the mobile/other flag, the Wi-Fi flag and an optional SSID allow-list,
 * reporting its IP address. The string helpers apply the same rules to collect every allowed
 * address into text. Each NetworkConnection is immutable and replaces null constructor arguments
 * with empty strings or OTHER.
 */
package com.allaza.AGEphone.Helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
import com.allaza.AGEphone.ApplicationBase;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable value for one IPv4 address found on the device, with the Wi-Fi MAC and SSID filled in
 * only when that address is the Wi-Fi one.
 */
public class NetworkConnection
{
    private static final String LOG_TAG = "NetworkTools";

    /**
     * Only two categories exist: an address equal to the Wi-Fi IP is WIFI, and every other kept
     * address is OTHER.
     */
    public enum NetworkType { WIFI, OTHER };

    private final String ipAddress;
    private final String macAddress;
    private final String ssid;
    /**
     * Derived once from macAddress, so "aa:bb:cc:dd:ee:ff" is stored as "aabbccddeeff".
     */
    private final String macAddressWithoutColons;
    private final NetworkType networkType;

    /**
     * Each null argument is replaced with a default and a warning is logged, so none of the
     * getters can return null.
     */
    public NetworkConnection(String ipAddressParam, String macAddressParam, String ssidParam, NetworkType networkTypeParam)
    {
        if (ipAddressParam != null)
        {
            ipAddress = ipAddressParam;
        }
        else
        {
            ipAddress = "";
            ManagedLog.w(LOG_TAG, "ipAddress was invalid, using default value");
        }

        if (macAddressParam != null)
        {
            macAddress = macAddressParam;
        }
        else
        {
            macAddress = "";
            ManagedLog.w(LOG_TAG, "macAddress was invalid, using default value");
        }

        if (ssidParam != null)
        {
            ssid = ssidParam;
        }
        else
        {
            ssid = "";
            ManagedLog.w(LOG_TAG, "SSID was invalid, using default value");
        }

        // Runs after the macAddress fallback, so replace is never called on null; an empty MAC
        // gives an empty result.
        macAddressWithoutColons = macAddress.replace(":", "");

        if (networkTypeParam != null)
        {
            networkType = networkTypeParam;
        }
        else
        {
            networkType = NetworkType.OTHER;
            ManagedLog.w(LOG_TAG, "networkType was invalid, using default value");
        }
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getMacAddressWithoutColons()
    {
        return macAddressWithoutColons;
    }

    public NetworkType getNetworkType()
    {
        return networkType;
    }

    @Override
    public String toString()
    {
        // Used in the debug logs of the analysis and uses3gNetwork.
        return "NetworkTools ipAddress=" + ipAddress + ", macAddress=" + macAddress + ", networkType = " + networkType + ", ssid = " + ssid;
    }

    /**
     * Returns one entry per kept IPv4 address, in interface order and then address order; the list
     * is empty rather than null when nothing qualifies or the scan fails.
     */
    @SuppressLint("FieldGetter")
    public static List<NetworkConnection> enumerateNetworkConnections()
    {
        // Reads the shared application context, so this only works once that context has been set.
        Context context = ApplicationBase.getContext();

        List<NetworkConnection> networkConnections = new LinkedList<NetworkConnection>();

        try
        {
            // Any exception from here on, such as a missing Wi-Fi service, ends the scan and is
            // caught below, keeping whatever entries were already added.
            WifiManager wifiService = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiService.getConnectionInfo();

            String wifiIpAddress = intToIpAddress(wifiInfo.getIpAddress());
            String wifiMacAddress = wifiInfo.getMacAddress();
            String wifiSsid = wifiInfo.getSSID();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // Stripping the quotes lets the SSID be compared directly with allow-list entries,
                // e.g. "\"Home\"" becomes Home.
                if (wifiSsid.startsWith("\"") && wifiSsid.endsWith("\""))
                {
                    // on Android >= 4.2, the API may return the ssid in "<ssid>" format
                    wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
                }
            }


            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements())
            {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();

                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements())
                {
                    // Reset for every address so that an OTHER entry never inherits the Wi-Fi MAC
                    // or SSID of an earlier entry.
                    String ipAddress = "";
                    String macAddress = "";
                    String ssid = "";
                    // This initial value is always overwritten by the type decision below.
                    NetworkType networkType = NetworkType.WIFI;

                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    // Read before the filters so that skipped addresses can still be named in the
                    // log.
                    ipAddress = inetAddress.getHostAddress();

                    // skip non interesting IP addresses
                    if (!(inetAddress instanceof Inet4Address))
                    {
                        ManagedLog.i(LOG_TAG, "enumerateNetworkConnections() Skipped address %s because it is not Inet4Address", ipAddress);
                        continue;
                    }

                    if (inetAddress.isLoopbackAddress())
                    {
                        ManagedLog.i(LOG_TAG, "enumerateNetworkConnections() Skipped address %s because it is LoopbackAddress", ipAddress);
                        continue;
                    }

                    // Link-local 169.254.x.x addresses are self-assigned and are skipped too.
                    if (inetAddress.isLinkLocalAddress())
                    {
                        ManagedLog.i(LOG_TAG, "enumerateNetworkConnections() Skipped address %s because it is LinkLocalAddress", ipAddress);
                        continue;
                    }

                    if (inetAddress.isAnyLocalAddress())
                    {
                        ManagedLog.i(LOG_TAG, "enumerateNetworkConnections() Skipped address %s because it is AnyLocalAddress", ipAddress);
                        continue;
                    }

                    // determine type of connection
                    if (ipAddress.compareTo(wifiIpAddress) != 0)
                    {
                        // this is not the wifi interface
                        networkType = NetworkType.OTHER;
                    }
                    else
                    {
                        // this is the wifi interface
                        networkType = NetworkType.WIFI;
                        // Only the address that matches the Wi-Fi IP gets the Wi-Fi MAC and SSID;
                        // MAC and SSID stay empty for OTHER entries.
                        macAddress = wifiMacAddress;
                        ssid = wifiSsid;
                    }


                    ManagedLog.i(LOG_TAG, "enumerateNetworkConnections() ipAddress=%s, wifiIpAddress=%s, macAddress=%s, networkType=%s, ssid=%s", ipAddress, wifiIpAddress, macAddress, networkType, ssid);
                    // Two addresses that both equal the Wi-Fi IP would each produce their own WIFI
                    // entry.
                    networkConnections.add(new NetworkConnection(inetAddress.getHostAddress(), macAddress, ssid, networkType));
                }
            }
        }
        catch(Exception ex)
        {
            // Only the exception text is logged; the caller cannot tell a failed scan from a
            // device with no usable addresses.
            ManagedLog.e(LOG_TAG, ex.toString());
        }

        // May be empty but is never null.
        return networkConnections;
    }

    // container for analyze result
    public static class DesiredNetworkTypeAnalysisResult
    {
        /**
         * Defaults mean no match and no interface; networkInterface is only set when a connection
         * matches.
         */
        public boolean isDesiredNetworkTypeAvailable = false;
        public String networkInterface = "";
    }

    /**
     * Enumerates the live connections on each call and then applies the list-based analysis.
     */
    public static DesiredNetworkTypeAnalysisResult analyzePreferredNetworkTypeStatus(boolean useMobileOtherNetwork, boolean useWifiNetwork,  boolean limitUseOfWifiNetworkToSpecificAccessPoints, Set<String> listOfWifiAccessPointsToUse)
    {
        return analyzePreferredNetworkTypeStatus(enumerateNetworkConnections(), useMobileOtherNetwork, useWifiNetwork, limitUseOfWifiNetworkToSpecificAccessPoints, listOfWifiAccessPointsToUse);
    }

    /**
     * When Wi-Fi is limited to an allow-list, the list must be non-null, because the
     * per-connection check calls contains on it; otherwise the call is reported as a bug and the
     * default no-match result is returned without checking any connection.
     */
    public static DesiredNetworkTypeAnalysisResult analyzePreferredNetworkTypeStatus(List<NetworkConnection> connections, boolean useMobileOtherNetwork, boolean useWifiNetwork,  boolean limitUseOfWifiNetworkToSpecificAccessPoints, Set<String> listOfWifiAccessPointsToUse)
    {
        DesiredNetworkTypeAnalysisResult result;

        if (useWifiNetwork && limitUseOfWifiNetworkToSpecificAccessPoints && (listOfWifiAccessPointsToUse == null))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Invalid parameter passed");
            result = new DesiredNetworkTypeAnalysisResult();
        }
        else
        {
            result = new DesiredNetworkTypeAnalysisResult();
            result.isDesiredNetworkTypeAvailable = false;

            for (NetworkConnection connection : connections)
            {
                if (analyzePreferredNetworkTypeStatus(result, connection, useMobileOtherNetwork, useWifiNetwork, limitUseOfWifiNetworkToSpecificAccessPoints, listOfWifiAccessPointsToUse))
                {
                    // we found a matching network, no need to check further
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks one connection against the flags and writes into the shared result; the flag is
     * cleared on every call, but networkInterface is only written on a match, so the final result
     * stays consistent because the loop stops at the first match.
     */
    private static boolean analyzePreferredNetworkTypeStatus(DesiredNetworkTypeAnalysisResult result, NetworkConnection connection, boolean useMobileOtherNetwork, boolean useWifiNetwork,  boolean limitUseOfWifiNetworkToSpecificAccessPoints, Set<String> listOfWifiAccessPointsToUse)
    {
        boolean networkMatches = false;

        result.isDesiredNetworkTypeAvailable = false;

        ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION", "Checking connection: %s", connection.toString());

        ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION",
                "conditions: useMobileNetwork: %b, useWifiNetwork: %b, useSpecificWifiAccessPoints: %b, specificWifiAccessPoints: %s",
                useMobileOtherNetwork, useWifiNetwork, limitUseOfWifiNetworkToSpecificAccessPoints, String.valueOf(listOfWifiAccessPointsToUse));

        // Each connection is either WIFI or OTHER, because the constructor replaces a null type
        // with OTHER.
        switch (connection.getNetworkType())
        {
            case WIFI:
            {
                if (useWifiNetwork)
                {
                    if (limitUseOfWifiNetworkToSpecificAccessPoints)
                    {
                        // The SSID here is the quote-stripped name stored during enumeration, so
                        // allow-list entries must be bare names.
                        if (listOfWifiAccessPointsToUse.contains(connection.getSsid()))
                        {
                            networkMatches = true;
                        }
                        else
                        {
                            ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION", "This is a wifi connection but current access point is not among access points to use");
                        }
                    }
                    else
                    {
                        networkMatches = true;
                    }

                    if (networkMatches)
                    {
                        // we found a match
                        result.isDesiredNetworkTypeAvailable = true;
                        // The reported interface is the connection's IPv4 address as text, not an
                        // interface name.
                        result.networkInterface = connection.getIpAddress();
                    }
                }
                else
                {
                    ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION", "This is a wifi connection but wifi should not be used");
                }
                break;
            }

            case OTHER:
            {
                // Every non-Wi-Fi address is handled here, whatever kind of interface it came
                // from.
                if (useMobileOtherNetwork)
                {
                    // we found a match
                    networkMatches = true;
                    result.isDesiredNetworkTypeAvailable = true;
                    result.networkInterface = connection.getIpAddress();
                }
                else
                {
                    ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION", "This is not a wifi connection but mobile network should not be used");
                }

                break;
            }
        }

        ManagedLog.vTagged(LOG_TAG, "NETWORK_PROFILE_INTERACTION", "-> networkMatches: %b", networkMatches);

        return networkMatches;
    }


    /**
     * Returns true as soon as any enumerated address is OTHER, and false when every entry is WIFI
     * or the scan found nothing.
     */
    public static boolean uses3gNetwork()
    {
        ManagedLog.d(LOG_TAG, "[NET] uses3gNetwork() enumarating connections...");
        List<NetworkConnection> connections = enumerateNetworkConnections();

        // enumerate all network connections
        for (NetworkConnection networkConnection : connections)
        {
            ManagedLog.d(LOG_TAG, "[NET] uses3gNetwork() connection: " + networkConnection.toString());

            if (networkConnection.getNetworkType() == NetworkType.OTHER)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * The int carries the first octet in its lowest byte: 0x0401A8C0 gives 192.168.1.4. Masking
     * each shift with 0xff removes the sign bits that >> copies in, so a top byte of 0xC0 still
     * prints as 192.
     */
    private static String intToIpAddress(int integerIpAddress)
    {
        String ipString = String.format(Locale.US, "%d.%d.%d.%d",
            integerIpAddress & 0xff,
				integerIpAddress >> 8 & 0xff,
				integerIpAddress >> 16 & 0xff,
				integerIpAddress >> 24 & 0xff);
        return ipString;
    }

    /**
     * Treats mobile/other and Wi-Fi as allowed without an access point limit, so every non-null
     * connection is listed.
     */
    public static String getIpAddressesOfAllConnectionsAsLocalizedString(List<NetworkConnection> connections)
    {
        return getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(connections, true, true, false, null);
    }


    /**
     * Unpacks the preference description into the flag-based overload below.
     */
    public static String getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(List<NetworkConnection> connections, CurrentNetworkSettings.PreferredNetworkDescription preferredNetworkDescription)
    {
        return getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(connections,
                preferredNetworkDescription.getPreferredNetworkIncludesMobileConnection(),
                preferredNetworkDescription.getPreferredNetworkIncludesWifiConnection(),
                preferredNetworkDescription.getPreferredNetworkIsLimitedToSpecificWifiAccessPoints(),
                preferredNetworkDescription.getPreferredNetworkWifiAccessPointsOrNull());
    }


    /**
     * Applies the same rules as the analysis but collects every allowed connection instead of
     * stopping at the first. A null list or null entries are skipped, and a limit with a null
     * allow-list simply matches no Wi-Fi connection instead of being reported as a bug.
     */
    public static String getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(List<NetworkConnection> connections, boolean preferredNetworkIncludesMobileOther, boolean preferredNetworkIncludesWifi,  boolean preferredNetworkIsLimitedToSpecificWifiAccessPoints, List<String> preferredNetworkWifiAccessPointsOrNull)
    {
        String message = ""; // start with empty string

        if (connections != null)
        {
            for (NetworkConnection networkConnection : connections)
            {
                boolean isConnectionApplicable = false;

                if (networkConnection != null)
                {
                    switch (networkConnection.getNetworkType())
                    {
                        case WIFI:
                        {
                            if (preferredNetworkIncludesWifi)
                            {
                                if (preferredNetworkIsLimitedToSpecificWifiAccessPoints)
                                {
                                    // Null is checked first, so a limit without an allow-list
                                    // leaves Wi-Fi connections unlisted rather than throwing.
                                    if ((preferredNetworkWifiAccessPointsOrNull != null) && (preferredNetworkWifiAccessPointsOrNull.contains(networkConnection.getSsid())))
                                    {
                                        isConnectionApplicable = true;
                                    }
                                }
                                else
                                {
                                    isConnectionApplicable = true;
                                }
                            }

                            break;
                        }

                        case OTHER:
                        {
                            if (preferredNetworkIncludesMobileOther)
                            {
                                isConnectionApplicable = true;
                            }
                            break;
                        }
                    }

                    if (isConnectionApplicable)
                    {
                        message += networkConnection.ipAddress + " " + networkConnection.networkType + "\n";
                    }
                }
            }
        }

        return message;
    }

    /**
     * Uses the context it is given and reports the SSID as the platform returns it, without
     * removing the quotes as enumeration does.
     */
    public static String getWifiInformationText(Context context)
    {
        WifiManager wifiService = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiService.getConnectionInfo();

        String information = "\n\nWifiInfo:\n";

        // The IP goes through the same byte-order conversion as enumeration, so an unset address
        // appears as 0.0.0.0.
        information += "IpAddress = " + intToIpAddress(wifiInfo.getIpAddress()) + "\n";
        information += "BSSID = " + wifiInfo.getBSSID() + "\n";
        information += "SSID = " + wifiInfo.getSSID() + "\n";
        information += "MacAddress = " + wifiInfo.getMacAddress() + "\n";
        // The last line has no trailing newline, unlike the lines before it.
        information += "NetworkId = " + wifiInfo.getNetworkId();

        return information;
    }
}
