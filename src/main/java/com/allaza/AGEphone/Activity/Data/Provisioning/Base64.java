/*
 * Wraps the Android platform encoder so callers get Base64 text with no line breaks.
 */
package com.allaza.AGEphone.Activity.Data.Provisioning;

/**
 *   Public class for : Base64 エンコード
 */
public class Base64
{
	// Base64 text of data on a single line, as HTTP basic authorization needs it
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
