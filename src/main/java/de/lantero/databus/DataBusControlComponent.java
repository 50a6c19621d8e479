package de.lantero.databus;

import de.lantero.config.Block;

//! Internal component of the bus listening for DataBusControl events.
public class DataBusControlComponent implements DataBusComponent, DataBusConsumer
{
	//!	The bus it belongs to
	protected DataBus _bus = null;
	
	/**
	 * Keeps the bus it was initialized with; the configuration block is not used.
	 */
	public void init( DataBus aDataBus, Block config ) throws Exception  {
		// remember the bus
		_bus = aDataBus ;
	}
	public void preStartup() throws Exception { }

	public void start() throws Exception
	{
	}
	public void postStartup() throws Exception { }

	public void shutdown() throws Exception
	{
	}

	public void reconfig( Block aDataBus ) throws Exception
	{
	}

	public void deInitialize() throws Exception
	{
	}

	/**
	 * Payloads that are not a DataBusControlEvent throw ClassCastException, which is caught below,
	 * so such events are ignored. Every case currently returns without acting.
	 */
	public void dataAvailable( DataBusEvent someData ) throws Exception
	{
		try {
			DataBusControlEvent dce = (DataBusControlEvent) someData._data ;
			switch ( dce._type ) { 
				case DataBusControlEvent.BUS_SHUTDOWN:{
					break;
					}
				case DataBusControlEvent.BUS_STOP:{
					break;
					}
				case DataBusControlEvent.MODULE_GETDESCRIPTION:{
					break;
					}
				case DataBusControlEvent.MODULE_GETSTATE:{
					break;
					}
				case DataBusControlEvent.MODULE_RECONFIG:{
					break;
					}
				case DataBusControlEvent.MODULE_READCONFIG:{
					break;
					}
				case DataBusControlEvent.MODULE_SHUTDOWN:{
					break;
					}
				case DataBusControlEvent.MODULE_STARTUP:{
					break;
					}
				case DataBusControlEvent.MODULE_SETCONFIG:{
					break;
					}
				case DataBusControlEvent.BUS_LISTMODULES:{
					break;
					}
			}
		}
		catch (Exception e) {
			// ignore events that are no control events
			}
	}
}
