/*
 * Holds permission names as compile-time constants so code can reference them without repeating
 * the literal text.
 */
package com.allaza.AGEphoneLibraryBase;

public final class Manifest
{
    /**
     * Each constant is a fully qualified permission name under the beta package prefix.
     */
    public static final class permission
    {
        public static final String ACTIVITY_ACCESS = "com.allaza.AGEphoneBeta.ACTIVITY_ACCESS";
        public static final String COMMAND_ACCESS = "com.allaza.AGEphoneBeta.thirdpartyinterface.COMMAND_ACCESS";
        public static final String PROVIDER_ACCESS = "com.allaza.AGEphoneBeta.PROVIDER_ACCESS";
        public static final String SERVICE_ACCESS = "com.allaza.AGEphoneBeta.SERVICE_ACCESS";
        public static final String C2D_MESSAGE = "com.allaza.AGEphoneBeta.permission.C2D_MESSAGE";
    }
}
