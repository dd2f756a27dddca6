/*
 * Finds the device's current country as an ISO country code and saves it in the global settings.
 * The constructor decides whether an update is needed and, if so, connects to Google Play location
 * services. onConnected either uses the last known location or requests one new fix, guarded by a
 * 10 second timeout. The location is reverse-geocoded on an AsyncTask, and the code is written to
 * settings. Every outcome goes through onLocationUpdateFinished, which fires the optional callback
 * at most once and disposes the instance after success or failure. A static set of weak references
 * lets disposeExistingInstances stop all pending work, and the disposed flag turns late callbacks,
 * timeouts and geocoding results into no-ops.
 */
package com.allaza.AGEphone.Helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocationUpdater implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String LOG_TAG = "LocationUpdater";
    /**
     * Sentinel country code, used as the default before settings are read and to mean that no
     * location is stored.
     */
    public static final String UNDEFINED_LOCATION = "UNDEFINED";
    private static final int RETRIEVAL_TIMEOUT_IN_MS = 10 * 1000; //10 sec timeout for location retrievals
    /**
     * Weak references keep tracking from holding instances alive. Entries for collected instances
     * stay in the set until disposeExistingInstances clears it.
     */
    private static Set<WeakReference<LocationUpdater>> createdInstances = new HashSet<WeakReference<LocationUpdater>>();

    /**
     * Set to null right after its first invocation, so each instance reports at most one result.
     */
    private LocationUpdateFinished updateFinishedCallback;

    /**
     * Created lazily in onConnected, bound to the looper of the thread running that callback, and
     * cleared by dispose.
     */
    private Handler retrievalTimeoutHandler;
    /**
     * Once true, connection callbacks, the timeout runnable, geocoding results and settings writes
     * of this instance do nothing.
     */
    private boolean disposed = false;
    
    /**
     * successful is true once a country code was found and handed to the settings writer.
     * wasInterrupted is true only when dispose ran while the callback was still pending.
     */
    public interface LocationUpdateFinished {
        void onLocationUpdateFinished(boolean successful, boolean wasInterrupted);
    }

    // Client connection to the Google Play location service
    private GoogleApiClient locationClient;

    public LocationUpdater(Context context) {
        this(context, false);
    }

    public LocationUpdater(Context context, boolean forceUpdate) {
        this(context, forceUpdate, null);
    }

    public LocationUpdater(Context context, LocationUpdateFinished updateFinishedCallback) {
        this(context, false, updateFinishedCallback);
    }

    @SuppressLint("NewApi")
    public LocationUpdater(Context context, boolean forceUpdate, LocationUpdateFinished updateFinishedCallback) {
        ManagedLog.d(LOG_TAG, "initialize()");

        // Registered before any asynchronous work starts, so disposeExistingInstances can reach an
        // instance whose connection is still pending.
        createdInstances.add(new WeakReference<LocationUpdater>(this));
        this.updateFinishedCallback = updateFinishedCallback;

        SettingsAccessor settingsAccessor = null;
        boolean doUpdate = false;
        String currentIsoCountryCode = UNDEFINED_LOCATION;
        boolean alwaysUpdate = false;
        
        if(!forceUpdate) {
	        try {
	            settingsAccessor = ApplicationBase.getSettingsAccessor();
	            // If reading throws, currentIsoCountryCode keeps UNDEFINED_LOCATION, which forces
	            // an update below.
	            currentIsoCountryCode = settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.CURRENT_LOCATION_ISO_CODE);
	            alwaysUpdate = settingsAccessor.readGlobalBooleanValue(SettingPaths.GlobalSettingPath.AUTOMATICALLY_UPDATE_CURRENT_LOCATION);
	        } catch (SettingBaseException e) {
	            e.printStackTrace();
	        }
        }

        // Example: not forced, stored code "DE" and automatic updates off gives false, so nothing
        // else happens in this instance.
        doUpdate = forceUpdate || currentIsoCountryCode.equals(UNDEFINED_LOCATION) || alwaysUpdate; 

		if(doUpdate) {
	        if (isAvailable(context)) {
	        	// Results arrive later through onConnected or onConnectionFailed. The client is
	        	// kept in a field so dispose and the callbacks can disconnect it.
	        	locationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	            locationClient.connect();
	        } else {
	        	ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Google Play location service is not available");
	            
	            // Settings were skipped when forceUpdate was true, so the stored code is read here
	            // to decide whether an old location can stand in.
	            if(null == settingsAccessor) {
	                try {
	                	settingsAccessor = ApplicationBase.getSettingsAccessor();
	                    currentIsoCountryCode = settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.CURRENT_LOCATION_ISO_CODE);
	                } catch (SettingBaseException e) {
	                    e.printStackTrace();
	                }
	            }
	            
	            // The failure path disposes this instance before the constructor even returns.
	            if(currentIsoCountryCode.equals(UNDEFINED_LOCATION)) {
	            	//"Location service not available" and "no location data saved" -> fail location update
	            	//"location service not available" but "previous location exists" -> use old location
	            	handleLocationRetrievalFailed();
	            }
	        }
		}
    }

    /**
     * Both checks are needed: Play Services supplies the location, and the Geocoder turns it into
     * a country code in retrieveLocaleFromLocation.
     */
    public static boolean isAvailable(Context context) {
        boolean isGooglePlayServicesAvailable = false;
        boolean isGeoCoderAvailable = false;
        
        int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        isGooglePlayServicesAvailable = (response == ConnectionResult.SUCCESS);
        ManagedLog.i(LOG_TAG, "isAvailable() isGooglePlayServicesAvailable: %b", isGooglePlayServicesAvailable);
        
        isGeoCoderAvailable = Geocoder.isPresent();
        ManagedLog.i(LOG_TAG, "isAvailable() isGeoCoderAvailable: %b", isGeoCoderAvailable);

        boolean result = isGooglePlayServicesAvailable && isGeoCoderAvailable;
        ManagedLog.i(LOG_TAG, "isAvailable() -> %b", result);
        return result;
    }

    /**
     * Seeds the stored code from the default locale's country. This is allowed only on first
     * start, upgrade or downgrade; otherwise a BUG is reported and nothing is written. A
     * language-only locale gives an empty country, and then nothing is stored.
     */
    public static void setInitialLocationToDeviceLocale() {
        if(!UpgradeManager.isFirstProgramStart() && !UpgradeManager.isUpgrade() && !UpgradeManager.isDowngrade()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Initial locale handling should only be called on first application start or on special upgrade situations");
        } else {
            final String currentIsoCountryCode = Locale.getDefault().getCountry();
            if(!TextUtils.isEmpty(currentIsoCountryCode)) {
                ManagedLog.d(LOG_TAG, "using device locale as initial location: %s", currentIsoCountryCode);
                storeISOCountryCode(currentIsoCountryCode);
            } else {
                ManagedLog.d(LOG_TAG, "device locale doesn't correspond to a specific country");
            }
        }
    }
    

    /**
     * Stores the code, then reports success. The final true disposes the instance, which
     * disconnects and cancels the timeout.
     */
    private void handleLocationRetrievalSuccess(String currentIsoCountryCode) {
    	ManagedLog.i(LOG_TAG, "handleLocationRetrievalSuccess(%s)", currentIsoCountryCode);

    	storeCurrentISOCountryCode(currentIsoCountryCode);
        onLocationUpdateFinished(true, false, true);
    }
    
    private void handleLocationRetrievalFailed() {
    	ManagedLog.i(LOG_TAG, "handleLocationRetrievalFailed()");
    	
    	onLocationUpdateFinished(false, false, true);
    }

    /**
     * The set is copied first, because each dispose call removes its own entry from
     * createdInstances. Iterating the live set would then throw ConcurrentModificationException.
     */
    public static void disposeExistingInstances() {
    	//retrieve all WeakReferences of created LocationUpdater instances
        Set<WeakReference<LocationUpdater>> instances = new HashSet<WeakReference<LocationUpdater>>(createdInstances);

        //dispose all existing LocationUpdater instances
        for(WeakReference<LocationUpdater> updater : instances) {
            LocationUpdater instance = updater.get();
            if(instance != null) {
                instance.dispose();
            }
        }

        //clear WeakReference set
        createdInstances.clear();
    }

    /**
     * Safe to repeat: a second call finds the client, handler and callback already null and only
     * sets the flag again. Updates are removed before disconnecting, because removeLocationUpdates
     * needs a connected client.
     */
    public void dispose() {
        ManagedLog.d(LOG_TAG, "dispose()");

        if (locationClient != null) {
            if (locationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                locationClient.disconnect();
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "locationClient is not connected.");
            }
            // Clearing the field makes the locationClient != null guards in onConnected and
            // onLocationChanged reject late events.
            locationClient = null;
        }

    	disposed = true;
    	if(retrievalTimeoutHandler != null) {
            // Drops a pending timeout runnable so it cannot report a failure after disposal.
            retrievalTimeoutHandler.removeCallbacksAndMessages(null);
            retrievalTimeoutHandler = null;    	
        }
        // Reports an interruption only if no result was delivered yet. shouldDispose is false here
        // to avoid recursing into dispose.
        onLocationUpdateFinished(false, true, false);
        
        //remove this instance from the created instances WeakReference set
        for(WeakReference<LocationUpdater> item : createdInstances){
        	// Removing inside the for-each works only because the loop breaks right after the
        	// removal.
        	if(item.get() == this) {
        		createdInstances.remove(item);
        		break;
        	}
        }
    }

    /**
     * Trace for success: the callback gets (true, false) and is cleared, then dispose calls back
     * with (false, true, false), finds the callback null and reports nothing more.
     */
    private void onLocationUpdateFinished(boolean successful, boolean wasInterrupted, boolean shouldDispose) {
        if(updateFinishedCallback != null) {
            ManagedLog.d(LOG_TAG, "onLocationUpdateFinished(success: %b, wasInterrupted: %b, doDispose: %b)", successful, wasInterrupted, shouldDispose);
            updateFinishedCallback.onLocationUpdateFinished(successful, wasInterrupted);
            updateFinishedCallback = null;    
        }
    	if(shouldDispose) {
    		dispose();
    	}
    }

    @Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        ManagedLog.i(LOG_TAG, "onConnectionFailed(%s)", connectionResult.toString());
        
        // A failure that arrives after dispose is ignored, since the result was already delivered
        // or dropped.
        if(!disposed) {
        	handleLocationRetrievalFailed();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        ManagedLog.i(LOG_TAG, "Location service connected");
        
        if(locationClient != null && !disposed) {
            // Returns null when the fused provider has no cached fix, which leads to the one-shot
            // request below.
            Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
    
            if (mCurrentLocation == null) {
                ManagedLog.d(LOG_TAG, "existing location object is null, sending new request");
                LocationRequest locationRequest = LocationRequest.create(); //using any location provider to consistently fulfill the request
                locationRequest.setNumUpdates(1); //just one location update is ok for us
                LocationServices.FusedLocationApi.requestLocationUpdates(
                		locationClient,
                		locationRequest,
                		this);
                
                //prepare timeout handler for response (it will be removed by this.dispose() after successful location retrieval)
                if(retrievalTimeoutHandler == null) {
                    // Reusing an existing handler clears its pending runnables first, so only one
                    // timeout is live per instance.
                    retrievalTimeoutHandler = new Handler();
                } else {
                    retrievalTimeoutHandler.removeCallbacksAndMessages(null);
                }
                
                // If no fix arrives within 10,000 ms, a failure is reported, which disposes the
                // instance and removes the location request.
                retrievalTimeoutHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!disposed) {
                	        ManagedLog.w(LOG_TAG, "Location update timed out");
                	        handleLocationRetrievalFailed();
                        }
                    }
                }, RETRIEVAL_TIMEOUT_IN_MS);
            } else {
                ManagedLog.d(LOG_TAG, "can use existing location object");
                
                // This path requested no updates, so a plain disconnect is enough. Nulling the
                // client makes any later onLocationChanged do nothing.
                if (locationClient != null) {
                    if (locationClient.isConnected()) {
                        locationClient.disconnect();
                    } else {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "locationClient is not connected.");
                    }
                    locationClient = null;
                }
                // Geocoding starts only after the client is released. The result comes back
                // asynchronously through onPostExecute.
                retrieveLocaleFromLocation(mCurrentLocation);
            }
        }
    }

    @Override
	public void onConnectionSuspended(int i) {
        ManagedLog.d(LOG_TAG, "Location service suspended ( cause = %d )", i);
    }

    /**
     * getFromLocation blocks, so it runs in doInBackground. onPostExecute runs on the main thread
     * and checks disposed again, because dispose may have run while geocoding was in flight.
     */
    private void retrieveLocaleFromLocation(final Location mCurrentLocation) {
        ManagedLog.d(LOG_TAG, "retrieveLocaleFromLocation()");

        // Logged as longitude/latitude, rounded to two decimals.
        ManagedLog.d(LOG_TAG, "current location: %.2f/%.2f", mCurrentLocation.getLongitude(), mCurrentLocation.getLatitude());
        if(!disposed) {
            new AsyncTask<Location, Void, String>() {
                @Override
                protected String doInBackground(Location... params) {
                    ManagedLog.d(LOG_TAG, "reverse geocoding location to retrieve country code");

                    Location mLocation = params[0];

                    Geocoder geocoder = new Geocoder(
                            ApplicationBase.getContext(),
                            Locale.getDefault());

                    // Call the synchronous getFromLocation() method by passing in the lat/long values.
                    List<Address> addresses = null;

                    try {
                        // maxResults is 1. An IOException (service or network unavailable) or an
                        // IllegalArgumentException (latitude or longitude out of range) leaves
                        // addresses null, which ends as a failure.
                        addresses = geocoder.getFromLocation(
                                mLocation.getLatitude(),
                                mLocation.getLongitude(),
                                // get one address
                                1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    String currentIsoCountryCode = null;

                    // If the reverse geocode returned an address
                    if (addresses        != null &&
                        addresses.size() >  0) {

                        // Get the first address
                        Address address = addresses.get(0);
                        if(address != null) {
                            // getCountryCode may return null, which is also reported as a failure.
                            currentIsoCountryCode = address.getCountryCode();
                        }
                    }
                    return currentIsoCountryCode;
                }

                @Override
                protected void onPostExecute(String isoCountryCode) {

                    if(!disposed) {
                	    if (isoCountryCode != null) {
                		    handleLocationRetrievalSuccess(isoCountryCode);
                	    } else {
                		    handleLocationRetrievalFailed();
                	    }
                    }
                }
            }.execute(mCurrentLocation);
        }
    }

    /**
     * Keeps a result that arrives after dispose from overwriting the stored code.
     */
    private void storeCurrentISOCountryCode(String currentIsoCountryCode) {
        ManagedLog.d(LOG_TAG, "storeCurrentISOCountryCode(%s)", currentIsoCountryCode);

        //only store iso country code if updater not disposed
        if(!disposed) {
            storeISOCountryCode(currentIsoCountryCode);
        }
    }
    
    /**
     * Static so that setInitialLocationToDeviceLocale can use it without an instance. The write is
     * asynchronous, and a SettingBaseException is only reported, so callers still go on to report
     * success.
     */
    private static void storeISOCountryCode(String currentIsoCountryCode) {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate = new GlobalSettings.GlobalSettingsUpdateCollection();

        try {
            globalSettingsToUpdate.addGlobalSettingUpdate(settingsAccessor.getIndexedPath(
                    SettingPaths.GlobalSettingPath.CURRENT_LOCATION_ISO_CODE), currentIsoCountryCode);
            settingsAccessor.writeSettingRegularValuesAsynchronous(globalSettingsToUpdate);
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

	@Override
	public void onLocationChanged(Location location) {
		// Called once at most, because the request was made with setNumUpdates(1). It acts only
		// while this instance still holds the client.
		ManagedLog.d(LOG_TAG, "onLocationChanged(%s)", String.valueOf(location));
		if(locationClient != null && !disposed) {
	        final Location mCurrentLocation = location;
	        
	        // A null fix reports a failure, which disposes the instance and nulls locationClient,
	        // so the disconnect block below is skipped.
	        if(mCurrentLocation == null) {
	            ManagedLog.d(LOG_TAG, "current location: null, failed to retrieve location");
	            handleLocationRetrievalFailed();
	        } else {
	    		// The timeout posted in onConnected stays armed while geocoding runs. Only dispose
	    		// cancels it.
	    		retrieveLocaleFromLocation(mCurrentLocation);
	        }
	        
	        if (locationClient != null) {
	            if (locationClient.isConnected()) {
	                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
	                locationClient.disconnect();
	            } else {
	                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "locationClient is not connected.");
	            }
	            locationClient = null;
	        }
		}
	}
}
