/*
 * Reports the current profile by POSTing its activation name and a device id as a form to a fixed
 * HTTPS endpoint, at most once per acknowledged name. onHandleIntent runs sendActivateProfile,
 * which first checks whether sending is switched off, then resolves the current profile to its
 * settings template and that template's activation name. Acknowledged names are kept in a private
 * SharedPreferences store; a name found there is not sent again, and a name is added only after
 * the server answers 200. The service is its own response handler, reducing each response to its
 * status code.
 */
package com.allaza.AGEphone.Service.Activate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceID;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ActivateService extends IntentService implements ResponseHandler<Integer>, ApplicationBase.ApplicationUserInterface {
	private static final String LOG_TAG = "ActivateService";

	/**
	 * The store is named after LOG_TAG, so renaming the tag points to a new, empty store and every
	 * name would be sent again.
	 */
	private static String SHARED_PREFERENCES_NAME = LOG_TAG;

	/**
	 * The set is stored as this count plus one string per index under the key below with the index
	 * appended, e.g. ActivatedProfiles0, ActivatedProfiles1.
	 */
	private static String SHARED_PREFERENCES_ACTIVATED_PROFILES_SIZE = "ActivatedProfilesCount";
	private static String SHARED_PREFERENCES_ACTIVATED_PROFILES = "ActivatedProfiles";

	private static final String URL_ACTIVATE_PROFILE = "https://activate.example/profiles";
	private static final String HEADER_REQUEST_TOKEN = "X-Request-Token";
	private static final String HEADER_REQUEST_TOKEN_VALUE = "REQUEST_TOKEN_PLACEHOLDER";

	// User-Agent constants
	private static final String HEADER_USER_AGENT = "User-Agent";

	// Actions
	public static final String ACTION_SEND_ACTIVATE_PROFILE = "SEND_ACTIVATE_PROFILE";


	public ActivateService() {
		super(LOG_TAG);
	}


	@Override
	protected void onHandleIntent(Intent _Intent) {
		ManagedLog.v(LOG_TAG, "[ACTIVATE] onHandleIntent() action:" + _Intent.getAction());

		// The work is bracketed by these two ApplicationBase calls with this service as the user;
		// an intent with any other action only runs the bracketing.
		ApplicationBase.applicationUserGotActivated(this);

		if (ACTION_SEND_ACTIVATE_PROFILE.equals(_Intent.getAction())) {
			sendActivateProfile();
		}

		ApplicationBase.applicationUserGotDeactivated(this);
	}


	/**
	 * Returns true when the installed package carries the debuggable flag or when the profile
	 * disables activation, and false if the package info cannot be read; a true result makes
	 * sendActivateProfile skip sending.
	 */
	private boolean isDebuggable(Context _Context) {
		boolean isDebuggable = false;

		PackageManager packageManager = _Context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(_Context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return isDebuggable;
		}
		isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

		ManagedLog.v(LOG_TAG, "[ACTIVATE] isDebuggable() debuggable:" + isDebuggable + ", AGEphone.isDebug:" + AGEphoneProfile.isDebug());

		// Either condition counts, so a release build whose profile disables activation also
		// returns true here.
		if (isDebuggable || AGEphoneProfile.getDisableActivateProfile()) {
			isDebuggable = true;
		}
		
		return isDebuggable;
	}


	private void sendActivateProfile() {
		if (isDebuggable(getApplicationContext())) {
			ManagedLog.i(LOG_TAG, "[ACTIVATE] sendActivateProfile() Current build is debug mode. Does not send activation data.");
		}
		else {
			try {
				SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

				// A missing definition for the current profile id, or an unknown template id, ends
				// the attempt with ObjectNotAccessibleException, which is reported as an error
				// rather than a warning.
				Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = settingsAccessor.readProfileDefinitions();
				ProfileUniqueIdentifier currentProfileId = settingsAccessor.readCurrentProfileUniqueId();
				ProfileDefinition profileDefinition = profileDefinitions.get(currentProfileId);
				if (profileDefinition == null) {
					throw new ObjectNotAccessibleException("profileDefinition");
				}
				String templateId = profileDefinition.getTemplateId();
				SettingsTemplate settingsTemplate = SettingsTemplateRepository.getTemplate(templateId);
				if (settingsTemplate == null) {
					throw new ObjectNotAccessibleException("settingsTemplate");
				}
				String profileNameForActivate = settingsTemplate.getNameForProfileActivation();
				ManagedLog.i(LOG_TAG, "[ACTIVATE] sendActivateProfile() profileNameForActivate:" + profileNameForActivate);

				Set<String> activatedProfilesSet = loadActivatedProfiles();
				// The check is keyed by the template's activation name, not the profile id, so
				// profiles sharing that name are sent only once.
				if (activatedProfilesSet.contains(profileNameForActivate)) {
					ManagedLog.i(LOG_TAG, "[ACTIVATE] sendActivateProfile() Already activated profile");
				}
				else {
					HttpClient httpClient = createHttpClientForActivateProfile();
					// execute passes the response to handleResponse, so statusCode is the HTTP
					// status; network or protocol failures throw and end up in the generic catch
					// below.
					int statusCode = httpClient.execute(createHttpRequestForActivateProfile(profileNameForActivate, DeviceID.getOrGenerateDeviceId()), this);
					ManagedLog.i(LOG_TAG, "[ACTIVATE] sendActivateProfile() Requested activate profile (statusCode="+statusCode+")");

					// Any status but 200, like an exception, leaves the name unrecorded, so the
					// next intent with this action tries again.
					if ( statusCode == HttpStatus.SC_OK) {
						activatedProfilesSet.add(profileNameForActivate);
						saveActivatedProfiles(activatedProfilesSet);
					}
				}

			} catch (ObjectNotAccessibleException e) {
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
			}
			catch (Exception e) {
				ManagedLog.w(LOG_TAG, "[ACTIVATE] sendActivateProfile() Failed activate profile by Exception (message=" + e.getMessage() + ")");
			}
		}
	}


	private HttpClient createHttpClientForActivateProfile()
	{
		ManagedLog.v(LOG_TAG, "createActivateProfileClient()");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
		// Only the https scheme on port 443 is registered, which matches the fixed activation URL.
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// A new client and connection manager are built for every attempt, using HTTP/1.1 and
		// UTF-8 as the content charset.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}


	/**
	 * The platform's default SSL socket factory is used on all API levels.
	 */
	private SSLSocketFactory getSSLSocketFactory() {
		SSLSocketFactory res = SSLSocketFactory.getSocketFactory();
		res.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		return res;
	}


	private HttpUriRequest createHttpRequestForActivateProfile(String _ProfileNameForActivate, String deviceId)
		throws UnsupportedEncodingException {
		ManagedLog.v(LOG_TAG, "createActivateProfileRequest()");

		Uri uri = Uri.parse(URL_ACTIVATE_PROFILE);
		HttpPost post = new HttpPost(uri.toString());
		// Each request carries the application's User-Agent string and a fixed request-token
		// header alongside the form body from ActivateProfileData.
		post.addHeader(HEADER_USER_AGENT, ApplicationBase.createUserAgentString());
		post.addHeader(HEADER_REQUEST_TOKEN, HEADER_REQUEST_TOKEN_VALUE);

		ActivateProfileData activateProfileData = new ActivateProfileData(
				deviceId,
				_ProfileNameForActivate);
		post.setEntity(activateProfileData.toUrlEncodedFormEntity());

		return post;
	}


	private SharedPreferences getSharedPreferences() {
		// Mode 0 is MODE_PRIVATE, so the store is readable only by this application.
		return ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	}


	private Set<String> loadActivatedProfiles() {
		ManagedLog.v(LOG_TAG, "loadActivatedProfiles()");

		SharedPreferences sharedPreferences = getSharedPreferences();

		// With no stored count the loop does not run and an empty set is returned; an index whose
		// string is missing contributes an empty string.
		int size = sharedPreferences.getInt(SHARED_PREFERENCES_ACTIVATED_PROFILES_SIZE, 0);
		Set<String> res = new HashSet<String>(size);
		for(int i=0; i<size; ++i) {
			String currentValue = sharedPreferences.getString(SHARED_PREFERENCES_ACTIVATED_PROFILES + i, "");
			// Duplicate stored strings collapse into one entry, since the result is a set.
			res.add(currentValue);
		}
		return res;
	}


	private void saveActivatedProfiles(Set<String> _Values) {
		ManagedLog.v(LOG_TAG, "saveActivatedProfiles()");

		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		int valuesSize = _Values.size();
		// Indexes follow the set's iteration order, so the same names may be written under
		// different index keys on each save.
		editor.putInt(SHARED_PREFERENCES_ACTIVATED_PROFILES_SIZE, valuesSize);
		{
			Iterator<String> iterator = _Values.iterator();
			int i=0;
			while(iterator.hasNext()) {
				String currentValue = iterator.next();
				editor.putString(SHARED_PREFERENCES_ACTIVATED_PROFILES + i, currentValue);
				++i;
			}
		}
		// commit writes the edits synchronously before returning, on the service's worker thread.
		editor.commit();
	}


	@Override
	public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// Only the status code is kept; the body is not read.
		return response.getStatusLine().getStatusCode();
	}
}
