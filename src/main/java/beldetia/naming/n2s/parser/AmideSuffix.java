/*
 * Amide suffix that either merges nitrogen into the acid groups of its parent or falls back to the
 * parent's ordinary connection.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AmideSuffix extends StrSuffix {

	public AmideSuffix(Str structure, LocantList locants, int multiplicity) {
		super(structure, locants, multiplicity);
	}

	@Override
	public boolean consumeAtom(Str atom) {
		// A leading atom token is prepended to the name, and its value replaces the oxygen in '=O'
		// of the suffix SMILES.
		setName(atom.getName() + getName());
		structure.setValue(structure.getValue().replace("=O", "=" + atom.getValue()));
		return true;
	}

	@Override
	public boolean connect(Str parent) {
		// For an acid parent that has an esterification point, the structure is reset to a lone N.
		// Once per multiplicity, a new N is fused in, merged into the next esterification point,
		// and that point is removed from the list.
		if (parent.isAcid()) {
			MolAtom oh = parent.getEsterificationPoint();
			if (oh != null) {
				resetStructure("N");
				for (int i = 0; i < multiplicity; i++) {
					Molecule amide = getCompleteStructure();
					MolAtom nitrogen = amide.getAtom(0);
					assert nitrogen.getAtno() == 7;
					parent.getMolPublic().fuse(amide);
					MolAtom a = parent.getEsterificationPoint();
					parent.removeEsterificationPoint(a);
					parent.mergeAtoms(a, nitrogen);
				}
				return false;
			}
		}
		return parent.connect(this);
	}

}
