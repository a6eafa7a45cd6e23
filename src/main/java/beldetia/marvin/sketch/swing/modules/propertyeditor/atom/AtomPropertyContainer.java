/*
 * Adapts a MolAtom to the PropertyContainer interface so that its properties can be listed in a
 * property editor table. Each method forwards to the same-named method of the wrapped atom, and
 * getDelegate returns that atom.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.atom;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.struc.MolAtom;

import java.util.Map;
import java.util.Set;

/**
 * <code>PropertyContainer</code> for atoms.
 */
public class AtomPropertyContainer implements PropertyContainer {

    /**
     * Set once in the constructor. Every read and write goes straight to this atom, so a
     * putProperty or removeProperty through the container changes the atom's own properties.
     */
    private MolAtom atom;

    public AtomPropertyContainer(MolAtom atom) {
        this.atom = atom;
    }

    @Override
    public MolAtom getDelegate() {
        return atom;
    }

	@Override
	public Set<Map.Entry<String, Object>> propertySet() {
		return atom.propertySet();
	}

	@Override
	public Set<String> propertyKeySet() {
		return atom.propertyKeySet();
	}

	@Override
	public Object removeProperty(String key) {
		return atom.removeProperty(key);
	}

	@Override
	public boolean containsPropertyKey(String key) {
		return atom.containsPropertyKey(key);
	}

	@Override
	public int propertyCount() {
		return atom.propertyCount();
	}

	@Override
	public Object getProperty(String key) {
		return atom.getProperty(key);
	}

	@Override
	public void putProperty(String key, Object value) {
		atom.putProperty(key, value);
	}

	@Override
	public void clearProperties() {
		atom.clearProperties();	
	}

}
