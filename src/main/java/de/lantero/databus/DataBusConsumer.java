package de.lantero.databus;

//! Interface for components wanting to listen on the DataBus.
/*!
  This is the interface any consumer must implement. It basically is a callback used
  by the DataBus to hand events out to the consumers.
*/
/**
 * Genric ineface for all consumers on the DataBus.
 */
public interface DataBusConsumer {
    /**
     * Inform the consumer about new data being available and give it the data itself. Consumers should always
     * anwer the call as soon as possible. They MUST NOT change the data during processing because there could
     * be more than one listener for the same event !
     * If the data is state-information or responses the consumer should overwrite 
     * the instances local information and return immediately.
     * This method implements a broadcast.
     */
    void dataAvailable(DataBusEvent someData) throws Exception ;
}
