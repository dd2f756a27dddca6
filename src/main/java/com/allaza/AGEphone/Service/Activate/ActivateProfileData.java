/*
 * Holds a device id and a profile name and turns them into a UTF-8 form body for the activation
 * POST, with both fields nested under a "profile" key.
 */
package com.allaza.AGEphone.Service.Activate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ActivateProfileData {
	private static final String LOG_TAG = "ActivateProfileData";

	private static final String KEY_FORMAT = "profile[%s]";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_NAME = "name";

	private String deviceId = "";
	private String name = "";


	public ActivateProfileData(String deviceId, String name) {
		super();

		this.deviceId = deviceId;
		this.name = name;
	}


	public HttpEntity toUrlEncodedFormEntity() throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// KEY_FORMAT wraps each key, so the fields go out as profile[device_id] and profile[name];
		// a name of "X Y" is encoded as profile%5Bname%5D=X+Y.
		nameValuePairs.add(new BasicNameValuePair(String.format(KEY_FORMAT, KEY_DEVICE_ID), deviceId));
		nameValuePairs.add(new BasicNameValuePair(String.format(KEY_FORMAT, KEY_NAME), name));

		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
		return formEntity;
	}
}
