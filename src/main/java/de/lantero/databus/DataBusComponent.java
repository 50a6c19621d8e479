package de.lantero.databus;

import de.lantero.config.Block;

//! Interface for components on the DataBus.
/*!
  This is the interface any component must implement.
*/
/**
 * Genric interface for all databus components
 */
public interface DataBusComponent {
    /**
     * During this step the component is initilaized.
     */
    void init(DataBus aDataBus, Block someData) throws Exception ;

    /**
     * During this step the component can make some additional and 
     * postponed initializations.
     */
    void preStartup() throws Exception ;

    /**
     * At this point the component must spawn new threads to start 
     * acting on the bus
     */
    void start() throws Exception ;



    /**
     * !!! ATTENTION !!!
     * during the next step components may NOT transmit anything on the bus
     */
    void postStartup() throws Exception ;



    /**
     * This step tells the components to prepare to shutdown.
     */
    void shutdown() throws Exception ;

    /**
     * This step tells the components to clean up
     */
    void deInitialize() throws Exception ;

    /**
     * During this step the data of component can be reconfigured from the
     * given data.
     */
    void reconfig(Block someData) throws Exception ;
}
