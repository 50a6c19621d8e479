package de.lantero.databus;

//! Marker interface for components sending data on the DataBus.
/**
 * Genric ineface for all producers on the DataBus.
 */
public interface DataBusProducer {
}
