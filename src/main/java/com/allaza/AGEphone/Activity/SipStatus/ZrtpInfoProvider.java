package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Read-only view of ZRTP state. Its nested enums each carry an explicit int code for conversion to
 * and from plain integers.
 */
public interface ZrtpInfoProvider {
	
	//################################################################ ENUMS
	
    public enum ZrtpSecurityLevel {
		
		/**
		 * fromInt matches on these explicit codes, not on ordinal(). The codes must stay unique,
		 * because with duplicates the first declared constant wins.
		 */
		PENDING(0), ///< ZRTP negotiation pending
		NOT_SECURE(1), ///< secure ZRTP session could not be established
		SECURE(2); ///< secure ZRTP session established
		
		private final int intValue;
		private final static String LOG_TAG = ZrtpSecurityLevel.class.getSimpleName();
		
		ZrtpSecurityLevel(int value) {
			this.intValue = value;
		}
		
		public int toInt() {
			return intValue;
		}
		
		/**
		 * Static variant of toInt(). A null argument throws NullPointerException here, unlike the
		 * fallback paths in fromInt and safeValueOf.
		 */
		public static int toInt(ZrtpSecurityLevel data) {
			return data.intValue;
		}
		
		/**
		 * Linear scan over values(). An unknown code is logged and mapped to DEFAULT_VALUE, for
		 * example fromInt(5) gives PENDING, so callers cannot tell a bad code from a real PENDING.
		 */
		public static ZrtpSecurityLevel fromInt(int theIntValue) {    	
			// Iterate over all values to check if we can retrieve one
			for(ZrtpSecurityLevel data : ZrtpSecurityLevel.values()) {
				if (theIntValue == data.intValue) {
					return data;
				}
			}
			
			// If we arrived here, there was no value
			ManagedLog.w(LOG_TAG, "fromInt() \"" + theIntValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		
		/**
		 * This is declared after the methods, but the methods only read it at call time, after the
		 * static initializer has run.
		 */
		public final static ZrtpSecurityLevel DEFAULT_VALUE = PENDING;
		
		/**
		 * This method returns the enum value whose name is contained within <code>data</code> or <code>ZrtpSecurityLevel.DEFAULT_VALUE</code> if <code>data</code> contains an invalid name
		 */
		public static ZrtpSecurityLevel safeValueOf(String data) {
			// valueOf needs the exact, case-sensitive constant name, so "secure" does not match
			// SECURE. A null name throws NullPointerException, which the broad catch also turns
			// into DEFAULT_VALUE.
			try {
				return ZrtpSecurityLevel.valueOf(data);
			}
			catch (Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + data + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
				return DEFAULT_VALUE;
			}
		}
	}
	
	public enum ZrtpProtocolEvent {
		
		UNKNOWN(0), ///< unknown event
		DISCOVERY(1), ///< discovered peer
		GOING_SECURE(2), ///< negotiation in process
		/**
		 * This code is 3, while ZrtpSecurityLevel.SECURE is 2. Codes from one enum must not be fed
		 * to the other's fromInt.
		 */
		SECURE(3), ///< ZRTP negotiation successful
		NEW_ENROLLMENT(4), ///< new ZRTP cache element
		ALREADY_ENROLLED(5), ///< ZRTP cache element already exists
		SAS_RELAYED(6), ///< SAS string relayed
		NO_ZRTP(7); ///< peer does not support ZRTP
		
		private final int intValue;
		private final static String LOG_TAG = ZrtpProtocolEvent.class.getSimpleName();
		
		ZrtpProtocolEvent(int value) {
			this.intValue = value;
		}
		
		public int toInt() {
			return intValue;
		}
		
		public static int toInt(ZrtpProtocolEvent data) {
			return data.intValue;
		}
		
		public static ZrtpProtocolEvent fromInt(int theIntValue) {    	
			// Iterate over all values to check if we can retrieve one
			for(ZrtpProtocolEvent data : ZrtpProtocolEvent.values()) {
				if (theIntValue == data.intValue) {
					return data;
				}
			}
			
			// If we arrived here, there was no value
			ManagedLog.w(LOG_TAG, "fromInt() \"" + theIntValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		
		/**
		 * Unknown codes or names fall back to UNKNOWN, which has its own code 0.
		 */
		public final static ZrtpProtocolEvent DEFAULT_VALUE = UNKNOWN;
		
		/**
		 * This method returns the enum value whose name is contained within <code>data</code> or <code>ZrtpProtocolEvent.DEFAULT_VALUE</code> if <code>data</code> contains an invalid name
		 */
		public static ZrtpProtocolEvent safeValueOf(String data) {
			try {
				return ZrtpProtocolEvent.valueOf(data);
			}
			catch (Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + data + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
				return DEFAULT_VALUE;
			}
		}
	}
	
	public enum ZrtpSecurityEvent {
		PROTOCOL_ERROR(0),			///< unable to establish SRTP stream                              
		WRONG_SIGNALING_HASH(1),	///< wrong signature of signaling hash                            
		MITM_WARNING(2),			///< peer reported MiTM warning 								  
		PEER_VERIFICATION(3),		///< peer reported wrong SAS verification						  
		SAS_HASH_WRONG_SIGNATURE(4), ///< SAS element has wrong signature							  
		SIP_URI_CHANGED_WARNING(5); ///< new peer - approve new peer
		
		private final int intValue;
		private final static String LOG_TAG = ZrtpSecurityEvent.class.getSimpleName();
		
		ZrtpSecurityEvent(int value) {
			this.intValue = value;
		}
		
		public int toInt() {
			return intValue;
		}
		
		public static int toInt(ZrtpSecurityEvent data) {
			return data.intValue;
		}
		
		public static ZrtpSecurityEvent fromInt(int theIntValue) {    	
			// Iterate over all values to check if we can retrieve one
			for(ZrtpSecurityEvent data : ZrtpSecurityEvent.values()) {
				if (theIntValue == data.intValue) {
					return data;
				}
			}
			
			// If we arrived here, there was no value
			ManagedLog.w(LOG_TAG, "fromInt() \"" + theIntValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		
		/**
		 * The fallback here is an error value. An unrecognized code or name is reported as
		 * PROTOCOL_ERROR, not as a neutral state.
		 */
		public final static ZrtpSecurityEvent DEFAULT_VALUE = PROTOCOL_ERROR;
		
		/**
		 * This method returns the enum value whose name is contained within <code>data</code> or <code>ZrtpSecurityEvent.DEFAULT_VALUE</code> if <code>data</code> contains an invalid name
		 */
		public static ZrtpSecurityEvent safeValueOf(String data) {
			try {
				return ZrtpSecurityEvent.valueOf(data);
			}
			catch (Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + data + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
				return DEFAULT_VALUE;
			}
		}
	};
	
	public enum ZrtpPluginType {
		NONE(0),
		ETHON(1),
		ZRTPCPP(2),
		MOCK(3);
		
		private final int intValue;
		private final static String LOG_TAG = ZrtpPluginType.class.getSimpleName();
		
		ZrtpPluginType(int value) {
			this.intValue = value;
		}
		
		public int toInt() {
			return intValue;
		}
		
		public static int toInt(ZrtpPluginType data) {
			return data.intValue;
		}
		
		public static ZrtpPluginType fromInt(int theIntValue) {    	
			// Iterate over all values to check if we can retrieve one
			for(ZrtpPluginType data : ZrtpPluginType.values()) {
				if (theIntValue == data.intValue) {
					return data;
				}
			}
			
			// If we arrived here, there was no value
			ManagedLog.w(LOG_TAG, "fromInt() \"" + theIntValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		
		/**
		 * Unknown codes or names fall back to NONE.
		 */
		public final static ZrtpPluginType DEFAULT_VALUE = NONE;
		
		/**
		 * This method returns the enum value whose name is contained within <code>data</code> or <code>ZrtpPluginType.DEFAULT_VALUE</code> if <code>data</code> contains an invalid name
		 */
		public static ZrtpPluginType safeValueOf(String data) {
			try {
				return ZrtpPluginType.valueOf(data);
			}
			catch (Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + data + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
				return DEFAULT_VALUE;
			}
		}
	}
	
    //############################################################ OPERATIONS
    	
    public ZrtpSecurityLevel getZrtpSecurityLevel();
    public int getZrtpSecureSince();
    public boolean getZrtpPluginIsActive();
    public boolean getZrtpShortAuthenticationStringIsConfirmed();
    public String  getZrtpPeerClientId();
    public String  getZrtpShortAuthenticationString();
    public String  getZrtpHashName();
    public String  getZrtpCipherName();
    public String  getZrtpAuthName();
    public String  getZrtpShortAuthenticationStringName();
    public String  getZrtpPublicKeyExchangeName();
    /**
     * This is an overload, distinct from Object.toString(). Implementations must handle their own
     * indenting.
     */
    public String toString(String indent);
    public boolean isValid();
}
