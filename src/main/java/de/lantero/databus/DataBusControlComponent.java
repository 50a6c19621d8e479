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

	public void reconfig( Block someData ) throws Exception
	{
	}

	public void deInitialize() throws Exception
	{
	}

	/**
	 * Payloads that are not a DataBusControlEvent throw ClassCastException, which is caught below,
	 * so such events are ignored. Answers go back in the event's _answer.
	 */
	public void dataAvailable( DataBusEvent someData ) throws Exception
	{
		try {
			DataBusControlEvent dce = (DataBusControlEvent) someData._data ;
			ComponentInstance ci = _bus.getInstanceForId(dce._moduleID) ;
			// module events act on the component named by _moduleID
			if (null == ci && dce._type >= DataBusControlEvent.MODULE_GETDESCRIPTION)
				return;
			switch ( dce._type ) { 
				case DataBusControlEvent.BUS_SHUTDOWN:{
					_bus.forceShutDown();
					break;
					}
				case DataBusControlEvent.BUS_STOP:{
					// in a thread of its own: the bus waits for this very event to be handled
					new Thread() {
						public void run() {
							_bus.componentFinished(DataBusControlComponent.this);
						}
					}.start();
					break;
					}
				case DataBusControlEvent.MODULE_GETDESCRIPTION:{
					someData._answer = ci._descriptor._componentDescription;
					break;
					}
				case DataBusControlEvent.MODULE_GETSTATE:{
					break;
					}
				case DataBusControlEvent.MODULE_RECONFIG:{
					ci._component.reconfig(ci._configuration);
					break;
					}
				case DataBusControlEvent.MODULE_READCONFIG:{
					someData._answer = ci._configuration;
					break;
					}
				case DataBusControlEvent.MODULE_SHUTDOWN:{
					ci._component.shutdown();
					break;
					}
				case DataBusControlEvent.MODULE_STARTUP:{
					ci._component.start();
					break;
					}
				case DataBusControlEvent.MODULE_SETCONFIG:{
					break;
					}
				case DataBusControlEvent.BUS_LISTMODULES:{
					String[] ids = new String[_bus._components.size()];
					for (int i = 0; i < ids.length; i++)
						ids[i] = ((ComponentInstance) _bus._components.elementAt(i))._id;
					someData._answer = ids;
					break;
					}
			}
		}
		catch (Exception e) {
			// ignore events that are no control events
			}
	}
}
