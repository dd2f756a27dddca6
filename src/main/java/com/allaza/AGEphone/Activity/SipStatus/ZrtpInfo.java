/*
 * Holds one snapshot of ZRTP session state (security level, short authentication string and
 * whether it is confirmed, peer client id, and the names of the negotiated hash, cipher, auth, SAS
 * and key-exchange methods) behind the ZrtpInfoProvider getters. Values enter only through the
 * constructor, and the getters return them unchanged. No shown method changes a field afterwards.
 * Because the class is Serializable, an instance can be written and read back as a whole, and
 * toString(String) renders every field as indented text.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import java.io.Serializable;

/**
 * The enum-typed field serializes by constant name, so renaming a ZrtpSecurityLevel constant stops
 * older serialized instances from being read back.
 */
public class ZrtpInfo implements ZrtpInfoProvider, Serializable {
	/**
	 * Fixed so serialized instances stay readable after compatible edits to this class; removing
	 * or retyping a field still changes what can be restored.
	 */
	private static final long serialVersionUID = 8883289636318792269L;
    
    //############################################################ ATTRIBUTES
    
    protected ZrtpSecurityLevel zrtpSecurityLevel;
    /**
     * Fields are protected, so subclasses and classes in this package can assign them directly,
     * bypassing the constructor.
     */
    protected int zrtpSecureSince;
    protected boolean zrtpPluginIsActive;
    protected boolean zrtpShortAuthenticationStringIsConfirmed;
    protected String zrtpPeerClientId;
    protected String zrtpShortAuthenticationString;
    protected String zrtpHashName;
    protected String zrtpCipherName;
    protected String zrtpAuthName;
    protected String zrtpShortAuthenticationStringName;
    protected String zrtpPublicKeyExchangeName;
    
    //################################################################ GETTER
    
    public ZrtpSecurityLevel getZrtpSecurityLevel() {
        // Returns null if the constructor was given null; PENDING is not substituted here.
        return zrtpSecurityLevel;
    }
    
    public int getZrtpSecureSince() {
        return zrtpSecureSince;
    }
    
    public boolean getZrtpPluginIsActive() {
        return zrtpPluginIsActive;
    }
    
    public boolean getZrtpShortAuthenticationStringIsConfirmed() {
        return zrtpShortAuthenticationStringIsConfirmed;
    }
    
    public String getZrtpPeerClientId() {
        return zrtpPeerClientId;
    }
    
    public String getZrtpShortAuthenticationString() {
        return zrtpShortAuthenticationString;
    }
    
    public String getZrtpHashName() {
        return zrtpHashName;
    }
    
    public String getZrtpCipherName() {
        return zrtpCipherName;
    }
    
    public String getZrtpAuthName() {
        return zrtpAuthName;
    }
    
    public String getZrtpShortAuthenticationStringName() {
        return zrtpShortAuthenticationStringName;
    }
    
    public String getZrtpPublicKeyExchangeName() {
        return zrtpPublicKeyExchangeName;
    }
    
    //############################################################ OPERATIONS
    
    public ZrtpInfo(ZrtpSecurityLevel zrtpSecurityLevel, int zrtpSecureSince,
    				boolean zrtpPluginIsActive,
    				boolean zrtpShortAuthenticationStringIsConfirmed,
    				String zrtpPeerClientId, String zrtpShortAuthenticationString,
    				String zrtpHashName, String zrtpCipherName,
    				String zrtpAuthName, String zrtpShortAuthenticationStringName,
    				String zrtpPublicKeyExchangeName) {
	    super();
	    // No argument is checked, so null strings or a null level are stored as-is. String
	    // concatenation in toString prints them as "null".
	    this.zrtpSecurityLevel = zrtpSecurityLevel;
	    this.zrtpSecureSince = zrtpSecureSince;
	    this.zrtpPluginIsActive = zrtpPluginIsActive;
	    this.zrtpShortAuthenticationStringIsConfirmed = zrtpShortAuthenticationStringIsConfirmed;
	    this.zrtpPeerClientId = zrtpPeerClientId;
	    this.zrtpShortAuthenticationString = zrtpShortAuthenticationString;
	    this.zrtpHashName = zrtpHashName;
	    this.zrtpCipherName = zrtpCipherName;
	    this.zrtpAuthName = zrtpAuthName;
	    this.zrtpShortAuthenticationStringName = zrtpShortAuthenticationStringName;
	    this.zrtpPublicKeyExchangeName = zrtpPublicKeyExchangeName;
    }
    
    /**
     * Each field becomes one line prefixed by indent. With indent "  ", the output starts "
     * ZrtpInfo(\n  zrtpSecurityLevel = SECURE\n" and continues through the eleven field lines.
     */
    public String toString(String indent) {
    	String result = "";
    	
    	result += indent + "ZrtpInfo(\n";
    	
    	result += indent + "zrtpSecurityLevel = " + zrtpSecurityLevel + "\n";
    	result += indent + "zrtpSecureSince = " + zrtpSecureSince + "\n";
    	result += indent + "zrtpPluginIsActive = " + zrtpPluginIsActive + "\n";
    	result += indent + "zrtpShortAuthenticationStringIsConfirmed = " + zrtpShortAuthenticationStringIsConfirmed + "\n";
    	result += indent + "zrtpPeerClientId = " + zrtpPeerClientId + "\n";
    	result += indent + "zrtpShortAuthenticationString = " + zrtpShortAuthenticationString + "\n";
    	result += indent + "zrtpHashName = " + zrtpHashName + "\n";
    	result += indent + "zrtpCipherName = " + zrtpCipherName + "\n";
    	result += indent + "zrtpAuthName = " + zrtpAuthName + "\n";
    	result += indent + "zrtpShortAuthenticationStringName = " + zrtpShortAuthenticationStringName + "\n";
    	result += indent + "zrtpPublicKeyExchangeName = " + zrtpPublicKeyExchangeName + "\n";
    	
    	// The closing parenthesis gets no indent and no trailing newline, so a caller nesting this
    	// text must add its own line break.
    	result += ")";
    	return result;
    }
    
    /**
     * Returns true for every instance; no field is inspected.
     */
    public boolean isValid() {
    	return true;
    }
}
