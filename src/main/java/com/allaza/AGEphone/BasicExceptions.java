/*
 * Defines the checked exception used by the application. It carries two texts: a description meant
 * for the user and an internal one, which is also the exception message. Each constructor passes
 * through one of the two main constructors, which turn null descriptions into empty strings, so
 * the getters never return null.
 */
package com.allaza.AGEphone;

public class BasicExceptions {
	
	public static class AGEphoneBasicCheckedException extends Exception {

		private static final long serialVersionUID = -9087163214359540787L;
		
		private String userErrorDescription = "";
		private String internalErrorDescription = "";
		
		public AGEphoneBasicCheckedException(String userErrorDescription, String internalErrorDescription)
		{
			// The superclass message is the raw internal description, so getMessage can still
			// return null even though getInternalErrorDescription returns an empty string.
			super(internalErrorDescription);
			this.userErrorDescription = userErrorDescription;
			this.internalErrorDescription = internalErrorDescription;
			
			// Null descriptions become empty strings, so the getters are safe to call without null
			// checks.
			if(this.userErrorDescription == null)
			{
				this.userErrorDescription = "";
			}
			if(this.internalErrorDescription == null)
			{
				this.internalErrorDescription = "";
			}
		}
		
		public AGEphoneBasicCheckedException(Exception otherException, String userErrorDescription, String internalErrorDescription)
		{
			// The wrapped exception is kept as the cause.
			super(internalErrorDescription, otherException);
			this.userErrorDescription = userErrorDescription;
			this.internalErrorDescription = internalErrorDescription;
			
			if(this.userErrorDescription == null)
			{
				this.userErrorDescription = "";
			}
			if(this.internalErrorDescription == null)
			{
				this.internalErrorDescription = "";
			}
		}
		
		public AGEphoneBasicCheckedException(String errorDescription)
		{
			// A single description is used as both the user text and the internal text.
			this(errorDescription, errorDescription);
		}
		
		public AGEphoneBasicCheckedException(AGEphoneBasicCheckedException otherException)
		{
			// Only the two descriptions are copied. No cause is set, so the other exception's
			// stack trace is not chained.
			this(otherException.getUserErrorDescription(), otherException.getInternalErrorDescription());
		}
		
		public AGEphoneBasicCheckedException(Exception otherException)
		{
			// The wrapped exception's message may be null, and it is then normalized to an empty
			// string for both descriptions.
			this(otherException, otherException.getMessage(), otherException.getMessage());
		}
		
		public AGEphoneBasicCheckedException(Exception otherException, String errorDescription)
		{
			this(otherException, errorDescription, errorDescription);
		}
		
		public String getUserErrorDescription()
		{
			return this.userErrorDescription;
		}
		
		public String getInternalErrorDescription()
		{
			return this.internalErrorDescription;
		}
	}
}
