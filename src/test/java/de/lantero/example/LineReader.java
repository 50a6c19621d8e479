package de.lantero.example;

import de.lantero.config.Block;
import de.lantero.databus.DataBus;
import de.lantero.databus.DataBusComponent;
import de.lantero.databus.DataBusProducer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//! Example producer: sends each line of standard input as a "Line" event.
public class LineReader implements DataBusComponent, DataBusProducer, Runnable
{
	protected DataBus _bus = null;

	public void init( DataBus aDataBus, Block config ) throws Exception {
		_bus = aDataBus ;
	}
	public void preStartup() throws Exception { }
	public void start() throws Exception {
		// Reading runs on its own thread so that start returns.
		new Thread(this, "LineReader").start();
	}
	public void postStartup() throws Exception { }
	public void shutdown() throws Exception { }
	public void deInitialize() throws Exception { }
	public void reconfig( Block config ) throws Exception { }

	public void run() {
		try {
			// System.in is read when the thread runs, not when the component is created.
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (null != (line = in.readLine())) {
				_bus.sendData(line, "Line", this);
			}
		}
		catch (Exception e) {
			// A read error ends the loop like end of input, so completion is still reported.
			e.printStackTrace();
		}
		// end of input: the bus drains its queues and shuts down
		_bus.componentFinished(this);
	}
}
