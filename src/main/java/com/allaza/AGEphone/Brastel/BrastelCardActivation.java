/*
 * Runs the card activation screen and reports its outcome to the caller as a result intent.
 * onCreate inflates the layout, hands the activity to the activation view's setup method, and then
 * sets a NO_CHANGE result. After that, the view and the login callback replace the result through
 * the setResultAs methods, and finish returns whichever intent was set last with RESULT_OK. The
 * caller tells outcomes apart by the intent action. Login requests go through a
 * BrastelLoginClient, whose answer arrives in handleLoginResult. That method records the whole
 * answer and then either finishes or shows a failure or error panel.
 */
package com.allaza.AGEphone.Brastel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneBase.R;

import java.util.Map;

public class BrastelCardActivation extends Activity implements
		BrastelLoginClient.BrastelLoginResultHandler {

	private static final String LOG_TAG = "BrastelCardActivation";

	/**
	 * Action strings for the result intent; callers compare the intent's action with toString of
	 * these values.
	 */
	public static enum BrastelActivityResultType {
		NO_CHANGE, CLEAR_ACTIVATION_DATA, CONDUCT_ACTIVATION, HANDLE_ACTIVATION_RESULT
	}

	/**
	 * Each setResultAs method replaces this intent with a new one, so extras from an earlier
	 * result never carry into the next.
	 */
	private Intent resultingIntent;

	private BrastelCardActivationView activationView;

	private BrastelLoginClient brastelLoginClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		ManagedLog.d(LOG_TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		this.brastelLoginClient = new BrastelLoginClient();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.brastel_main);
		
		this.activationView = (BrastelCardActivationView)UserInterface.findSubViewWithAssertion(getWindow().getDecorView(), R.id.BrastelCardActivationView);
		
		// This is the view's own setup method taking the activity, not Object.finalize. It needs
		// setContentView to have run so the view exists, and it calls back into this activity's
		// result setters.
		this.activationView.finalize(this);

		// This is set after the view's setup on purpose: it discards the CONDUCT_ACTIVATION result
		// that setup records when it fills in the stored code and PIN. The result stays NO_CHANGE
		// until the user edits or acts.
		this.resultingIntent = new Intent();
		this.resultingIntent.setAction(BrastelActivityResultType.NO_CHANGE
				.toString());

		
		// The background step does no work; the task only makes
		// TextSizeManager.calculateIfNecessary run later on the UI thread, in onPostExecute.
		AsyncTask<Void, Void, Boolean> calculateProfileNamesAsyncTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... param) {
								
				return true;
			}

			@Override
			protected void onPostExecute(Boolean param) {
				
				TextSizeManager.calculateIfNecessary();
			}

			@Override
			protected void onCancelled() {
			}
		};
		
		calculateProfileNamesAsyncTask.execute((Void[])null);
	}

	@Override
	public void finish() {

		// Cancel the request before dropping the client; once the client is null, sendLoginInfo
		// and cancelLoginRequest skip it.
		cancelLoginRequest();
		this.brastelLoginClient = null;

		setResult(RESULT_OK, resultingIntent);

		super.finish();
	}

	public void setResultAsClearActivationData() {

		this.resultingIntent = new Intent();
		this.resultingIntent
				.setAction(BrastelActivityResultType.CLEAR_ACTIVATION_DATA
						.toString());
	}

	public void setResultAsConductActivation(String code, String pin) {

		this.resultingIntent = new Intent();
		this.resultingIntent
				.setAction(BrastelActivityResultType.CONDUCT_ACTIVATION
						.toString());

		// Extra keys come from BRASTEL_RESULT_IDENTIFIER_SET, the same map that
		// getIntentResultExtra reads with.
		this.resultingIntent
				.putExtra(
						BrastelLoginClient.BRASTEL_RESULT_IDENTIFIER_SET
								.get(BrastelLoginClient.BrastelResultType.LOGIN_CODE),
						code);
		this.resultingIntent
				.putExtra(
						BrastelLoginClient.BRASTEL_RESULT_IDENTIFIER_SET
								.get(BrastelLoginClient.BrastelResultType.LOGIN_PIN),
						pin);
	}

	public void setResultAsActivationResult(
			Map<BrastelLoginClient.BrastelResultType, String> loginResult) {

		this.resultingIntent = new Intent();
		this.resultingIntent
				.setAction(BrastelActivityResultType.HANDLE_ACTIVATION_RESULT
						.toString());

		// Every entry of the login result is copied as a string extra, keyed by the identifier
		// mapped to its type.
		for (Map.Entry<BrastelLoginClient.BrastelResultType, String> loginResultEntry : loginResult
				.entrySet()) {

			this.resultingIntent
					.putExtra(
							BrastelLoginClient.BRASTEL_RESULT_IDENTIFIER_SET
									.get(loginResultEntry.getKey()),
							loginResultEntry.getValue());
		}
	}

	public void sendLoginInfo(String loginCode, String loginPin) {

		// The progress panel is shown even when the client is null; in that case no request is
		// sent.
		this.activationView.showProgressDialog();
						
		if (this.brastelLoginClient != null) {
			
			this.brastelLoginClient.sendLoginRequest(loginCode, loginPin, this);
		}
	}
	
	public void cancelLoginRequest() {
		
		if (this.brastelLoginClient != null) {
			
			this.brastelLoginClient.cancelLoginRequest();
		}
	}

	@Override
	public void handleLoginResult(Map<BrastelLoginClient.BrastelResultType, String> loginResult) {

		ManagedLog
				.i(LOG_TAG,
						"handleLoginResult() Received login result");

		// Each branch below replaces the progress panel with another panel, except code "0", which
		// closes the screen.
		this.activationView.showProgressDialog();

		String result = loginResult
				.get(BrastelLoginClient.BrastelResultType.RESULT_CODE);

		// The result is recorded before branching, so HANDLE_ACTIVATION_RESULT is returned on
		// failure too unless a later action replaces it.
		setResultAsActivationResult(loginResult);

		// Example: "0" finishes; "401" or "404" shows the failed panel; "503" shows the error
		// panel; a missing code shows the error panel with "500".
		if (result != null && result.equals("0")) {

			finish();

		} else if (result != null
				&& (result.equals("404") || result.equals("401"))) {

			this.activationView.showActivationFailedDialog(result);

		} else if (result != null) {

			this.activationView.showActivationErrorDialog(result);

		} else {

			// no result code received, report a generic error
			this.activationView
					.showActivationErrorDialog("500");
		}
	}

	public static String getIntentResultExtra(Bundle intentBundle,
			BrastelLoginClient.BrastelResultType requestedType, String defaultValue) {

		// Returns defaultValue when the bundle has no string under the key mapped to
		// requestedType.
		String result = intentBundle
				.getString(BrastelLoginClient.BRASTEL_RESULT_IDENTIFIER_SET
						.get(requestedType));

		if (result == null) {

			result = defaultValue;
		}

		return result;
	}

	// starts the card activation activity
	public static void startActivityForResult(int requestCode) {

		// Builds an explicit intent naming this class in the app's package and starts it through
		// ActivityResultManager with the caller's request code.
		Intent intent = new Intent();
		intent.setClassName(ApplicationBase.getApplicationPackageName(),
				BrastelCardActivation.class.getName());

		ActivityResultManager.startSafeActivityForResult(intent, requestCode);
	}
}
