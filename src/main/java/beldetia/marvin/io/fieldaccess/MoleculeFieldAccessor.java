package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.util.HashSet;
import java.util.Set;

/**
 * This class encloses methods to get and set molecule fields. The special
 * entries '[*', '*]' and '[*]' are reserved for the text field handler,
 * therefore they are not editable.
 */
public class MoleculeFieldAccessor extends MFieldAccessor {
    /**
     * Returns the specified mol.
     * 
     * @param irec
     *            record number (not used)
     * @param mol
     *            molecule
     * @return the specified mol
     */
    @Override
    public Molecule getMainMolecule(int irec, Molecule mol) {
        // The record number is ignored; the given molecule is its own main molecule, even when it
        // is null.
        return mol;
    }

    /**
     * Returns the keys of the molecule's properties. The keys of the molecule
     * related to the mol are assigned to the array keys.
     * 
     * @param irec
     *            record number (not used)
     * @param mol
     *            molecule
     * @return an array of molecule's keys.
     */
    @Override
    public String[] getKeys(int irec, Molecule mol) {
        if (mol == null) {
            return new String[0];
        }
        // Keys come in the container's index order, which textFieldValue relies on to find the
        // neighbours of '[*' and '*]'.
        MPropertyContainer props = mol.properties();
        int n = props.size();
        String[] keys = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = props.getKey(i);
        }
        return keys;
    }

    /**
     * Returns the values of the fields specified by keys. The values of the
     * mol's properties related to the keys array are assigned to the array of
     * values.
     * 
     * @param irec
     *            record number (not used)
     * @param mol
     *            molecule
     * @param keys
     *            keys
     * @param values
     *            values
     */
    @Override
    public void getFields(int irec, Molecule mol, String[] keys,
            MProp[] values) {
        // Keys already written into one text field are not repeated in a later text field of the
        // same call.
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null) {
                values[i] = null;
                continue;
            }
            boolean left = isLeft(key);
            boolean right = isRight(key);
            // With no molecule, every non-null key reads as an empty string rather than null.
            if (mol == null) {
                values[i] = new MStringProp("");
            } else if (!left && !right) {
                MProp p = mol.properties().get(key);
                // A missing property reads as an empty string, so no non-null key gets a null
                // value.
                values[i] = (p != null) ? p : new MStringProp("");
            } else {
                String val = textFieldValue(mol, keys, i, left, right, used);
                values[i] = new MStringProp(val);
            }
        }
    }

    /**
     * Sets the keys and values of the fields specified by keys. The values of
     * the mol's properties related to the keys in the array keys are set to the
     * value array.
     * 
     * @param irec
     *            record number (not used)
     * @param mol
     *            molecule
     * @param keys
     *            keys
     * @param values
     *            values
     */
    @Override
    public void setFields(int irec, Molecule mol, String[] keys,
            MProp[] values) {
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // Reserved text-field keys and null keys are skipped, as is everything when mol is
            // null.
            if (mol != null && isEditable(irec, mol, key)) {
                mol.properties().set(key, values[i]);
            }
        }
    }

    /**
     * Returns whether the field specified by a particular key is editable. The
     * value of the molecule's property related to the specified key is editable
     * if the key is not null and is not one of '[*', '*]' and '[*]'.
     * 
     * @param irec
     *            record number (not used)
     * @param mol
     *            molecule
     * @param key
     *            key
     * @return true if the field specified by the key is editable, false
     *         otherwise
     */
    @Override
    public boolean isEditable(int irec, Molecule mol, String key) {
        return key != null && !isLeft(key) && !isRight(key);
    }

    /**
     * Returns whether the key is a special one or not. The '*', '[*', '*]'
     * and '[*]' keys are special keys.
     * 
     * @param key
     *            key
     * @return true if the key is a special one, false otherwise
     */
    public static boolean isSpecialKey(String key) {
        // Calls equals on key, so key must not be null.
        return isLeft(key) || isRight(key) || key.equals("*");
    }

    private static boolean isLeft(String key) {
        return key.equals("[*") || key.equals("[*]");
    }

    private static boolean isRight(String key) {
        return key.equals("*]") || key.equals("[*]");
    }

    /**
     * Builds one text block from several properties, each line as "key = value". A key that
     * contains ':' puts its value on the next line after "= ". $REGNO is always left out.
     */
    private String textFieldValue(Molecule mol, String[] keys, int i,
            boolean left, boolean right, Set<String> used) {
        String key = keys[i];
        if (key == null || key.equals("*") || left || right) {
            StringBuilder sb = new StringBuilder();
            boolean foundfirst = false;
            for (int j = 0; j < mol.getPropertyCount(); j++) {
                key = mol.getPropertyKey(j);
                if (key.equalsIgnoreCase("$REGNO")) {
                    continue;
                }
                // '[*' starts after the key that comes before it in keys. If that key is never
                // found, or i is 0, the block stays empty.
                if (left && !foundfirst) {
                    // Skip properties up to and including the preceding key
                    if (i != 0 && key.equals(keys[i - 1])) {
                        foundfirst = true;
                    }
                    continue;
                }
                // '*]' stops at the key that comes after it in keys; '[*]' applies both bounds.
                if (right && i < keys.length - 1 && key.equals(keys[i + 1])) {
                    break;
                }
                if (used.contains(key)) {
                    continue;
                }
                MProp p = mol.properties().get(key);
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(key);
                if (key.indexOf(':') >= 0) {
                    sb.append("\n= ");
                } else {
                    sb.append(" = ");
                }
                sb.append(propToString(p));
                used.add(key);
            }
            return sb.toString();
        } else {
            // A plain key is marked used here too, so a later text field leaves it out.
            used.add(key);
            return MPropHandler.convertToString(mol.properties(), key);
        }
    }
}
