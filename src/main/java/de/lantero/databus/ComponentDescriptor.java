package de.lantero.databus;

import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes an DataBus component
 * This holds the meta information about a dynamic DataBus component.
 */
class ComponentDescriptor
 {
	/** private debug logger */
	static Category CAT=Category.getInstance(ComponentDescriptor.class.getName());

	/**
	 * Stays null when the config has no name element, and also when reading fails part way.
	 */
	public String _componentName=null;
	public String _componentClass=null;
	public String _componentDescription=null;
	public String [] _listenTo=null;
	public String [] _produces=null;
	public boolean _isGenericProducer=false;

	/**
	 * Create a component descriptor from a config element
	 */
	public ComponentDescriptor(Node element)
	 {
		// Any failure is only logged, so a caller can get a half-filled descriptor instead of an
		// exception.
		try
		 {
			Vector inputs=new Vector();
			Vector outputs=new Vector();
			/* read all information into the descriptor */
			NodeList nl=element.getChildNodes();
			for (int i=0;i<nl.getLength();i++)
			 {
				Node e=nl.item(i);
				if (e.getNodeType()==Node.ELEMENT_NODE)
				 {
					// A repeated name, class or description element overwrites the earlier one,
					// while repeated inputs and outputs all accumulate in document order.
					if (e.getNodeName().equals("name"))
						_componentName=DataBus.getTextData(e);
					else if (e.getNodeName().equals("class"))
						_componentClass=DataBus.getTextData(e);
					else if (e.getNodeName().equals("description"))
						_componentDescription=DataBus.getTextData(e);
					else if (e.getNodeName().equals("input"))
						inputs.addElement(DataBus.getTextData(e));
					else if (e.getNodeName().equals("output"))
						outputs.addElement(DataBus.getTextData(e));
					else if (e.getNodeName().equals("configuration"))
						; /* ignored here */
				 }
			 }

			// With no input elements _listenTo stays null rather than an empty array, so callers
			// must test for null.
			if (inputs.size()>0)
			 {
				_listenTo=new String[inputs.size()];
				for (int i=0;i<inputs.size();i++)
					_listenTo[i]=(String)inputs.elementAt(i);
			 }
			// With no output elements _produces stays null, unlike the built in descriptor, which
			// uses an empty array.
			if (outputs.size()>0)
			 {
				_produces=new String[outputs.size()];
				for (int i=0;i<outputs.size();i++)
					_produces[i]=(String)outputs.elementAt(i);
			 }
		 }
		catch (Exception ex)
		 {
			ex.printStackTrace();
			CAT.error(ex);
		 }
	 }

	/**
	 * Read descriptor from a built in component. The parameters are
	 * hard coded in this constructor.
	 */
	ComponentDescriptor()
	 {
		_componentName="N/A";
		_componentClass="N/A";
		_componentDescription="N/A";
		// Built in components only listen to the control channel and produce nothing.
		_listenTo=new String[]{DataBusControlEvent.NAME};
		_produces=new String[0];
	 }
 }
