package de.lantero.databus;

import de.lantero.config.Block;

/**
 * Stores all relevant information about an instance of a
 * databus component.
 */
class ComponentInstance implements java.lang.Comparable
 {
	public DataBusComponent _component=null;
	/**
	 * Instances with no position set sort after every positioned one.
	 */
	public int _position=Integer.MAX_VALUE;

	public ComponentDescriptor _descriptor=null;
	public Block _configuration=null;

	public String _id=null;

	/**
	 * Orders by _position only, so equal positions compare as 0 even for different components.
	 */
	public int compareTo(Object o)
	 {
		ComponentInstance x=(ComponentInstance)o;
		if (_position<x._position)
			return -1;
		else if (_position>x._position)
			return 1;
		else
			return 0;
	 }
 }
