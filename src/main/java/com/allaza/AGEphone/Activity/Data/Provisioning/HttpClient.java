/*
 * Sends HTTP GET or POST requests, with an optional Basic Authorization value built from a user
 * name and password, and hands each request to a new HttpConnection. syncRequest blocks the
 * calling thread and returns the response text, or null on failure. asyncRequest packs its
 * arguments into an array for an AsyncTask. Its background step runs the same static request, and
 * its completion posts a message to a Handler on the main looper; handlerCallback then forwards
 * the response or error to the OnHttpClientListener, if one is set. Connection errors reported by
 * HttpConnection arrive through onHttpConnectionError and are posted to the same Handler, so
 * listener callbacks run on the main thread.
 */
package com.allaza.AGEphone.Activity.Data.Provisioning;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 *   Public class for : HTTP クライアント
 */
public class HttpClient implements HttpConnection.OnHttpConnectionErrorListener
{
	////////////////////////////////////////////////////////////////////////////////////
	//   Defines
	////////////////////////////////////////////////////////////////////////////////////
	private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 30*1000;
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 30*1000;
	private static final String LOG_TAG = "HttpClient";

	
	public static enum MethodType
	{
		METHOD_TYPE_GET,
		METHOD_TYPE_POST,
	}
	
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";
	
	/**
	 * Maps the enum to the HTTP method string, and any unmatched case falls back to "GET". A null
	 * methodType throws NullPointerException at the switch.
	 */
	static String methodTypeToString(MethodType methodType)
	{
		String methodString = GET_METHOD;
		
		switch (methodType)
		{
			case METHOD_TYPE_GET:
				methodString = GET_METHOD;
				break;
				
			case METHOD_TYPE_POST:
				methodString = POST_METHOD;
				break;

			default:
				methodString = GET_METHOD;
				break;			
		}
		
		return methodString;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   Variables
	////////////////////////////////////////////////////////////////////////////////////
	private String user = "";
	private String password = "";
	/**
	 * Holds the Base64 text of "user:password". It stays empty when no user name is given, and
	 * HttpConnection then sends no Authorization header.
	 */
	private String authorization = "";
	/**
	 * Used by the request overloads that take no timeouts; both default to 30*1000 ms, which is 30
	 * seconds.
	 */
	private int defaultConnectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS; 
	private int defaultReadTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS; 
	/**
	 * Optional. When it is null, onResponce and onError drop responses and errors without notice.
	 */
	private OnHttpClientListener httpClientListener = null;
	/**
	 * Bound to the main looper, so messages posted from a background thread are handled on the
	 * main thread.
	 */
	private Handler handler;
	
	
	public int getDefaultConnectTimeoutMillis() {
		return defaultConnectTimeoutMillis;
	}

	public void setDefaultConnectTimeoutMillis(int connectTimeoutMillis) {
		this.defaultConnectTimeoutMillis = connectTimeoutMillis;
	}

	public int getDefaultReadTimeoutMillis() {
		return defaultReadTimeoutMillis;
	}

	public void setDefaultReadTimeoutMillis(int readTimeoutMillis) {
		this.defaultReadTimeoutMillis = readTimeoutMillis;
	}

	public void setOnHttpClientListener(OnHttpClientListener listener) {
		this.httpClientListener = listener;
	}


	////////////////////////////////////////////////////////////////////////////////////
	//   Default Methods for: 構築、破棄
	////////////////////////////////////////////////////////////////////////////////////
	public HttpClient(String user, String password) {
		// initialize() clears every field and creates the handler before the credentials are
		// stored, so the reset cannot wipe them.
		initialize();
		setAccountInfoAndEncodeAuthorization(user, password);
		ManagedLog.d(LOG_TAG, "HttpClient() user=" + this.user);
	}
	
	
	private void initialize() {
		this.user = "";
		this.password = "";
		this.authorization = "";
		this.defaultConnectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS; 
		this.defaultReadTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS; 
		this.httpClientListener = null;
		// handlerCallback is set by an instance field initializer, and Java runs those before the
		// constructor body, so it is already non-null when this Handler is built.
		this.handler = new Handler(Looper.getMainLooper(), handlerCallback);
		
	}
	
	
	//アカウント情報をセット
	private void setAccountInfoAndEncodeAuthorization(String user, String password) {
		// Null credentials become empty strings so EncodeAuthorization can call length() on them
		// and concatenate them.
		this.user = (user == null) ? "" : user;
		this.password = (password == null) ? "" : password;
		EncodeAuthorization();
	}
	

	//Base64エンコード
	private void EncodeAuthorization() {

		// An empty user name leaves authorization empty, even when a password is given.
		if (this.user.length() == 0) {
			return;
		}
		
		// For example, user "user" with password "pw" gives "user:pw", whose UTF-8 bytes are
		// Base64-encoded. If the "UTF8" charset were rejected, the catch would leave authorization
		// empty.
		String authStr = this.user + ":" + this.password;
		
		try {
			this.authorization = Base64.encode(authStr.getBytes("UTF8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   Methods for : リクエスト送信、レスポンス受信
	////////////////////////////////////////////////////////////////////////////////////
	// HTTPリクエスト送信（同期処理。WebServerからの応答を受け取る）
	public String syncRequest(String url, String content, HashMap<String, String> propertyKeyValuePairs, MethodType methodType) {
		return syncRequest(url, content, propertyKeyValuePairs, methodType, defaultConnectTimeoutMillis, defaultReadTimeoutMillis);
	}
	public String syncRequest(String url, String content, HashMap<String, String> propertyKeyValuePairs, MethodType methodType, int connectTimeoutMillis, int readTimeoutMillis) {
		String response = null;
		ManagedLog.d(LOG_TAG, "syncRequest() starting sync HttpRequest");
		String methodString = methodTypeToString(methodType);
		// Passing this as the error listener means a failed sync call also posts MESSAGE_ERROR. A
		// listener that is set therefore gets onError on the main thread as well as the null
		// return.
		response = syncRequest(url, this.authorization, methodString, propertyKeyValuePairs, content, connectTimeoutMillis, readTimeoutMillis, this);
		return response;
	}


	// HTTPリクエスト送信（非同時処理。WebServerからの応答はリスナー経由にて受け取る）
	public void asyncRequest(String url, String content, HashMap<String, String> propertyKeyValuePairs, MethodType methodType) {
		asyncRequest(url, content, propertyKeyValuePairs, methodType, defaultConnectTimeoutMillis, defaultReadTimeoutMillis);
	}
	public void asyncRequest(String url, String content, HashMap<String, String> propertyKeyValuePairs, MethodType methodType, int connectTimeoutMillis, int readTimeoutMillis) {
		ManagedLog.d(LOG_TAG, "asyncRequest() starting AsyncHttpRequest");
		
		// Indices 0 to 6 are a positional contract with AsyncHttpTask.doInBackground: index 3
		// holds the header map and index 4 the body text. Both sides must change together.
		Object[] requestInfo = new Object[7];
		String methodString = methodTypeToString(methodType);
		requestInfo[0] = url;
		// The authorization value is captured now, at call time.
		requestInfo[1] = this.authorization;
		requestInfo[2] = methodString;
		requestInfo[3] = propertyKeyValuePairs; 
		requestInfo[4] = content;
		// The timeouts are autoboxed to Integer here and unboxed when doInBackground passes them
		// on.
		requestInfo[5] = connectTimeoutMillis;
		requestInfo[6] = readTimeoutMillis;
		
		AsyncHttpTask aht = new AsyncHttpTask();
		aht.execute(requestInfo);
	}

	
	////////////////////////////////////////////////////////////////////////////////////
	//   非同時処理HTTPリクエスト（HttpPostデータの送信＋データ受信）。WebServerからの応答はリスナー経由にて受け取る
	////////////////////////////////////////////////////////////////////////////////////
	private static final int MESSAGE_RECEIVE_RESPONSE = 0;
	private static final int MESSAGE_ERROR = 1;
	private static final String MESSAGE_DATA_KEY_RESPONSE = "response";
	
	
	private class AsyncHttpTask extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... obj) {
			// 引数の受け取り（リクエスト送信）
			String 						url = (String) obj[0];
			String 						auth = (String) obj[1];
			String 						method = (String) obj[2];
			HashMap<String, String> 	postParams = (HashMap<String, String>) obj[3];
			String 						requestProperty = (String)obj[4];
			Integer						connectTimeoutMillis = (Integer)obj[5];
			Integer						readTimeoutMillis = (Integer)obj[6];

			// Runs off the main thread, and the response string or null goes on to onPostExecute.
			return HttpClient.syncRequest(url, auth, method, postParams, requestProperty, connectTimeoutMillis, readTimeoutMillis, HttpClient.this);
		}

		// 受信結果をハンドラへ通知
		@Override
		protected void onPostExecute(String responce) {

			try {
				// onPostExecute runs on the main thread. A non-null response is sent as
				// MESSAGE_RECEIVE_RESPONSE with the text stored in the bundle under "response",
				// and null is sent as MESSAGE_ERROR.
				if (responce != null)
				{
					// The full response text is logged only when AGEphoneProfile.isDebug() is
					// true.
					if (AGEphoneProfile.isDebug())
					{
						ManagedLog.d(LOG_TAG, "AsyncHttpTask finished with result: " + responce);
					}
					else
					{
						ManagedLog.d(LOG_TAG, "AsyncHttpTask finished successfully");
						
					}
					
					Message message = Message.obtain();
					message.what = MESSAGE_RECEIVE_RESPONSE;
					Bundle data = new Bundle();
					data.putString(MESSAGE_DATA_KEY_RESPONSE, responce);
					message.setData(data);
					handler.sendMessage(message);
				}
				else
				{
					ManagedLog.d(LOG_TAG, "AsyncHttpTask finished with error");
					handler.sendEmptyMessage(MESSAGE_ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   同時処理HTTPリクエスト（HttpPostデータの送信＋データ受信）
	////////////////////////////////////////////////////////////////////////////////////
	// HTTPリクエスト
	private static String syncRequest(String url, String authorization, String method, HashMap<String, String> postParams, String requestProperty, int connectTimeoutMillis, int readTimeoutMillis, HttpConnection.OnHttpConnectionErrorListener httpConnectionErrorListener) {
		ManagedLog.d(LOG_TAG, "HttpClient.syncRequest() url=" + url + ", method=" + method + ", content=" + requestProperty);

		// Each request gets a new HttpConnection, which is not reused.
		HttpConnection httpConnection = new HttpConnection(url, authorization);
		httpConnection.setConnectTimeout(connectTimeoutMillis);
		httpConnection.setReadTimeout(readTimeoutMillis);
		httpConnection.setOnHttpConnectionErrorListener(httpConnectionErrorListener);

		String response = null;
		// request runs open, connect, the body send for POST and the read, then cleans up,
		// returning null if any stage failed.
		response = httpConnection.request(method, postParams, requestProperty);

		if (response != null)
		{
			if (AGEphoneProfile.isDebug())
			{
				ManagedLog.d(LOG_TAG, "HttpClient.syncRequest() result=" + response);
			} else {
				ManagedLog.d(LOG_TAG, "HttpClient.syncRequest() succeeded");
			}
		}
		else
		{
			ManagedLog.d(LOG_TAG, "HttpClient.syncRequest() error happened");
		}


		return response;
	}


	////////////////////////////////////////////////////////////////////////////////////
	//   Implementation for Interface HttpConnection : HTTP 接続例外
	////////////////////////////////////////////////////////////////////////////////////
	//HttpConnectionエラー（Serverからレスポンスないなど）
	@Override
	public void onHttpConnectionError() {
		ManagedLog.d(LOG_TAG, "onHttpConnectionError()");
		// Called on whichever thread runs the request, so the error is posted to the main-looper
		// handler instead of being delivered directly.
		handler.sendEmptyMessage(MESSAGE_ERROR);
	}


	////////////////////////////////////////////////////////////////////////////////////
	//   イベント通知
	////////////////////////////////////////////////////////////////////////////////////
	// イベント通知：レスポンス受信
	private void onResponce( String responce)
	{
		if(httpClientListener != null)
		{
			httpClientListener.onResponse(responce);
		}
	}
	
	
	// イベント通知：エラー発生
	private void onError()
	{
		if(httpClientListener != null)
		{
			httpClientListener.onError();
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   内部イベント受信ハンドラ
	////////////////////////////////////////////////////////////////////////////////////
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			// ＷｅｂＳｅｒｖｅｒからの応答
			switch (msg.what)
			{
				case MESSAGE_RECEIVE_RESPONSE:
					String response = msg.getData().getString(MESSAGE_DATA_KEY_RESPONSE);
					onResponce(response);
					break;

				case MESSAGE_ERROR:
					onError();
					break;

				default:
					break;
			}

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	};
		
}
