package beldetia.checkers.result;

import com.beldetia.common.annotations.PublicAPI;

/**
 * 
 * Keys of <code>convertData</code> map used by {@link StructureCheckerResult#convert(Molecule, Map)}.<br>
 * 
 * Mapped values are <code>Map&lt;MolAtom, MolAtom&gt; oldAtomNewAtomMap</code> 
 * or <code>Map&lt;MolBond, MolBond&gt; oldBondNewBondMap</code>.<br>
 */
@PublicAPI
public final class ConvertConstants {
	/** Key of {atom : atom} map. */
	public static final String ATOM_ATOM_MAP = "atomAtomMap";

	/** Key of {bond : bond} map. */
	public static final String BOND_BOND_MAP = "bondBondMap";

	/** Key of {sGroup : sGroup} map. */
	public static final String SGROUP_SGROUP_MAP = "sgroupSgroupMap";
}
