package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One selectable data context. It keeps a list of Names whose first entry is the empty Name when
 * the name field is editable.
 */
public class Context {
	
	private String contextName;
	private String displayName;
	private boolean isNameEditable;
	private List<Name> nameList;
	
	/**
	 * Empty constructor
	 */
	public Context() {
		this("");
	}
	
	/**
	 * Constuctor with name value only, implicit constructing for list
	 * @param name: the value to set
	 */
	public Context(String name) {
		this(name, null);
	}
	
	/**
	 * Constuctor with name value and name list
	 * @param name: the value to set
	 * @param list: the values to set
	 */
	public Context(String name, List<Name> list) {
		// The display name defaults to the internal name.
		this(name, name, list);
	}
	
	/**
	 * Constructor with name, displayname, and namelist
	 * @param name: the name
	 * @param dispname: the displayname
	 * @param list: the namelist
	 */
	public Context(String name, String dispname, List<Name> list) {
		this.contextName = name;
		this.isNameEditable = true;
		this.displayName = dispname;
		if (list != null) {
			this.nameList = list;
		} else {
			this.nameList = new ArrayList<Name>();
			// Without a supplied list, the context starts with one empty Name, which matches the
			// default of being editable.
			this.nameList.add(new Name());
		}
	}
	
	//Simple ctxtName getter and setter
	public String getName() {
		return this.contextName;
	}
	public void setName(String name) {
		this.contextName = name;
	}	
	
	//Simple display name getter and setter
	public String getDisplayName() {
		return this.displayName;
	}
	public void setDisplayName(String dispname) {
		this.displayName = dispname;
	}	
	
	/**
	 * Sets the property isNameEditable for this context and adds or removes the empty Name
	 * on the top of the list accordingly.
	 * @param isEditable whether the Name field shall be editable
	 */	
	public void setNameFieldEditable(boolean isEditable) {
		this.isNameEditable = isEditable;
		if (isEditable) {
			// Adds the empty Name only if it is not already first, so calling this twice with true
			// does not add a second one.
			if (this.nameList.isEmpty() || this.nameList.get(0) == null || !this.nameList.get(0).getTextRepresentation().equals(""))
				this.nameList.add(0, new Name(""));
		} else {
			// Removes only a leading empty Name. Calling this with false on a context whose list
			// is empty throws from get(0).
			if (this.nameList.get(0) != null && this.nameList.get(0).getTextRepresentation().equals(""))
					this.nameList.remove(0);
		}
	}	
	/**
	 * Returns true if the Name field shall be editable for this context. Editable means
	 * it has an empty string on the top of the list. 
	 * @return boolean if the field shall be editable.
	 */	
	public boolean isNameFieldEditable() {
		return this.isNameEditable;
	}
	
	/**
	 * Adds the given Name to this Context's list.
	 * @param n the Name to add
	 */	
	public void addDataName(Name n) {
		this.nameList.add(n);
	}
	/**
	 * Returns with true if the namelist contains a Name with the given text representation.
	 * @return boolean.
	 */	
	public boolean containsName(String textRepresentation) {
		return this.getDataName(textRepresentation) != null;
	}
	/**
	 * Returns with the Name object with the given text representation from the namelist
	 * @return Name.
	 */	
	public Name getDataName(String textRepresentation) {
		for (Name n : this.nameList) {
			// Throws if a Name in the list has a null text representation, for example when a
			// dataname tag has no textRepresentation attribute.
			if (n.getTextRepresentation().equals(textRepresentation))
				return n;
		}
		return null;
	}
	
	/**
	 * Returns the text representations of the Names contained by this context
	 * @return a list of text representations.
	 */		
	public List<String> getDataNames() {
		List<String> ret = new ArrayList<String>();
		for (Name n : this.nameList)
			ret.add(n.getTextRepresentation());
		return ret;
	}
	
}
