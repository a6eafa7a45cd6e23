/*
 * Combines several structures into one disconnected molecule. Each component's complete structure
 * is fused in as many times as its multiplicity. It may only stand at top level, so connecting it
 * to a parent throws.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class AggregateStr extends Str {

	private final List<Str> components;

	public AggregateStr(List<Str> components) {
		name = "AggregateStr";
		this.components = components;
	}

	public AggregateStr(Str s1, Str s2) {
		name = "AggregateStr";
		components = new ArrayList<Str>(2);
		components.add(s1);
		components.add(s2);
	}

	public void add(Str s) {
		components.add(s);
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		for (Str s : components) {
			Molecule m = s.getCompleteStructure();
			for (int i = 0; i < s.multiplicity; i++) {
				// The first copy uses the molecule as built, and later copies are clones. Example:
				// multiplicity 3 fuses the original plus two clones, and multiplicity 0 adds
				// nothing.
				if (i > 0)
					m = m.clone();
				res.fuse(m, false);
			}
		}
		return res;
	}

	@Override
	public void connectToParent(Str parent) {
		throw new RuntimeException("AggregateStr cannot be a substitutent");
	}

	@Override
	public void checkToplevel() {
		// Every component is checked before the aggregate itself.
		for (Str s : components)
			s.checkToplevel();
		super.checkToplevel();
	}

}
