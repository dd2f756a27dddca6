/*
 * Holds the values parsed from provisioning replies, plus a status code and a validity flag. After
 * the public fields are filled, update rewrites the extension id and rebuilds the two combined
 * address-and-port strings. getResultMessage maps responseCode to a display string. printToLog
 * dumps every field, masking the password, and only when the debug flag is set.
 */
package com.allaza.AGEphone.NTT.Provisioning;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneBase.R;

/**
 * NttProvisioningData contains data received from the NTT provisioning server.
 * It handles:
 *      SIP Credentials
 *      Server address
 */
public class NttProvisioningData
{
    private static final String DEFAULT_EXTENSION_ID = "3";
    private static final String INVALID_EXTENSION_ID = "INVALID";
    private static final String UNDESIRED_EXTENSION_ID = "0";
    private static final String DEFAULT_SIP_PORT = "5060";

    /**
     * 0 and the two negative codes each have their own message in getResultMessage. Any other
     * value goes through the generic error-code string.
     */
    public static final int ID_SUCCESS = 0;
    public static final int ID_INVALID = -1;
    public static final int ID_EMPTY_LIST = -2;

    private static final String LOG_TAG = "NttProvisioningData";

    /**
     * A fresh instance reads as a failed, not-found result, with isValid false, ID_INVALID and the
     * INVALID extension id, until a parser fills it in.
     */
    public boolean isValid = false;
    public int responseCode = ID_INVALID;
    public String extensionId = INVALID_EXTENSION_ID;
    public String sipDomain = "";
    public String sipExtension = "";
    public String userName = "";
    public String password = "";
    public String sipServerAddress = "";
    public String sipServerPort = "";
    /**
     * The two WithPort fields are derived by update and stay stale until it is called again after
     * address or port changes.
     */
    public String sipServerAddressWithPort = "";
    public String registrarServerAddress = "";
    public String registrarServerPort = "";
    public String registrarServerAddressWithPort = "";

    /**
     * printToLog print all the data of this class to the logfile
     */
    public void printToLog()
    {
        if( AGEphoneProfile.isDebug() )
        {
            // A non-empty password prints as "****" and an empty one prints as nothing, so the log
            // shows only whether a password exists.
            ManagedLog.d(LOG_TAG, "NttProvisioningData() isValid=" + isValid + ", responseCode=" + responseCode + ", extensionId=" + extensionId + ", sipDomain=" + sipDomain + ", sipExtension=" + sipExtension + ", userName=" + userName + ", password=" + ( password.length() > 0 ? "****" : "" ) + ", sipServerAddress=" + sipServerAddress + ", sipServerPort=" + sipServerPort + ", sipServerAddressWithPort=" + sipServerAddressWithPort + ", registrarServerAddress=" + registrarServerAddress + ", registrarServerPort=" + registrarServerPort + ", registrarServerAddressWithPort=" + registrarServerAddressWithPort);
        }
    }

    /**
     * sets the temporary attributes to the desired start values.
     * should be called after any of the member variables have changed
     */
    public void update()
    {
        // The order of these steps is free, because each one reads and writes its own separate
        // fields.
        normalizeExtensionId();
        generateSipServerAddressWithPort();
        generateRegistrarServerAddressWithPort();
    }

    /**
     * Get the result message for displaying connection test results.
     *
     * @return a resource string describing the current results state.
     */
    public String getResultMessage()
    {
        String message;
        switch( responseCode )
        {
            case ID_INVALID:
                message = StringFormatter.getString( R.string.ntt_provisioning_error_not_found );
                break;
            case ID_EMPTY_LIST:
                message = StringFormatter.getString( R.string.ntt_provisioning_error_no_free_slots );
                break;
            case ID_SUCCESS:
                message = StringFormatter.getString( R.string.ntt_provisioning_successful );
                break;
            default:
                // For example, a responseCode of 404 falls through to here, and the code is
                // formatted into the error-code string.
                message = StringFormatter.getString( R.string.ntt_provisioning_error_code, responseCode );
                break;
        }
        return message;
    }

    /**
     * normalizeExtensionId translates extensionId to sent sip username(sent to registrar server and sip server) if received extensionId is desired "0".
     */
    private void normalizeExtensionId()
    {
        // compareTo returning 0 is an exact string match, so values such as "00" or " 0" are kept
        // as they are.
        if( extensionId.compareTo( UNDESIRED_EXTENSION_ID ) == 0 )
        {
            // translate extensionID if extensionID is desired "0" (means extension id: 3)
            extensionId = DEFAULT_EXTENSION_ID;
        }
    }

    /**
     * generateSipServerAddressWithPort translate received sip server address and port into one value with port
     */
    private void generateSipServerAddressWithPort()
    {
        // set sip server address with port if the port is not default (5060)
        if( ( sipServerPort.length() > 0 ) && ( sipServerPort.compareTo( DEFAULT_SIP_PORT ) != 0 ) )
        {
            // For example, address "h" with port "5080" gives "h:5080", while port "5060" or ""
            // leaves just "h". This is a string compare, so "05060" is still appended.
            sipServerAddressWithPort = sipServerAddress + ":" + sipServerPort;
        }
        else
        {
            sipServerAddressWithPort = sipServerAddress;
        }
    }

    /**
     * generateRegistrarServerAddressWithPort translate received registrar server address and port into one value with port
     */
    private void generateRegistrarServerAddressWithPort()
    {
        // set registrar server address with port if the port is not default (5060)
        if( ( registrarServerPort.length() > 0 ) && ( registrarServerPort.compareTo( DEFAULT_SIP_PORT ) != 0 ) )
        {
            // Same rule as for the SIP server, applied to the registrar address and port.
            registrarServerAddressWithPort = registrarServerAddress + ":" + registrarServerPort;
        }
        else
        {
            registrarServerAddressWithPort = registrarServerAddress;
        }
    }
}
