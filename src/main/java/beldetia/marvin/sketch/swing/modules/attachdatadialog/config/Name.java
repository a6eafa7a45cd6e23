package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One data field. Its values and units lists each start with one empty entry, which matches the
 * default of an editable value field.
 */
public class Name {
	
	private String textRepresentation;
	private String defaultTag;
	private boolean isMultiSelect, isValueEditable;
	private List<String> values;
	private List<String> units;
	
	public Name() {
		this("");
	}
	
	public Name(String textRep) {
		
		this.textRepresentation = textRep;
		this.defaultTag = "";
		this.values = new ArrayList<String>();
		// The leading empty value is what marks the value field as editable; setValueFieldEditable
		// adds or removes it.
		this.values.add("");
		this.units = new ArrayList<String>();
		// Units always keep this empty entry at the front, because no method removes it.
		this.units.add("");
		this.isMultiSelect = false;
		this.isValueEditable = true;
	}
	
	//Simple textContent getter and setter
	public String getTextRepresentation() {
		return this.textRepresentation;
	}	
	public void setTextRepresentation(String textRep) {
		this.textRepresentation = textRep;
	}

	//Simple defaultTag getter and setter
	public String getDefaultTag() {
		return this.defaultTag;
	}	
	public void setDefaultTag(String tag) {
		this.defaultTag = tag;
	}

	/**
	 * Returns true if the given field shall have multiple valuses assigned to
	 * @return boolean if the field shall have multiple values
	 */	
	public boolean isMultipleSelect() {
		return this.isMultiSelect;
	}
	/**
	 * Sets if this Name allows multiple values to be set for
	 * @param b whether multiple values are allowed
	 */		
	public void setMultipleSelect(boolean b) {
		this.isMultiSelect = b;
	}
	
	/**
	 * Sets the property isValueEditable for this Name and adds or removes the empty value
	 * on the top of the list accordingly.
	 * @param isEditable whether the value field shall be editable
	 */	
	public void setValueFieldEditable(boolean isEditable) {
		this.isValueEditable = isEditable;
		if (isEditable) {
			// Adds the empty entry only if it is not already first, so calling this twice with
			// true keeps exactly one.
			if (this.values.isEmpty() || this.values.get(0) == null || !this.values.get(0).equals(""))
				this.values.add(0, "");
		} else {
			// Calling this with false twice removes only one empty entry, because after the first
			// call the front entry is no longer empty, or there is no front entry.
			if (!this.values.isEmpty() && this.values.get(0) != null && this.values.get(0).equals(""))
					this.values.remove(0);
		}
	}	
	/**
	 * Returns true if the value field shall be editable for this Name. Editable means
	 * it has an empty string on the top of the list. 
	 * @return boolean if the field shall be editable.
	 */	
	public boolean isValueFieldEditable() {
		return this.isValueEditable;
	}	
	
	/**
	 * Returns the list of possible values.
	 * @return Unmodifiable values list.
	 */	
	public List<String> getValues() {
		// A read-only view; later addValue calls still show through it.
		return Collections.unmodifiableList(this.values);
	}
	
	/**
	 * Adds a new value to the list
	 * @param value the value to add
	 */	
	public void addValue(String value) {
		this.values.add(value);
	}
	
	
	/**
	 * returns the list of all possible units
	 * @return units (unmodifiable) list
	 */
	public List<String> getUnits() {
		return Collections.unmodifiableList(this.units);
	}
	
	/**
	 * adds a new unit to the units list
	 * @param unit: String representation of the newly added unit
	 */
	public void addUnit(String unit) {
		this.units.add(unit);
	}
	
}
