package de.lantero.databus;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.impl.ConfigurationImpl;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

//! The central management class of a databus.
/*!
  This class provides file- and namebased lookup of components, loading the
  concrete implementations incl. their configurations, connecting them via
  the dataBus and managing the lifecycle and configuration changes of the
  components.
*/

public class DataBus {
     //
    // Data Structures
    //

    static Category CAT = Category.getInstance(DataBus.class.getName()) ;
        
    /**
       Watches the config file and triggers a reconfiguration when it changes.
    */
    protected static class ConfigChangeThread extends Thread {
        protected Object _waitObject = new Object();
        protected String _fileName = null;
        protected long _fileDate = 0L;
        protected long _sleepTime = 15 * 1000; // default: 15 secs.
        public ConfigChangeThread(String filename, int sleeptime) {
            _fileName = filename;
            _sleepTime = sleeptime;
            setDaemon(true);    // won't stop the VM from exiting
            // Records the current modification time so that only later changes trigger a
            // reconfiguration. File.lastModified returns 0 for a missing file.
            _fileDate = new File(_fileName).lastModified();
        }
        public void run() {
            CAT.info("config file watcher started");
            while (true) {
                // sleep
                synchronized (_waitObject) {
                    try {
                        // Waits at most _sleepTime milliseconds; an interrupt only ends the wait
                        // early, and the check still runs.
                        _waitObject.wait(_sleepTime) ;
                    }
                    catch (InterruptedException e) {
                    }
                }
                long newFileDate = new File(_fileName).lastModified();
                // Only a strictly newer timestamp counts, so restoring an older file is not picked
                // up.
                if (newFileDate > _fileDate) {
                    CAT.info("detected new config file") ;
                    // save
                    _fileDate = newFileDate;
                    // work
                    doReConfiguration(_fileName);
                }
            }
        }
    }

    //
    // Attributes
    //
    protected static Hashtable _descriptorsByName = new Hashtable() ;
    /**
     * Static, so descriptors registered by any bus are visible to every bus in the VM. This map is
     * keyed by class name, _descriptorsByName by component name.
     */
    protected static Hashtable _descriptorsByClass = new Hashtable() ;
	protected String _databusName = "unknown";

    /**
     * One Consumer exists per registration. It owns a FIFO of events and a thread that hands them
     * one at a time to _dbc, so a slow listener only delays its own queue.
     */
    protected class Consumer implements Runnable {
        String _componentName = "";
        Vector _allEvents = new Vector(5,5);
        Object _notificationFlag = new Object();
        DataBusConsumer _dbc = null;
        /**
         * Set by stop. It is checked at the top of the loop and before waiting, under the monitor
         * that stop notifies.
         */
        boolean _stop = false;

        Consumer(DataBusConsumer dataBusConsumer, String componentName) {
            _dbc = dataBusConsumer;
            _componentName = componentName;
        }

        public void run() {
            // The queue is drained first. The thread only waits when the queue is empty, and it
            // checks again after every wake-up.
            while (!_stop) {
                // get next event
                DataBusEvent dbe = getNextEvent();
                if (null != dbe) {
                    // handle it
                    handleEvent(dbe);
                    continue;
                }
                // no event to work on, wait for new ones
                synchronized (_notificationFlag) {
                    try
                    {
                        // Waits with no timeout; dataAvailable and stop notify on this monitor,
                        // and both change what is checked here under it.
                        if (0 == _allEvents.size() && !_stop)
                            _notificationFlag.wait() ;
                    }
                    catch (InterruptedException e)
                    {
                        CAT.error("got interrupted during waiting for answer", e);
                    }
                }
                continue;
            }
        }

        /**
         * Delivers one event. _eventsInWork stays raised while the listener runs, so
         * componentFinished does not see an idle bus in the middle of a delivery.
         */
        private void handleEvent(DataBusEvent dbe) {
            try {
                try {
                _dbc.dataAvailable(dbe) ;
                } finally {
                synchronized (_eventsInWorkSemaphore) {
                    _eventsInWork --;
                    _eventsInWorkSemaphore.notifyAll();
                }
                }
                // With fewer than 5 events waiting, the thread yields to others before taking the
                // next one.
                if (_allEvents.size() < 5) {
                    Thread.currentThread().yield();
                }
                rePrioritize();
            }
            catch (Throwable t) {
                CAT.error("error during data delivery: ", t) ;
            }
            // unblock the sending thread
            if (dbe._waitForResponse) {
                synchronized (dbe._flag) {
                    dbe._waitForResponse = false;
                    dbe._flag.notifyAll();
                }
            }
        }

        /**
         * Returns the head of the queue, or null when it is empty. It takes _notificationFlag
         * before _allEvents, the same monitor dataAvailable uses, so the removal and the counters
         * change together; the event counts as in work from here on.
         */
        private DataBusEvent getNextEvent() {
            DataBusEvent dbe = null;
            synchronized (_notificationFlag) {
                if (0 != _allEvents.size()) {
                    synchronized (_allEvents) {
                        dbe = (DataBusEvent) _allEvents.elementAt(0) ;
                        _allEvents.removeElementAt(0);
                        synchronized (_eventsInWorkSemaphore) { _eventsInQueue --; _eventsInWork ++; }
                    }
                }
            }
            return dbe;
        }

        boolean _priorityRaised = false;
        private void rePrioritize() {
            try {
                // increase the performance
                if (!_priorityRaised && _allEvents.size() > 100) {
                        _priorityRaised = true;
                        Thread ct = Thread.currentThread();
                        ct.setPriority(ct.getPriority() + 1);
                }
                // decrease performance
                if (_priorityRaised) {
                    if (_allEvents.size() < 10) {
                        _priorityRaised = false;
                        Thread ct = Thread.currentThread();
                        ct.setPriority(ct.getPriority() - 1);
                    }

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called on the sending thread. It appends the event and wakes the consumer thread.
         */
        void dataAvailable(DataBusEvent dbe) {
            synchronized (_notificationFlag) {
                _allEvents.addElement(dbe);
                synchronized (_eventsInWorkSemaphore) { _eventsInQueue ++; }
                _notificationFlag.notifyAll();
            }
        }

        /**
         * Ends the thread without handing out the events still queued; they no longer count.
         */
        void stop() {
            synchronized (_notificationFlag) {
                _stop = true;
                synchronized (_eventsInWorkSemaphore) { _eventsInQueue -= _allEvents.size(); }
                _allEvents.removeAllElements();
                _notificationFlag.notifyAll();
            }
        }
    }


    //! Number of queued events and of events currently being handled
    protected long _eventsInQueue = 0;
    /**
     * _eventsInQueue counts per consumer, so one event sent to three listeners adds three.
     */
    protected long _eventsInWork = 0;
    /**
     * Guards _eventsInWork and is notified after every delivery, so componentFinished can check
     * again for an idle bus.
     */
    protected Object _eventsInWorkSemaphore = new Object();

    //! The components in their defined position
    protected Vector _components = new Vector(5, 5);

    //! List of all consumer objects with their event type
    protected Hashtable _allConsumers = new Hashtable();

    //! List of all producer objects
    protected Hashtable _allProducers = new Hashtable();
    //! List of all registered components 
    protected Hashtable _allComponents = new Hashtable();

    //! list of all the generic producers in this bus
    protected Vector _genericProducers = new Vector(5, 5);
    //! Indicates if we are reconfiguring the bus
    protected boolean _doReConfig = false;
    //! Sync object for reconfiguration 
    protected Object _sendSyncObj = new Object();
    //! All registered listener types
    protected Hashtable _listenerTypes = new Hashtable();
    //! All registered producer types
    protected Hashtable _producerTypes = new Hashtable();
    //! Command Line properties
    protected static Properties _props = new Properties();

    //
    // Attributes and methods for static use
    //
    //! List of all DataBusses in this VM
    protected static Vector _busses = new Vector(5, 5);

    //
    // Constructors
    //

    /**
       Constructs a new instance of the bus' main management.
    */

    public DataBus(Node domelement)
        throws Exception
        {
        // get the busses name
        NamedNodeMap attributes = domelement.getAttributes();
        // The name attribute is required; without it this throws a NullPointerException.
        // Reconfiguration matches busses by this name.
        Node name = attributes.getNamedItem("name");
        _databusName = name.getNodeValue();
        
		NodeList compnodes = domelement.getChildNodes();
        for(int j = 0; j < compnodes.getLength();j++) {
            Node component = compnodes.item(j);
            if(component.getNodeType() == Node.ELEMENT_NODE) {
                if(component.getNodeName().equals("component")) {
                    // Only direct child elements named component are loaded; other nodes are
                    // skipped.
                    configureComponent(component);
                }
            }

        }
        // add the dbc control component
        addInternalComponents();

        // sort components
        Collections.sort(_components) ;
    }

    /**
       Add some of the components needed by the bus itself.
    */
    private void addInternalComponents() {
        DataBusComponent dbc = new DataBusControlComponent() ;
        ComponentDescriptor cd = new ComponentDescriptor() ;
        ComponentInstance ci = new ComponentInstance() ;
        ci._id = dbc.toString() ;
        ci._component = dbc ;
        ci._configuration = null ;
        ci._descriptor = cd ;
        _allComponents.put(dbc, ci) ;
        // Integer.MIN_VALUE sorts the control component ahead of every configured one.
        ci._position = Integer.MIN_VALUE ;
        _components.addElement(ci) ;
        // register us as well
        addConsumer((DataBusConsumer) dbc, DataBusControlEvent.NAME);
        _listenerTypes.put(DataBusControlEvent.NAME, DataBusControlEvent.NAME);
    }


    /**
     * Builds one component from a component element: looks up its descriptor by name, creates the
     * class through its no-argument constructor, reads its configuration, and registers it as
     * producer and/or consumer.
     */
    private void configureComponent(Node component)
        throws Exception
    {
        ComponentDescriptor cd = null;
        NamedNodeMap attributes = component.getAttributes();
        Node componentName = attributes.getNamedItem("name") ;
		String name = componentName.getNodeValue();
		// Null means no descriptor was found, neither registered nor as the resource name.xml.
		String componentclass = getClassForComponent(name);
        CAT.debug("got class " + componentclass + " from component descriptor " + name);
		if(null == componentclass)
			throw new Exception("<component> w/o component name!");
						
		Node cid = attributes.getNamedItem("id");
		if(null == cid)
			throw new Exception("<component> w/o id!");
						
		CAT.info("trying to load class: " + componentclass);
        String componentID = cid.getNodeValue();
        // The class must implement DataBusComponent, otherwise the cast throws ClassCastException.
        DataBusComponent newInstance = (DataBusComponent) Class.forName(componentclass).newInstance();
        cd = getDescriptorForClass(componentclass, name);
        // remember the new instance in the hash
        ComponentInstance ci = new ComponentInstance();
        ci._id = componentID;
        ci._component = newInstance;
        ci._configuration = readComponentConfiguration(component.getNodeName(), component);
        ci._descriptor = cd;
        _allComponents.put(newInstance, ci);

        // check for position
        Node position = attributes.getNamedItem("position");
        if (null != position) {
             // A non-numeric position throws NumberFormatException and aborts construction of the
             // whole bus.
             ci._position = Integer.parseInt(position.getNodeValue());
        }
        // to be scanned later
        _components.addElement(ci) ;
        CAT.info("added " + componentclass) ;
        
        // if its a producer
        if (newInstance instanceof DataBusProducer) {
            // A class may be both producer and consumer, so both checks run.
            configureAsProducer(newInstance, cd, ci);
        }
        // if its a consumer
        if (newInstance instanceof DataBusConsumer) {
            configureAsConsumer(cd, newInstance);
        }
    }


    private void configureAsConsumer(ComponentDescriptor cd, DataBusComponent newInstance)
        {
            CAT.info("add as consument");
            String[] aListenTo = cd._listenTo ;
            if ( null != aListenTo ) {
                for ( int t=0; t < aListenTo.length; t++) {
                    // Each listened type starts its own consumer thread.
                    addConsumer((DataBusConsumer) newInstance, aListenTo[t]) ;
                    _listenerTypes.put(aListenTo[t], aListenTo[t]) ;
                }
            }
        }


    private void configureAsProducer(DataBusComponent newInstance, ComponentDescriptor cd, ComponentInstance ci)
        {
            CAT.info("add as producer: " + newInstance + "/" + cd) ;
            _allProducers.put(newInstance, cd) ;
            // sendData holds generic producers back while a reconfiguration is flagged.
            if (cd._isGenericProducer)
                _genericProducers.addElement(ci) ;
            // record types
            String[] aProduces = cd._produces ;
            if ( null != aProduces ) {
                for ( int t=0; t < aProduces.length; t++) {
                    _producerTypes.put(aProduces[t], aProduces[t]) ;
                }
            }
        }
				


    //
    // Public Methods
    //
    /**
       Starts the databus.
    */
    public void start()
        throws Exception
	{
	CAT.debug("init") ;
        // Each phase runs over all components before the next phase starts. An exception stops all
        // remaining phases.
        for(int i = 0; i < _components.size(); i++)
            {
                ComponentInstance ci = (ComponentInstance) _components.elementAt(i) ;
                // initialize the component with its configuration
                CAT.info("position for " + ci._id + "=" + ci._position);
                ci._component.init(this, ci._configuration);
            }
		CAT.debug("pre startup") ;
        for(int i = 0; i < _components.size(); i++)
            ((ComponentInstance) _components.elementAt(i))._component.preStartup();
		CAT.debug("startup") ;
        for(int i = 0; i < _components.size(); i++)
            ((ComponentInstance) _components.elementAt(i))._component.start();
		CAT.debug("post startup") ;
        for(int i = 0; i < _components.size(); i++)
            ((ComponentInstance) _components.elementAt(i))._component.postStartup();
    }
    //! Getter
    public String getProperty(String key, String defaultValue) {
        return _props.getProperty(key, defaultValue) ;
    }
    public String getProperty(String key) {
        return getProperty(key, null) ;
    }

	
    //! Registers a consumer for a certain event.
    /*!
      If aType is longer than 15 Chars it will be stripped to fit.
      \param aType the type of events to listen to.
      \param aListener the listeners instance.
    */
    public void addConsumer(DataBusConsumer aListener, String aType) {
        // Types are cut to 15 characters here and in sendData and sendResponseData, so types
        // sharing their first 15 characters reach the same consumers. For example,
        // "TemperatureValue1" and "TemperatureValue2" both become "TemperatureValu".
        if (aType.length() > 15)
            aType = aType.substring(0,15) ;

        Consumer newConsumer = null;
        Vector consumers = (Vector) _allConsumers.get(aType);
        if (null == consumers) {
            consumers = new Vector(3,3);
            _allConsumers.put(aType, consumers);
        }
        newConsumer = new Consumer(aListener, aListener.toString());
        consumers.addElement(newConsumer);
        // The consumer thread starts at once, even before the bus itself is started.
        new Thread(newConsumer).start();
    }

    //! unregisters a consumer for all events.
    /*!
      \param aListener the listeners instance.
    */
    public synchronized void removeConsumer( DataBusConsumer aListener ) {
        for (Enumeration e_events = _allConsumers.elements(); e_events.hasMoreElements();) {
            Vector consumers = (Vector) e_events.nextElement();

            for (int ii = 0; ii < consumers.size(); ii++) {
                Consumer potentialListener = (Consumer) consumers.elementAt(ii);
                if (aListener == potentialListener._dbc) {
                    consumers.removeElement(potentialListener);
                    potentialListener.stop();
                    ii--;
                }
            }
        }
    }

    //! Unregisters a component completely
    /*!
      \param aComponent the component to unregister.
    */
    public void componentFinished(DataBusComponent aComponent) {
        // Once no generic producers remain, the bus drains its queues and shuts its components
        // down.
        ComponentInstance ci = getInstanceForComponent(aComponent);
        _genericProducers.removeElement(ci) ;
        _components.removeElement(ci);
        _allComponents.remove(aComponent);

        // check whether theres something left to do
        if (0 == _genericProducers.size()) {
            // wait for the queues to empty
            while (true) {
                synchronized ( _eventsInWorkSemaphore) {
                    // Waits until no event is queued or being delivered on this bus.
                    if (0 != _eventsInQueue || 0 != _eventsInWork) {
                        try {
                            _eventsInWorkSemaphore.wait() ;
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            forceShutDown();
        }
    }

    //! Hard shutdown of the bus !
    protected void forceShutDown() {
            // signal the consumer-facilities to stop
            for (Enumeration e_events = _allConsumers.elements(); e_events.hasMoreElements();) {
                Vector consumers = (Vector) e_events.nextElement();
                int ii = 0;
                while ( ii < consumers.size() ) {
                    Consumer comspec = (Consumer) consumers.elementAt(ii);
                    comspec.stop();
                    ii = ii + 1;
                }
            }

            // shutdown components
            for( int ii = 0; ii < _components.size(); ii++ ) {
                DataBusComponent dbc = ((ComponentInstance) _components.elementAt(ii))._component;
                try {
                    // Every component's shutdown runs, even if an earlier one threw.
                    dbc.shutdown();
                } catch (Exception e) {
                    CAT.error("error during shutdown: ", e) ;
                }
            }

            // clean up components
            for( int ii = 0; ii < _components.size(); ii++ ) {
                try {
                    ((ComponentInstance) _components.elementAt(ii))._component.deInitialize();
                } catch (Exception e) {
                    CAT.error("error during deinitialization: ", e) ;
                }
            }
    }

    //! Sends the data to all consumers listening to the given type.
    /*!
      If aType is longer than 15 Chars it will be stripped to fit.
      \param someData the data to send on the bus.
      \param aType the event type of the event
      \param aDataProducer the data producer.
    */
    public void sendData(Object someData, String aType, DataBusProducer aDataProducer) {
        // syncronice
        synchronized (_sendSyncObj) {
            // wait for the reconfig to finish
            if (_doReConfig && getDescriptor(aDataProducer)._isGenericProducer) {
                // While a reconfiguration is flagged, generic producers wait here until
                // _sendSyncObj is notified.
                try {
                    _sendSyncObj.wait();
                } catch (InterruptedException e) { }
            }
            if (aType.length() > 15)
                aType = aType.substring(0,15) ;

            // If nobody listens to the type, the data is dropped silently.
            Vector consumers = (Vector) _allConsumers.get(aType);
            if (null == consumers)
                return ;
            // A single event object is shared by all consumers of the type.
            DataBusEvent dbe = new DataBusEvent() ;
            dbe._data = someData ;

            // deliver to all consumer
            for (int ii = 0; ii < consumers.size(); ii++) {
                ((Consumer)consumers.elementAt(ii)).dataAvailable(dbe) ;
            }
        }
    }

    //! Sends the data to all consumer listening to the given type and waits for a result.
    /*!
      If aType is longer than 15 Chars it will be stripped to fit.
      \param someData the data to send on tehe bus.
      \param aType the type of the data
      \param aDataProducer the data producer.
      \return the data returned from the consumers, or null if nobody listens to the type.
    */
    public Object sendResponseData(Object someData, String aType, DataBusProducer aDataProducer) {
        // _sendSyncObj is held while the event is queued, not while it waits, so the answering
        // consumer may send on this bus itself.
        DataBusEvent dbe = new DataBusEvent() ;
        synchronized (_sendSyncObj) {
            if (_doReConfig && getDescriptor(aDataProducer)._isGenericProducer) {
                try {
                    _sendSyncObj.wait();
                } catch (InterruptedException e) { }
            }
            if (aType.length() > 15)
                aType = aType.substring(0,15) ;

            Vector consumers = (Vector) _allConsumers.get(aType);
            if (null == consumers)
                return null ;

            dbe._data = someData ;
            // Set before delivery so that handleEvent releases this sender.
            dbe._waitForResponse = true ;
            
            // deliver to all consumer
            for (int ii = 0; ii < consumers.size(); ii++) {
                ((Consumer)consumers.elementAt(ii)).dataAvailable(dbe) ;
            }
        }
            
            // wait for answer
            synchronized ( dbe._flag ) {
                // The loop re-checks after every wake-up. The first consumer to finish clears the
                // flag, so the answer is whatever _answer holds at that moment.
                while ( dbe._waitForResponse ) {
                    try {
                        dbe._flag.wait() ;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // give back the answer
            return dbe._answer ;
    }

    /**
        Reconfigures this bus by it's given node config subset
    */
	protected void doReConfiguration(Node domelement) {
        // hold the generic producers back
        synchronized (_sendSyncObj) {
            _doReConfig = true;
        }
        try {
            NodeList compnodes = domelement.getChildNodes();
            for(int j = 0; j < compnodes.getLength();j++) {
                Node component = compnodes.item(j);
                if(component.getNodeType() == Node.ELEMENT_NODE && component.getNodeName().equals("component")) {
                    ComponentInstance ci = getInstanceForId(((Element) component).getAttribute("id"));
                    if (null != ci) {
                        ci._configuration = readComponentConfiguration(component.getNodeName(), component);
                        ci._component.reconfig(ci._configuration);
                    }
                }
            }
        } catch (Exception e) {
            CAT.error("error during reconfiguration of bus " + _databusName + ":", e) ;
        } finally {
            // let them go on
            synchronized (_sendSyncObj) {
                _doReConfig = false;
                _sendSyncObj.notifyAll();
            }
        }
	}

    //! Return the ComponentInstance of the component with the given id, or null.
    protected ComponentInstance getInstanceForId(String anId) {
        for(int i = 0; i < _components.size(); i++) {
            ComponentInstance ci = (ComponentInstance) _components.elementAt(i);
            if (ci._id.equals(anId))
                return ci;
        }
        return null;
    }


    /**
       Look up the descriptor to the class, falling back to a lookup by component name.
       \param aClass the class to get the descriptor for.
       \param aName the name of the component to work on.
       \return the descriptor if found, null otherwise.
                    
    */
    protected ComponentDescriptor getDescriptorForClass(String aClass, String aName) {
        CAT.debug("get descriptor for class " + aClass);
        // Class lookup comes first; the name lookup may load and register name.xml.
        Object tmp = _descriptorsByClass.get(aClass) ;
        if( null == tmp ) {
            if ( null != aName ) {
                ComponentDescriptor cd = lookupComponent(aName);
                if ( null != cd ) {
                    return cd ;
                }
            }
            CAT.warn("no descriptor found for class " + aClass);
            return null ;
        }
        else {
            return (ComponentDescriptor) tmp ;
        }
    }

   /**
       Look up the descriptor to the name.
       \param aNamethe name of the component to get the descriptor for.
       \return the descriptor if found, null otherwise.
   */
    protected ComponentDescriptor getDescriptorForName(String aName) {
        CAT.debug("get descriptor for name " + aName);
        return (ComponentDescriptor) _descriptorsByName.get(aName) ;
    }

    //! Add new componentdescriptor to the map of known components.
    /*!
      \param aDescriptor the node of the new descriptor to register.
      \return the created descriptor
    */
    protected static ComponentDescriptor registerComponent(Node aDescriptor) {
        ComponentDescriptor cd = new ComponentDescriptor( aDescriptor) ;
        CAT.info( "registering component <" + cd._componentName + ">, class <" + cd._componentClass + ">" );

        // A later registration with the same class or name replaces the earlier one.
        _descriptorsByClass.put(cd._componentClass, cd) ;
        _descriptorsByName.put(cd._componentName, cd) ;
        return cd ;
    }

    //! Retrieve the descriptor for a component.
    /*!
      \param someComponent the component to get the config from.\
      \return the descriptor for the component passed.
    */
	protected ComponentDescriptor getDescriptor(DataBusProducer someComponent) {
		return (ComponentDescriptor) _allProducers.get(someComponent) ;
	}

    //! Retrieve the componentclass from the descriptor for the given name.
    /*!
      \param aComponentDescriptorName the name of the component to retrieve 
      \return the class name, or null if not available.
    */
    protected String getClassForComponent(String aComponentDescriptorName) {
        CAT.debug("get class for descriptor " + aComponentDescriptorName);
        ComponentDescriptor cd = lookupComponent(aComponentDescriptorName) ;
        return ((null != cd) ? cd._componentClass : null);
    }

    //! Returns the descriptor for the given component.
    /*!
      \param aComponentDescriptorName the name of the component to retrieve 
      \return the descriptor, or null if not available.
    */
    protected ComponentDescriptor lookupComponent(String aComponentDescriptorName)   {
        // Cached descriptors are returned first. Otherwise name.xml is loaded from the class
        // loader and registered. Parse errors are printed and give null.
        ComponentDescriptor cd = (ComponentDescriptor)
            _descriptorsByName.get(aComponentDescriptorName) ;
        if(null != cd) {
            return cd ;
        }
        //
        // if not availble, try to load and parse the corresponding xml file
        //
        CAT.debug("looking for component descriptor file " + aComponentDescriptorName + ".xml");
        InputStream is =
            this.getClass().getClassLoader().getResourceAsStream(aComponentDescriptorName + ".xml") ;
        if(null != is) {
            try (is) {
                XmlDocument newdoc = XmlDocument.createXmlDocument(new InputSource(is), false);
                cd = registerComponent(newdoc.getDocumentElement()) ;
                return cd ;
            } catch ( Exception e ) {
                e.printStackTrace() ;
            }
        }
        return null ;
    }                                                       

    //! Return the allocated ComponentInstance for a given instance.
    /*!
      \param aComponent the component to retrieve the instance for.
      \return the instance to the component passed in.
    */
    protected ComponentInstance getInstanceForComponent(DataBusComponent aComponent) {
        return (ComponentInstance) _allComponents.get(aComponent);
    }

    //! Readsthe configuration for a component and returns the block.
    /*!
      \param aComponentType the type of the component to load the config for.
      \param aNode the node for the config section.
      \ throws ConfigFileException in case of some serious parsing errors.
    */
    protected Block readComponentConfiguration(String aComponentType, Node aNode) 
        throws ConfigFileException
    {
        return ConfigurationImpl.createConfigurationFromNode(aNode).getRootBlock() ;
    }
    
    //! reconfigure from the given file.
    /*!
      \param aFileName the String containing the file to reconfig from.
    */
    protected static void doReConfiguration(String aFileName) {
        // Names of the busses found in the file, used afterwards to find busses that are missing
        // from it.
        Vector busses = new Vector(5, 5);
        
        // parse the file
        try {
       		XmlDocument confDoc = XmlDocument.createXmlDocument(Resolver.createInputSource(new File(aFileName)),false);
			Element servicesconfig = confDoc.getDocumentElement() ;

            // get the newly defined busses
            NodeList newdatabusses = servicesconfig.getElementsByTagName("databus") ;
            // add them to the known busses -> start them up !

            for(int i = 0; i < newdatabusses.getLength(); i++) {
                Node n = newdatabusses.item(i);
                NamedNodeMap attributes = n.getAttributes();
                Node a_name = attributes.getNamedItem("name") ;
		    	String busnameForReconfig = a_name.getNodeValue();
                // find the databus to reconfig or do we need to create a new one ?
                DataBus db = null;
                for(int j = 0; j < _busses.size(); j++) {
					DataBus test = (DataBus) _busses.elementAt(j);
					if(busnameForReconfig.equals(test._databusName)) {
						db = test;
						break;
					}
                }
                // if we have one do a reconfig
                if (null != db) {
                    // An existing bus with the same name is reconfigured in place; unknown names
                    // get a new bus that is started at once.
                    db.doReConfiguration(n);
                } else {
                    // otherwise we create a new bus and start it up
                    db = new DataBus(n);
                    _busses.addElement(db);
                    db.start();
                }
				// remember the name of the bus that is in the config file
				busses.addElement(busnameForReconfig);
            }

            // look for busses that are there but won't be reconfigured
            for(int i = 0; i < _busses.size(); i++) {
                // Busses absent from the new file are shut down and removed.
                String myname = ((DataBus) _busses.elementAt(i))._databusName;
				boolean isStillInFile = false;
				for(int j = 0; j < busses.size(); j ++) {
					if(((String) busses.elementAt(j)).equals(myname)) {
						isStillInFile = true;
						break;
					}
				}
				// if not so kill him because its obviously removed from the
				// services in the file
				if(isStillInFile == false) {
					DataBus db = (DataBus) _busses.elementAt(i);
					db.forceShutDown();
					_busses.removeElement(db);
					i--;
				}
            }
        }
        catch(Exception e) {
            CAT.error("error during reconfiguration :", e) ;
        }
    }
		
    //
    // static main
    //
    public static void main(String params[]) {
		try {
            // first parse the command line params
            String configfile = "config.xml";
            // The first argument, if given, replaces the default config.xml.
            configfile = readCommandLineArguments(params, configfile) ;

            // read the config file
       		Element domelement = XmlDocument.createXmlDocument(Resolver.createInputSource(new File(configfile)),false).getDocumentElement();
            // startup logging
            NodeList log4jconfig = domelement.getElementsByTagName("log4j:configuration");
            // Logging is configured from the first log4j:configuration element, before any bus is
            // built.
            DOMConfigurator.configure((Element) (log4jconfig.item(0))) ;

            // then register the busses
            registerBusses(domelement);
            // startup the configfile change watcher thread
            (new ConfigChangeThread(configfile, 10000 /* ten secs */)).start() ;

        } catch (Throwable t) {
            CAT.error("error during init:", t) ;
            // Any failure during startup ends the VM with status 1.
            System.exit(1) ;
        }
    }

    /**
       Registers all busses and starts them up.
    */
    private static void registerBusses(Element domelement)
        throws Exception
        {
        // first detect all
        NodeList databusses = domelement.getElementsByTagName("databus");
        Node n = null;
        for(int i = 0; i < databusses.getLength(); i++)
            {
                n = databusses.item(i);
                // All busses are constructed before any of them is started.
                DataBus db = new DataBus(n);
                _busses.addElement(db);
            }
        // and boot them just all
        for(int i = 0; i < _busses.size(); i ++) {
            ((DataBus) _busses.elementAt(i)).start();
        }
	}

    /**
       Reads all command line arguments and fills them into a global property store.
       \param args arguments to parse.
       \param configfile the default file to start
       \return the config file to use
    */
    private static String readCommandLineArguments(String[] args, String configfile) {
        if (null == args || 0 == args.length)
            return configfile ;
        // we always take the first param as configfile
        configfile = args[0] ;
        if(1 < args.length) {           
            for(int i = 1; i < args.length; i++) {
                try {
                    String param = args[i];
                    // Each parameter is key=value, and only the first two tokens are used, so
                    // "a=b=c" stores a=b. A parameter without '=' ends the VM.
                    StringTokenizer st = new StringTokenizer(param, "=");
                    String one = (String) st.nextElement();
                    String two = (String) st.nextElement();
                    CAT.info("Property: " + one + "=" + two) ;
                    _props.put(one, two);
                } catch (Exception e) {
                    System.err.println("error while parsing command line properties: no '=' found in parameter, use \"");
                    System.exit(1);
                }
            }
        }
        // give it back
        return configfile ;
    }

    /**
       Extracts the data from a given node by looking at it's childs.
       Childs have to be of type text.
       \param aNode the node to extract data from.
       \return null if no text data was found, otherwise the textdata.
    */
    public static String getTextData(Node aNode) {
        // Text and CDATA children are trimmed and concatenated, and other children are ignored.
        // For example, " a <!--c--> b " gives "ab". An empty result returns null.
        NodeList nodelist = aNode.getChildNodes() ;
        String retval = "" ;
        for(int i = 0; i < nodelist.getLength(); i++)
            {
                Node tmp = nodelist.item(i);
                if (tmp.getNodeType() == Node.TEXT_NODE || Node.CDATA_SECTION_NODE == tmp.getNodeType())
                    {
                        Text t = (Text) tmp;
                        retval += t.getData().trim() ;
                    }
                
            }
        return (retval.length() == 0) ? null : retval ;
    }    
        
}
