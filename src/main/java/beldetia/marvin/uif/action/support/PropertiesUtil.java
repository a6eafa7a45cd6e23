/*
 * Static helpers that move action properties between Swing Action key/value maps and
 * ActionProperties objects, copy one ActionProperties onto another, and set name and mnemonic from
 * an encoded label. The Action path passes through a DefaultActionProperties built by
 * loadFromAction(Action). The same ten Action keys are read by loadFromAction and written by
 * storeToAction.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PropertiesUtil {

	/**
	 * Private so that the class, which holds only static helpers, is not instantiated.
	 */
	private PropertiesUtil() {
		super();
	}
	
	/**
	 * Goes through a temporary DefaultActionProperties, so only the ten keys handled by
	 * loadFromAction are carried, and target keys whose source value is missing are set to null.
	 */
	public static void copy(Action source, Action target) {
		storeToAction(loadFromAction(source), target);
	}
	
	
	/**
	 * Only non-null source values are written, so the target keeps its own value wherever the
	 * source has none; each getter is called twice.
	 */
	public static void copy(
			ActionProperties source, ActionProperties target) {
		if (source.getAccelerator() != null) {
			target.setAccelerator(source.getAccelerator());
		}
		if (source.getDisplayedMnemonicIndex() != null) {
			target.setDisplayedMnemonicIndex(
					source.getDisplayedMnemonicIndex());
		}
		if (source.getLargeIcon() != null) {
			target.setLargeIcon(source.getLargeIcon());
		}
		if (source.getLongDescription() != null) {
			target.setLongDescription(source.getLongDescription());
		}
		if (source.getMnemonicKey() != null) {
			target.setMnemonicKey(source.getMnemonicKey());
		}
		if (source.getName() != null) {
			target.setName(source.getName());
		}
		if (source.getNamePattern() != null) {
			target.setNamePattern(source.getNamePattern());
		}
		if (source.getShortDescription() != null) {
			target.setShortDescription(source.getShortDescription());
		}
		if (source.getSmallIcon() != null) {
			target.setSmallIcon(source.getSmallIcon());
		}
		if (source.getHelpID() != null) {
			target.setHelpID(source.getHelpID());
		}
	}
	
	
	/**
	 * Every property is set, null included, so earlier values in properties are overwritten by the
	 * action's values or by null; a value of the wrong type under a key throws ClassCastException.
	 */
	public static void loadFromAction(
			ActionProperties properties, Action action) {
		properties.setName((String) action.getValue(Action.NAME));
		properties.setShortDescription(
				(String) action.getValue(Action.SHORT_DESCRIPTION));
		properties.setLongDescription(
				(String) action.getValue(Action.LONG_DESCRIPTION));
		properties.setMnemonicKey(
				(Integer) action.getValue(Action.MNEMONIC_KEY));
		properties.setDisplayedMnemonicIndex((Integer) action.getValue(
				"SwingDisplayedMnemonicIndexKey"));
		properties.setAccelerator(
				(KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
		properties.setSmallIcon((Icon) action.getValue(Action.SMALL_ICON));
		properties.setLargeIcon(
				(Icon) action.getValue("SwingLargeIconKey"));
		properties.setNamePattern(
				(String) action.getValue("NamePattern"));
		properties.setHelpID(
				(String) action.getValue("HelpID"));
	}
	
	
	/**
	 * Writes every key, null values included.
	 */
	public static void storeToAction(
			ActionProperties properties, Action action) {
		action.putValue(Action.NAME, properties.getName());
		action.putValue(
				Action.SHORT_DESCRIPTION, properties.getShortDescription());
		action.putValue(
				Action.LONG_DESCRIPTION, properties.getLongDescription());
		action.putValue(Action.MNEMONIC_KEY, properties.getMnemonicKey());
		
		action.putValue("SwingDisplayedMnemonicIndexKey", 
				properties.getDisplayedMnemonicIndex());
		action.putValue(Action.ACCELERATOR_KEY, properties.getAccelerator());
		action.putValue(Action.SMALL_ICON, properties.getSmallIcon());
		action.putValue("SwingLargeIconKey", 
				properties.getLargeIcon());
		action.putValue("NamePattern", properties.getNamePattern());
		action.putValue("HelpID", properties.getHelpID());
	}
	
	
	/**
	 * Returns a new DefaultActionProperties filled from the action's ten keys.
	 */
	public static ActionProperties loadFromAction(Action action) {
		DefaultActionProperties result = new DefaultActionProperties();
		loadFromAction(result, action);
		return result;
	}
	
	
	/**
	 * A null name leaves result untouched. Otherwise the mnemonic is set even without a marker:
	 * "Plain" gives name "Plain", mnemonic 0 and index -1.
	 */
	public static void configure(ActionProperties result, String name) {
		if (name == null) {
			return;
		}
		LabelInfo info = LabelInfo.parse(name);
		result.setName(info.getName());
		result.setMnemonicKey(new Integer(info.getMnemonic()));
		result.setDisplayedMnemonicIndex(new Integer(info.getMnemonicIndex()));
	}
	
}
