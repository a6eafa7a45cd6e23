/*
 * Wraps another field accessor and adds up to three computed fields: the molecule name, the name
 * export and SMILES. The int bitmask flags chooses which of these are active. getKeys puts the
 * active field names in front of the wrapped keys. getFields and setFields pass the work to the
 * wrapped accessor and then handle the extra keys themselves. With no flags set, every call passes
 * straight through.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;

/**
 * A field accessor wrapper. This wrapper adds the name, genname and smiles
 * fields if enabled. The special fields are placed before the keys of the
 * wrapped accessor in the return value of the getKeys method.
 */
public class MFieldAccessorWrapper extends MFieldAccessor{
	/**
	 * Bit positions 0 to 2 index EXTRA_FIELD_NAMES, so this count, the flag values and the array
	 * length must stay in step.
	 */
	private static final int MAX_EXTRA_FIELDS = 3;

	/**
	 * Each flag equals 1 << i, where i is the index of its name in EXTRA_FIELD_NAMES; the loops
	 * below depend on this.
	 */
	private static final int F_MOL_NAME = 1;

	private static final int F_IUPAC_NAME = 2;

	private static final int F_SMILES = 4;

	private static final String[] EXTRA_FIELD_NAMES = {
		"$MolName",
		"$GenName",
		"$SMILES"
		};

	/**
	 * Bitmask of the enabled extra fields. It starts at 0, so a new wrapper adds nothing until a
	 * setter enables a field.
	 */
	private int flags = 0;
	private MFieldAccessor fieldAccessor;

	public MFieldAccessorWrapper(MFieldAccessor fa){
		fieldAccessor = fa;
		this.flags = 0;
	}

	public boolean isMolNameEnabled() {
		return (flags & F_MOL_NAME) != 0;
	}

	public void setMolNameEnabled(boolean enabled){
		if (enabled)
			flags |= F_MOL_NAME;
		else
			flags &= ~F_MOL_NAME;
	}

	public boolean isGenNameEnabled() {
		return (flags & F_IUPAC_NAME) != 0;
	}

	public void setGenNameEnabled(boolean enabled){
		if (enabled)
			flags |= F_IUPAC_NAME;
		else
			flags &= ~F_IUPAC_NAME;
	}

	public boolean isSMILESEnabled() {
		return (flags & F_SMILES) != 0;
	}

	public void setSMILESEnabled(boolean enabled){
		if (enabled)
			flags |= F_SMILES;
		else
			flags &= ~F_SMILES;
	}

	public Molecule getMainMolecule(int irec, Molecule mol){
		return fieldAccessor.getMainMolecule(irec, mol);
	}

	public String[] getKeys(int irec, Molecule mol){
		String[] keys = fieldAccessor.getKeys(irec, mol);
		if (flags == 0)
			return keys;
		// Example: flags 5 (MolName and SMILES) with 3 wrapped keys gives nx 2 and an array of 5.
		// The wrapped keys go to indexes 2 to 4, then "$MolName" goes to index 0 and "$SMILES" to
		// index 1.
		int nx = countExtraFields();
		String[] newkeys = new String[keys.length + nx];
		System.arraycopy(keys, 0, newkeys, nx, keys.length);
		// k advances only for set bits, so the extra names fill the front slots in bit order with
		// no gaps.
		for (int i = 0, k = 0; i < MAX_EXTRA_FIELDS; i++)
			if ((flags & (1 << i)) != 0)
				newkeys[k++] = EXTRA_FIELD_NAMES[i];
		return newkeys;
	}

	public void getFields(int irec, Molecule mol, String[] keys, MProp[] values){
		// The wrapped accessor fills values first, for extra keys too, and the loop below then
		// overwrites the slots whose key is an enabled extra field.
		fieldAccessor.getFields(irec, mol, keys, values);
		if (flags == 0)
			return;
		for (int i = 0; i < keys.length; i++){
			String k = keys[i];
			if (k == null)
				continue;
			for (int j = 0; j < MAX_EXTRA_FIELDS; j++){
				int f = 1 << j;
				// A key that matches a disabled extra field keeps whatever value the wrapped
				// accessor set.
				if ((flags & f) == 0 || !k.equals(EXTRA_FIELD_NAMES[j]))
					continue;
				String s = null;
				if (f == F_MOL_NAME){
					Molecule m = fieldAccessor.getMainMolecule(irec, mol);
					if (m != null)
						s = m.getName();
					}
				else if (f == F_IUPAC_NAME){
					Molecule m = fieldAccessor.getMainMolecule(irec, mol);
					if (m != null){
						try{
							s = MolExporter.exportToFormat(m, "name");
							}
						catch (IOException ex){
							// Walks the cause chain, so s ends up with the message of the deepest
							// cause. That message can be null.
							for (Throwable t = ex; t != null; t = t.getCause())
								s = t.getMessage();
							}
						}
					}
				else if (f == F_SMILES){
					Molecule m = fieldAccessor.getMainMolecule(irec, mol);
					if (m != null){
						try{
							String[] r = MFileFormatUtil.convertToSmilingFormat(m);
							s = r[0];
							}
						catch (MolExportException ex){
							for (Throwable t = ex; t != null; t = t.getCause())
								s = t.getMessage();
							}
						}
					}
				// A null result leaves the slot null rather than holding an empty string property.
				values[i] = (s != null) ? new MStringProp(s) : null;
				}
			}
		}

	public void setFields(int irec, Molecule mol, String[] keys, MProp[] values){
		String[] newkeys = keys;
		if (flags != 0){
			// A fresh array is used so the caller's keys stay unchanged. Enabled extra keys are
			// nulled in it so the wrapped accessor skips them.
			newkeys = new String[keys.length];
			for (int i = 0; i < newkeys.length; i++){
				String k = keys[i];
				if (k == null)
					continue;
				boolean extrafield = false;
				for (int j = 0; j < MAX_EXTRA_FIELDS; j++){
					int f = 1 << j;
					if ((flags & f) == 0 || !k.equals(EXTRA_FIELD_NAMES[j]))
						continue;
					if (f == F_MOL_NAME){
						Molecule m = fieldAccessor.getMainMolecule(irec, mol);
						if (m != null){
							// Expects an MStringProp at this index. A null value clears the name.
							MStringProp p = (MStringProp)values[i];
							m.setName((p != null) ? p.stringValue() : null);
							}
						}
					// $GenName and $SMILES are dropped the same way but nothing is written, since
					// they are computed on read.
					newkeys[i] = null;
					extrafield = true;
					}
				if (!extrafield)
					newkeys[i] = keys[i];
				}
			}
		fieldAccessor.setFields(irec, mol, newkeys, values);
		}

	public boolean isEditable(int irec, Molecule mol, String key){
		if (key == null)
			return false;
		// This check ignores flags: $SMILES and $GenName are never editable, and $MolName is
		// editable whenever a main molecule exists.
		if (key.equals("$SMILES") || key.equals("$GenName"))
			return false;
		else if (key.equals("$MolName")){
			Molecule m = fieldAccessor.getMainMolecule(irec, mol);
			return (m != null);
			}
		return fieldAccessor.isEditable(irec, mol, key);
		}

	/**
	 * Counts set bits among the first MAX_EXTRA_FIELDS; getKeys uses it to size the merged array.
	 */
	private int countExtraFields(){
		int n = 0;
		for (int i = 0; i < MAX_EXTRA_FIELDS; i++)
			if ((flags & (1 << i)) != 0)
				n++;
		return n;
		}
	}
