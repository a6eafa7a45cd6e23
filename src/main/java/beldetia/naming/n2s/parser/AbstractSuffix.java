/*
 * Base for suffixes that add no atoms of their own. It passes the abstractSuffix kind to Suffix,
 * resolves no locant in the parent and reports no generated atoms.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.struc.MolAtom;

/**
 * Suffix that generates no atoms of its own.
 */
public abstract class AbstractSuffix extends Suffix {

	public AbstractSuffix(String name, LocantList locants, int multiplier, int type) {
		super(name, abstractSuffix, locants, multiplier, type);
	}

	@Override
	public MolAtom getLocantFromParent(Locant l) {
		return null;
	}

	@Override
	public MolAtom[] getGeneratedAtoms() {
		// A new empty array is returned on each call.
		return new MolAtom[0];
	}
}
