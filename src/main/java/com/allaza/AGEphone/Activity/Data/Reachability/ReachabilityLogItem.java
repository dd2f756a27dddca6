/*
 * Holds one reachability log row as read by ReachabilityAccessor, with the provider row id and the
 * row's values. It is set once in the constructor and offers getters only. Its text form shows
 * just date, type and message.
 */
package com.allaza.AGEphone.Activity.Data.Reachability;

import java.util.Date;

public class ReachabilityLogItem {
	private int id;
	private ReachabilityAccessor.LogType logType;
	private String module;
	private String function;
	private String tag;
	private String message;
	private Date   date;
	
	
	
	/** 
	 * Constructor
	 */
	public ReachabilityLogItem(int id, ReachabilityAccessor.LogType logType, String module, String function, String tag, String message, Date date)
	{
		// The id is the provider's _id, which ReachabilityAccessor uses to address this row on
		// update or delete.
		this.id    = id;
		this.logType  = logType;
		this.module   = module;
		this.function = function;
		this.tag      = tag; 
		this.message  = message;
		this.date     = date;
	}
	
	

	//---------------------------------------------------------------------------------------------------------------------
	// Public interface
	//---------------------------------------------------------------------------------------------------------------------
	public int getId() {
		return this.id;
	}
	
	public ReachabilityAccessor.LogType getLogType() {
		return this.logType;
	}
	
	public String getModule() {
		return this.module;
	}
	
	public String getFunction() {
		return this.function;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	
	
	/**
	 * Conversion to String.
	 */
	public String toString()
	{
		// Builds three lines; module, function and tag are left out of the text.
		String resultingString = "";
		
		// Requires a non-null date, which rows mapped by ReachabilityAccessor always have.
		resultingString += "date = " + this.date.toString() + "\n";
		resultingString += "logType = " + this.logType +"\n";
		resultingString += "message = " + message;
		return resultingString;
	}
}
