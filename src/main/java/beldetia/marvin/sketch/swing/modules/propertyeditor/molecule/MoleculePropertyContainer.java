/*
 * Adapts a Molecule's property container to the editor's PropertyContainer interface by forwarding
 * every call to molecule.properties(), which each method fetches afresh. Values go in and out as
 * the molecule's own MProp objects rather than unwrapped Java values, which is the form the MProp
 * cell editors expect.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MoleculePropertyContainer implements PropertyContainer {

	private Molecule molecule;

	public MoleculePropertyContainer(Molecule mol) {
		this.molecule = mol;
	}

	@Override
	public Set<Map.Entry<String, Object>> propertySet() {
		// Built from a new HashMap snapshot, so changes to the returned set don't reach the
		// molecule and later changes to the molecule don't show in it; entry order is the
		// HashMap's, not the container's.
		return copyProperties(this.molecule.properties()).entrySet();
	}

	@Override
	public Set<String> propertyKeySet() {
		return copyProperties(this.molecule.properties()).keySet();
	}

	@Override
	public Object removeProperty(String key) {
		MProp prop = this.molecule.properties().get(key);
		this.molecule.properties().remove(prop);
		return prop;
	}

	@Override
	public boolean containsPropertyKey(String key) {
		// Linear scan over the keys; an empty container gives false.
		for (String k : this.molecule.properties().getKeys())
			if (k.equals(key))
				return true;
		return false;
	}

	@Override
	public int propertyCount() {
		return this.molecule.properties().size();
	}

	@Override
	public Object getProperty(String key) {
		return this.molecule.properties().get(key);
	}

	@Override
	public void putProperty(String key, Object value) {
		this.molecule.properties().setObject(key, value);
	}

	@Override
	public void clearProperties() {
		this.molecule.properties().clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Molecule getDelegate() {
		return this.molecule;
	}

	private Map<String,Object> copyProperties(MPropertyContainer container) {
		Map<String, Object> retval = new HashMap<String, Object>();
		for (String key : container.getKeys()) {
			retval.put(key, container.get(key));
		}
		return retval;

	}

}
