package de.lantero.databus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Component configuration. This Class is a simple wrapper to access
 * the DataBus configuration file
 */
public class ConfigElement
 {
	/** component data */
	protected String _data=null;
	/** component childs */
	protected Hashtable _childs=new Hashtable();
	/** name of component */
	protected String _name=null;

	/** constructor to create component with name and data  */
	ConfigElement(String name,String data)
	 {
		_name=name;
		_data=data;
	 }

	/** @return name of component */
	public String getName()
	 {
		return _name;
	 }

	/** @return data of component */
	public String getData()
	 {
		return _data;
	 }

	/** @return child with name parameter */
	public ConfigElement getChild(String name)
	 {
		return (ConfigElement)_childs.get(name);
	 }

	/** @return all register child components */
	public ConfigElement[] getChilds()
	 {
		// Order follows Hashtable enumeration, not insertion order.
		ConfigElement e[]=new ConfigElement[_childs.size()];
		int j=0;
		for (Enumeration i=_childs.keys();i.hasMoreElements();)
		 {
			String key=(String)i.nextElement();
			e[j++]=(ConfigElement)_childs.get(key);
		 }
		return e;
	 }

	/**
	 * Get value of named component child of this component.
	 * @param name name of component child
	 * @return value of named component child
	 */
	public String getValue(String name) throws java.util.NoSuchElementException
	 {
		// A dotted name walks the tree one level per segment, e.g. "a.b.c" reads child a, then b,
		// then the data of c.
		int x=name.indexOf('.');
		if (-1==x)
		 {
			ConfigElement e=getChild(name);
			if (null==e)
				throw new NoSuchElementException(name);
			return e.getData();
		 }
		else
		 {
			String name1=name.substring(0,x);
			ConfigElement e=getChild(name1);
			if (null==e)
				throw new NoSuchElementException(name1);
			return e.getValue(name.substring(x+1));
		 }
	 }

	/**
	 * Checks for existence of a value. For a dotted name only the
	 * child named by the part before the first dot is tested.
	 */
	public boolean existValue(String name)
	 {
		// Unlike getValue, only the first segment is checked, so "a.x" is true whenever child a
		// exists, even if a has no child x.
		int x=name.indexOf('.');
		if (-1==x)
			return null!=getChild(name);
		else
			return null!=getChild(name.substring(0,x));
	 }

	/**
	 * Get data as integer
	 */
	public int getDataAsInt(String name) throws NoSuchElementException
	 {
		String val=getValue(name);
		try
		 {
			return Integer.parseInt(val);
		 }
		catch (NumberFormatException ex)
		 {
			// Parse failures are turned into NoSuchElementException, so callers handle a missing
			// value and a malformed one alike.
			throw new NoSuchElementException(ex.getMessage());
		 }
	 }

	public long getDataAsLong(String name) throws NoSuchElementException
	 {
		String val=getValue(name);
		try
		 {
			return Long.parseLong(val);
		 }
		catch (NumberFormatException ex)
		 {
			throw new NoSuchElementException(ex.getMessage());
		 }
	 }

	public boolean getDataAsBoolean(String name) throws NoSuchElementException
	 {
		// Case is ignored, e.g. "Yes" and "TRUE" both give true, while anything outside the six
		// words throws.
		String val=getValue(name).toLowerCase();
		if (val.equals("yes") || val.equals("true") || val.equals("1"))
			return true;
		else if (val.equals("no") || val.equals("false") || val.equals("0"))
			return false;
		else
			throw new NoSuchElementException("invalid value for <"+name+">="+val);
	 }

	public double getDataAsDouble(String name) throws NoSuchElementException
	 {
		String val=getValue(name);
		try
		 {
			return Double.parseDouble(val);
		 }
		catch (NumberFormatException ex)
		 {
			throw new NoSuchElementException(ex.getMessage());
		 }
	 }

	/**
	 * Add a child to the component
	 */
	void addChild(String name, ConfigElement e)
	 {
		_childs.put(name,e);
	 }

	void clearAllElements()
	 {
		_childs.clear();
	 }
 }
