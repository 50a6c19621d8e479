/*
 * Consumer that prints each event's data on standard output after a prefix taken from the "prefix"
 * child of its configuration block. Only dataAvailable and reconfig do work; the lifecycle methods
 * are empty.
 */
package de.lantero.example;

import de.lantero.config.Block;
import de.lantero.databus.DataBus;
import de.lantero.databus.DataBusComponent;
import de.lantero.databus.DataBusConsumer;
import de.lantero.databus.DataBusEvent;

//! Example consumer: prints every "Line" event after the prefix of its configuration block.
public class LinePrinter implements DataBusComponent, DataBusConsumer
{
	protected String _prefix = null;

	public void init( DataBus aDataBus, Block config ) throws Exception {
		_prefix = config.getChild("prefix").getValue().getValue();
	}
	public void preStartup() throws Exception { }
	public void start() throws Exception { }
	public void postStartup() throws Exception { }
	public void shutdown() throws Exception { }
	public void deInitialize() throws Exception { }
	/**
	 * Passes a null bus, which works because init never reads it. The new prefix applies to events
	 * that arrive after the call.
	 */
	public void reconfig( Block config ) throws Exception {
		init(null, config);
	}

	public void dataAvailable( DataBusEvent someData ) throws Exception {
		System.out.println(_prefix + " " + someData._data);
	}
}
