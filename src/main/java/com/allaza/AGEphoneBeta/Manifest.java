/*
 * Custom permission name strings under the beta package prefix, kept as constants in a nested
 * class named permission.
 */
package com.allaza.AGEphoneBeta;

public final class Manifest {
    public static final class permission {
        public static final String ACTIVITY_ACCESS="com.allaza.AGEphoneBeta.ACTIVITY_ACCESS";
        public static final String PROVIDER_ACCESS="com.allaza.AGEphoneBeta.PROVIDER_ACCESS";
        public static final String SERVICE_ACCESS="com.allaza.AGEphoneBeta.SERVICE_ACCESS";
        public static final String COMMAND_ACCESS="com.allaza.AGEphoneBeta.thirdpartyinterface.COMMAND_ACCESS";
    }
}
