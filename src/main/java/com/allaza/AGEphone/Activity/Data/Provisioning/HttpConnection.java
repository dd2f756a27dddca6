/*
 * Performs one HTTP request through HttpURLConnection and returns the response body as text.
 * request() runs open, connect, sendContent (POST only) and receiveAndParseResponse in that order,
 * stops at the first stage that fails, and always finishes with cleanup(). Failures in open,
 * connect, send and parse are reported to the optional OnHttpConnectionErrorListener and turned
 * into a null result. cleanup() closes the connection and streams, then calls initialize(), which
 * resets the timeouts and the listener, so both must be set again before the instance is reused.
 */
package com.allaza.AGEphone.Activity.Data.Provisioning;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 *   Public class for : HTTP 接続
 */
public class HttpConnection
{
	////////////////////////////////////////////////////////////////////////////////////
	//   Defines
	////////////////////////////////////////////////////////////////////////////////////
	private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 30*1000;
	/**
	 * Both timeouts default to 30*1000 ms, which is 30 seconds.
	 */
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 30*1000;

	private static final String FORMAT_UTF8 = "UTF-8";
	private static final String LOG_TAG = "HttpConnection";
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   Variables
	////////////////////////////////////////////////////////////////////////////////////
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private BufferedReader bufferedReader = null;
	/**
	 * The Base64 credential text; when it is empty, no Authorization header is added.
	 */
	private String authorization = "";
	private String urlText = "";
	private int connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS; 
	private int readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS; 
	private OnHttpConnectionErrorListener httpConnectionErrorListener = null;
	
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   Interface for : イベント
	////////////////////////////////////////////////////////////////////////////////////
	// Listener
	public interface OnHttpConnectionErrorListener {
		public void onHttpConnectionError();
	}


	
	
	////////////////////////////////////////////////////////////////////////////////////
	//   Default Methods for: 構築、破棄
	////////////////////////////////////////////////////////////////////////////////////
	public HttpConnection(String url, String authorization) {
		initialize();
		this.urlText = url;
		this.authorization = authorization;
		ManagedLog.d(LOG_TAG, "HttpConnection() url=" + this.urlText);
    }

	
	/**
	 * Resets only the streams, connection, listener and timeouts. urlText and authorization are
	 * kept, so an instance keeps its URL and credentials across cleanup.
	 */
	private void initialize() {
		this.connection = null;
		this.inputStream = null;
		this.outputStream = null;
		this.bufferedReader = null;
		this.httpConnectionErrorListener = null;
		this.connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS; 
		this.readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS; 
	}

	
	public final int getConnectTimeout() {
		return this.connectTimeoutMillis;
	}

	public final void setConnectTimeout(int mills) {
		this.connectTimeoutMillis = mills;
	}

	
	public final int getReadTimeout() {
		return this.readTimeoutMillis;
	}
	
	public final void setReadTimeout(int mills) {
		this.readTimeoutMillis = mills;
	}

	
    public void setOnHttpConnectionErrorListener(OnHttpConnectionErrorListener httpConenctionErrorListener) {
    	this.httpConnectionErrorListener = httpConenctionErrorListener;
    }

	
	////////////////////////////////////////////////////////////////////////////////////
	//   Methods for : リクエスト送信、レスポンス受信
	////////////////////////////////////////////////////////////////////////////////////
	// HTTP 接続
	private boolean open() {
        URL url;
        try {
            // A malformed URL throws MalformedURLException, a subclass of IOException, so it is
            // caught and reported here. openConnection does not contact the server yet.
            url = new URL(urlText);
            this.connection = (HttpURLConnection)url.openConnection();
            ManagedLog.d(LOG_TAG, "open() succeeded");
        } catch (IOException e) {
			e.printStackTrace();
			if (this.httpConnectionErrorListener != null) {
				this.httpConnectionErrorListener.onHttpConnectionError();
			}
			return false;
		}
        return true;
    }
	
		
	// HTTP リクエスト送信
	public String request(String method, HashMap<String, String> connectionProperties, String postContent) {
		ManagedLog.d(LOG_TAG, "postRequest() method=" + method + ", content=" + postContent);
		String responseContent = null;
		
		// && short-circuits, so connect runs only when open succeeded.
		boolean isConnected = open() && connect(method, connectionProperties);
		// Only POST sends a body; GET goes straight to reading.
		if (isConnected && method.compareTo(HttpClient.POST_METHOD) == 0) {
			isConnected = sendContent(postContent);
		}
		if (isConnected) {
			responseContent = receiveAndParseResponse();
		}
		// Runs whatever happened before it, so the connection is released on every path.
		cleanup();
		
		return responseContent;
	}
		

	// httpConnectionなどの終了処理を行う
	private void cleanup()
	{
		// Each safe helper catches any Exception, including NullPointerException for a field that
		// was never set, such as outputStream for GET. One failing close therefore does not stop
		// the others.
		safeConnectionDisconnect();
	    
		safeOutputStreamClose();
	    
	    safeInputStreamClose();
	    
	    initialize();
	}


	private void safeConnectionDisconnect()
	{
		try {
	        connection.disconnect();
		} catch(Exception e) {
	        e.printStackTrace();
		}
	}


	private void safeOutputStreamClose()
	{
		try {
	        outputStream.close();
		} catch(Exception e) {
	        e.printStackTrace();
		}
	}

	private void safeInputStreamClose()
	{
		try {
	        inputStream.close();
		} catch(Exception e) {
	        e.printStackTrace();
		}
	}


	// HTTP コネクションの接続
	private boolean connect(String method, HashMap<String, String> connectionProperties) 
	{
		try {
			boolean isSuccessful = true;
			connection.setRequestMethod(method);
			connection.setAllowUserInteraction(false);
			// The method, timeouts and request properties must all be set before connect(),
			// because HttpURLConnection rejects them afterwards.
			connection.setConnectTimeout(connectTimeoutMillis);
			connection.setReadTimeout(readTimeoutMillis);
			// Adds "Authorization: Basic <encoded>" only when credentials were encoded.
			if (this.authorization.length()> 0) {
				connection.setRequestProperty("Authorization", "Basic " + this.authorization);
			}
			
			// for setting connection properties
			for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			if (method.equals(HttpClient.POST_METHOD)) {
				// doOutput must be true for getOutputStream to work in sendContent.
				connection.setDoOutput(true);
			} else {
				connection.setDoOutput(false);
			}
		    connection.setDoInput(true);
		    
			connection.connect();
			ManagedLog.d(LOG_TAG, "connect() succeeded");
			
			return isSuccessful;
		} catch (Exception e) {
			e.printStackTrace();
			if (this.httpConnectionErrorListener != null) {
				this.httpConnectionErrorListener.onHttpConnectionError();
			}
			return false;
		}
	}

	
	// HTTP POST 送信
	private boolean sendContent(String postContent)
	{
		try {
			boolean isSuccessful = true;
			
			outputStream = connection.getOutputStream();
			// postContent must not be null. The body is sent as UTF-8 bytes, and any Content-Type
			// must come from the caller through connectionProperties.
			byte[] outputBuffer = postContent.getBytes("UTF8");
			//バイナリ変換
			outputStream.write(outputBuffer);
			outputStream.flush();
			
			ManagedLog.d(LOG_TAG, "sendContent() succeeded");

			return isSuccessful;
		} catch(Exception e) {
	        e.printStackTrace();
			if (this.httpConnectionErrorListener != null) {
				this.httpConnectionErrorListener.onHttpConnectionError();
			}
			return false;
		}
	}


	// HTTP 受信、解析
	private String receiveAndParseResponse() {
		String response = null;
		try {
            ManagedLog.d(LOG_TAG, "Received response with response code %s", connection.getResponseCode());

	        // For status codes of 400 and above, getInputStream throws. Such responses give null
	        // here, and this catch does not notify the error listener.
	        inputStream = connection.getInputStream();
	        // The body is decoded as UTF-8, whatever charset the response declares.
	        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, FORMAT_UTF8);
	        bufferedReader = new BufferedReader(inputStreamReader);

	        response = parseResponse();
	        
			ManagedLog.d(LOG_TAG, "receiveAndParseResponse() succeeded");

	        return response;
		} catch (Exception e) {
	        e.printStackTrace();
			response = null;
		}
        return response;
	}

	
	// 受信データの解析
	private String parseResponse() {
		String response = "";
		 try {
			String line = "";
			// The loop ends when readLine returns null at end of stream. Empty lines are dropped
			// and each kept line gets "\n", so "a\n\nb" becomes "a\nb\n" and an empty body gives
			// "".
			while (line != null) {
				line = this.bufferedReader.readLine();
				if (line != null && line.length() > 0) {
					response += line + "\n";
				}
			}
			ManagedLog.d(LOG_TAG, "parseResponse() succeeded");
			return response;
		} catch (Exception e) {
	        e.printStackTrace();
			if (this.httpConnectionErrorListener != null) {
				this.httpConnectionErrorListener.onHttpConnectionError();
			}
		}
	    return response;
	 }
	
	}
