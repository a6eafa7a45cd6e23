package beldetia.marvin.sketch.swing.modules.propertyeditor.bond;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.struc.MolBond;

import java.util.Map;
import java.util.Set;

/**
 * Adapts a MolBond to PropertyContainer by passing every call straight to the wrapped bond.
 */
public class BondPropertyContainer implements PropertyContainer{
	
	/**
	 * The bond given to the constructor is never replaced, and every method dereferences it, so it
	 * must not be null.
	 */
	private MolBond bond = null;
	
	public BondPropertyContainer(MolBond bond){
		this.bond = bond;
	}

	/**
	 * Convenience method returning the result of {@link MolBond#propertySet()}.
	 * @return a Set of {@link Map.Entry} objects containing
	 * property keys and values stored for this bond
	 */
	@Override
	public Set<Map.Entry<String, Object>> propertySet() {
		return bond.propertySet();
	}

	/**
	 * Convenience method returning the result of {@link MolBond#propertyKeySet()}.
	 * @return the set of keys
	 */
	@Override
	public Set<String> propertyKeySet() {
		return bond.propertyKeySet();
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#removeProperty(String)}.
	 * @param key      the key of the property
	 * @return the value of the removed property
	 */
	@Override
	public Object removeProperty(String key) {
		return bond.removeProperty(key);
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#containsPropertyKey(String)}.
	 * @param key      the key of the property
	 */
	@Override
	public boolean containsPropertyKey(String key) {
		return bond.containsPropertyKey(key);
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#propertyCount()}.
	 * @return the number of properties
	 */
	@Override
	public int propertyCount() {
		return bond.propertyCount();
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#getProperty(String)}.
	 * @param key      the key of the property
	 * @return the value of the property
	 */
	@Override
	public Object getProperty(String key) {
		return bond.getProperty(key);
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#putProperty(String, Object)}.
	 * @param key      the key of the property
	 * @param value    the value of the property
	 */
	@Override
	public void putProperty(String key, Object value) {
		bond.putProperty(key, value);		
	}

	/**
	 * Convenience method delegating the execution to {@link MolBond#clearProperties()}.
	 */
	@Override
	public void clearProperties() {
		bond.clearProperties();		
	}
	
	/**
	 * Returns the same bond object that was wrapped, so the dialog can read its parent and index.
	 */
	@Override
	public MolBond getDelegate(){
		return bond;
	}

}
