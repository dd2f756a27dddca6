/*
 * Declares an empty helper class with no fields or methods.
 */
package com.allaza.AGEphone.Helper;

public class DeviceCompatibilityHelper {
}
