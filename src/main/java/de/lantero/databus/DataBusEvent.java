package de.lantero.databus;

//! An event carrying data over the DataBus, optionally waiting for an answer.

public class DataBusEvent
{
	/**
	 * Set by sendResponseData and cleared, under _flag, by the first consumer that finishes.
	 */
	boolean _waitForResponse	= false;
	Object _flag				= new Object();
	public Object _data			= null;
	public Object _answer		= null;
}
