/*
 * Holds an action's display properties in plain fields, and most setters report their changes
 * through Model's firePropertyChange. Icons can be given directly or as resource names. The icon
 * getters build an icon from a resource through LazyIcon on first access and cache it in a
 * transient field, so only the resource name is written by writeExternal. writeExternal and
 * readExternal stream the same eleven values in one fixed order. equals and hashCode cover those
 * same eleven values, which include the icon resource names but not the icon objects.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public final class DefaultActionProperties
	extends Model 
	implements ActionProperties, Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Set without a change event and skipped by the copy constructor and isEmpty, yet it is
	 * written by writeExternal and counted by equals and hashCode.
	 */
	private String contextID;

	private String name;
	private String shortDescription;
	private String longDescription;
	
	/**
	 * Name from which getSmallIcon builds smallIcon on demand; smallIcon is transient, so after
	 * readExternal the icon can only come back from this name.
	 */
	private String smallIconResource;
	private transient Icon smallIcon;
	
	private String largeIconResource;
	private transient Icon largeIcon;

	/**
	 * Description copied from {@link javax.swing.Action#MNEMONIC_KEY}.
	 * If the value of the mnemonicKey property is not null
	 * then it is assumed that it contains a character mnemonic which 
	 * was associated with this menu item. That is: 
	 * when <tt>getMnemonicKey()</tt> is called 
	 * it will return a <tt>KeyEvent.VK</tt> mnemonic. As with the 
	 * <tt>MENU_TEXT_KEY</tt> for a menu item, 
	 * if a <tt>VK_T</tt> exists then it will be used. 
	 */
	private Integer mnemonicKey;
	private Integer displayedMnemonicIndex;
	private KeyStroke accelerator;
	private String namePattern;
	
	private String helpID;
	
	
	/**
	 * Externalizable needs a public no-argument constructor; readExternal then fills the fields of
	 * the new instance.
	 */
	public DefaultActionProperties() {
		super();
	}
	
	
	/**
	 * Copies the icons as objects and not as resource names, so the resource fields stay null and
	 * the icons are not written by writeExternal or compared by equals. contextID is not copied,
	 * and no events fire because the fields are assigned directly.
	 */
	public DefaultActionProperties(ActionProperties properties) {
		name = properties.getName();
		shortDescription = properties.getShortDescription();
		longDescription = properties.getLongDescription();
		
		smallIcon = properties.getSmallIcon();
		largeIcon = properties.getLargeIcon();
		
		mnemonicKey = properties.getMnemonicKey();
		displayedMnemonicIndex = properties.getDisplayedMnemonicIndex();
		
		accelerator = properties.getAccelerator();
		
		namePattern = properties.getNamePattern();
		
		helpID = properties.getHelpID();
	}

	
	public KeyStroke getAccelerator() {
		return accelerator;
	}


	/**
	 * Assigns without firing a property change, unlike the other bound setters here.
	 */
	public void setAccelerator(KeyStroke accelerator) {
		this.accelerator = accelerator;
	}
	
	
	public Integer getDisplayedMnemonicIndex() {
		return displayedMnemonicIndex;
	}


	public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex) {
		// The old value is read before assignment so that the event carries both the before and
		// the after value.
		Integer oldValue = getDisplayedMnemonicIndex();
		this.displayedMnemonicIndex = displayedMnemonicIndex;
		firePropertyChange("displayedMnemonicIndex", oldValue, 
				getDisplayedMnemonicIndex());
	}


	/**
	 * The icon is created once from largeIconResource and then reused until setLargeIconResource
	 * clears it; with neither an icon nor a resource set, this returns null.
	 */
	public Icon getLargeIcon() {
		if (largeIcon == null && largeIconResource != null) {
			largeIcon = LazyIcon.createIcon(largeIconResource);
		}
		return largeIcon;
	}
	
	
	public void setLargeIconResource(String name) {
		largeIconResource = name;
		// Dropping the cached icon makes the next getLargeIcon build it from the new resource
		// name.
		largeIcon = null;
		// Both event values are null, so listeners must call getLargeIcon to learn the new icon.
		firePropertyChange("largeIcon", null, null);
	}


	public void setLargeIcon(Icon largeIcon) {
		// Calling the getter here may load the icon from the resource first, so the reported old
		// value is the icon a caller would have seen.
		Icon oldValue = getLargeIcon();
		this.largeIcon = largeIcon;
		// If a resource is set, passing null does not clear the icon: with resource "x",
		// setLargeIcon(null) leaves largeIcon null, and getLargeIcon then rebuilds it from "x",
		// which becomes the reported new value.
		firePropertyChange("largeIcon", oldValue, getLargeIcon());
	}


	public String getLongDescription() {
		return longDescription;
	}


	public void setLongDescription(String longDescription) {
		String oldValue = getLongDescription();
		this.longDescription = longDescription;
		firePropertyChange("longDescription", oldValue, getLongDescription());
	}


	public Integer getMnemonicKey() {
		return mnemonicKey;
	}


	public void setMnemonicKey(Integer mnemonicKey) {
		Integer oldValue = getMnemonicKey();
		this.mnemonicKey = mnemonicKey;
		firePropertyChange("mnemonicKey", oldValue, getMnemonicKey());
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		String oldValue = getName();
		this.name = name;
		firePropertyChange("name", oldValue, getName());
	}


	public String getShortDescription() {
		return shortDescription;
	}


	public void setShortDescription(String shortDescription) {
		String oldValue = getShortDescription();
		this.shortDescription = shortDescription;
		firePropertyChange("shortDescription", oldValue, 
				getShortDescription());
	}


	public Icon getSmallIcon() {
		if (smallIcon == null && smallIconResource != null) {
			smallIcon = LazyIcon.createIcon(smallIconResource);
		}
		return smallIcon;
	}
	
	
	public void setSmallIconResource(String name) {
		smallIconResource = name;
		smallIcon = null;
		firePropertyChange("smallIcon", null, null);
	}


	public void setSmallIcon(Icon smallIcon) {
		// Same lazy-load behaviour as setLargeIcon; a null icon is rebuilt from smallIconResource
		// if one is set.
		Icon oldValue = getSmallIcon();
		this.smallIcon = smallIcon;
		firePropertyChange("smallIcon", oldValue, getSmallIcon());
	}


	/**
	 * Returns the name pattern.
	 * @return the name pattern.
	 */
	public String getNamePattern() {
		return namePattern;
	}


	/**
	 * Sets the name pattern.
	 * @param name new value.
	 */
	public void setNamePattern(String name) {
		String oldValue = getNamePattern();
		this.namePattern = name;
		firePropertyChange("namePattern", oldValue, getNamePattern());
	}
	
	
	/**
	 * Returns the help ID.
	 * @return the help ID.
	 */
	public String getHelpID() {
		return helpID;
	}
	
	
	/**
	 * Sets a help ID.
	 * @param id help ID.
	 */
	public void setHelpID(String id) {
		String oldValue = getHelpID();
		helpID = id;
		firePropertyChange("helpID", oldValue, getHelpID());
	}
	
	
	/**
	 * Sets a context ID.
	 * @param contextID new context ID.
	 */
	public void setContextID(String contextID) {
		this.contextID = contextID;
	}


	/**
	 * Returns the context ID.
	 * @return the context ID.
	 */
	public String getContextID() {
		return contextID;
	}
	

	/**
	 * Icon objects are not written, only their resource names; readExternal must read the values
	 * back in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		SerialUtils.writeString(out, name);
		SerialUtils.writeString(out, contextID);
		SerialUtils.writeString(out, shortDescription);
		SerialUtils.writeString(out, longDescription);
		SerialUtils.writeString(out, smallIconResource);
		SerialUtils.writeString(out, largeIconResource);
		SerialUtils.writeInteger(out, mnemonicKey);
		SerialUtils.writeInteger(out, displayedMnemonicIndex);
		SerialUtils.writeKeyStroke(out, accelerator);
		SerialUtils.writeString(out, namePattern);
		SerialUtils.writeString(out, helpID);
	}


	/**
	 * The transient icon fields are left untouched here and are rebuilt lazily from the resource
	 * names on the first getSmallIcon or getLargeIcon call.
	 */
	public void readExternal(ObjectInput in) throws IOException, 
		ClassNotFoundException {
		name = SerialUtils.readString(in);
		contextID = SerialUtils.readString(in);
		shortDescription = SerialUtils.readString(in);
		longDescription = SerialUtils.readString(in);
		smallIconResource = SerialUtils.readString(in);
		largeIconResource = SerialUtils.readString(in);
		
		mnemonicKey = SerialUtils.readInteger(in);
		displayedMnemonicIndex = SerialUtils.readInteger(in);
		
		accelerator = SerialUtils.readKeyStroke(in);
		
		namePattern = SerialUtils.readString(in);
		helpID = SerialUtils.readString(in);
	}
	
	
	/**
	 * Hashes the same eleven values that equals compares, so equal instances produce equal hash
	 * codes.
	 */
	public int hashCode() {
		return Utils.hash(name, contextID, shortDescription,
				longDescription, smallIconResource, largeIconResource, 
				mnemonicKey, displayedMnemonicIndex, accelerator, 
				namePattern, helpID);
	}
	
	
	/**
	 * Icons set directly without a resource name are not compared, so two instances that differ
	 * only in such icons are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof DefaultActionProperties)) {
			return false;
		}
		DefaultActionProperties other = (DefaultActionProperties) o;
		return Utils.equals(name, other.name) && 
				Utils.equals(contextID, other.contextID) && 
				Utils.equals(shortDescription, 
						other.shortDescription) && 
				Utils.equals(longDescription, other.longDescription) 
				&& Utils.equals(smallIconResource, 
						other.smallIconResource) && 
				Utils.equals(largeIconResource, other.largeIconResource) 
				&& Utils.equals(mnemonicKey, other.mnemonicKey) && 
				Utils.equals(displayedMnemonicIndex, 
						other.displayedMnemonicIndex) && 
				Utils.equals(accelerator, other.accelerator) && 
				Utils.equals(namePattern, other.namePattern) && 
				Utils.equals(helpID, other.helpID);
	}


	/**
	 * Checks the icon fields and not the resource names, so an instance whose only value is an
	 * unloaded icon resource counts as empty until getSmallIcon or getLargeIcon loads it;
	 * contextID is not checked.
	 */
	public boolean isEmpty() {
		return name == null && shortDescription == null && 
			longDescription == null && smallIcon == null 
			&& largeIcon == null && mnemonicKey == null && 
			displayedMnemonicIndex == null && accelerator == null 
			&& namePattern == null && helpID == null;
	}

}
