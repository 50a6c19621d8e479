/*
 * Carries a control request as a bus event's data: a type code, a target component id and two
 * string parameters.
 */
package de.lantero.databus;

//! Control event sent on the bus with the event type NAME.

public class DataBusControlEvent
{
	public static final int UNKNOWN			= -1;
	public static final int BUS_SHUTDOWN	= 10;
	public static final int BUS_RECONFIG	= 20;
	public static final int BUS_STOP		= 30;
	public static final int BUS_LISTMODULES	= 40;
	/**
	 * Events with this code or higher are dropped when their _moduleID matches no component id.
	 */
	public static final int MODULE_GETDESCRIPTION	= 100;
	public static final int MODULE_GETSTATE			= 110;
	public static final int MODULE_RECONFIG			= 120;
	public static final int MODULE_SHUTDOWN			= 130;
	public static final int MODULE_STARTUP			= 140;
	public static final int MODULE_SETCONFIG		= 150;
	public static final int MODULE_CLEARCONFIG		= 160;
	public static final int MODULE_READCONFIG		= 170;
	
	public int			_type = UNKNOWN;
	public String		_moduleID = null;
	public String		_param1 = null;
	public String		_param2 = null;
	/**
	 * Fourteen characters long, so the 15-character cut on event types leaves it whole.
	 */
	public final static String NAME = "DataBusControl";

	
}
