/*
 * Turns every terminal C=O oxygen of the parent into an acetal. The double bond becomes single, a
 * second oxygen is added on the same carbon, and a clone of the given structure is connected to
 * each of the two oxygens.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Acetal extends Suffix {
	private final int mul;
	private final Str str;

	public Acetal(int mul, Str str) {
		super("acetal");
		this.mul = mul;
		this.str = str;
	}

	@Override
	public boolean connect(Str parent) {
		Molecule m = parent.getParentMol();
		List<MolAtom> oxos = getOxos(m);
		// Each oxo oxygen takes two groups, so mul must be twice the count. Example: one C=O needs
		// mul 2; a mismatch throws.
		if (oxos.size()*2 != mul)
			throw new RuntimeException("acetal mul="+mul+", oxos="+oxos.size());
		for (MolAtom o : oxos) {
			assert o.getBondCount() == 1;
			MolBond b = o.getBond(0);
			assert b.getType() == 2;
			b.setType(1);
			MolAtom root = b.getOtherAtom(o);
			MolAtom o2 = new MolAtom(8);
			m.add(o2);
			m.add(new MolBond(root, o2, 1));
			// Each oxygen gets its own clone, so the groups are separate objects.
			parent.connect(str.clone(), o);
			parent.connect(str.clone(), o2);
		}
		return false;
	}

	private List<MolAtom> getOxos(Molecule m) {
		ArrayList<MolAtom> os = new ArrayList<>();
		// An oxo oxygen is an oxygen with exactly one bond, and that bond is double.
		for (MolAtom a : m.getAtomArray())
			if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == 2)
				os.add(a);
		return os;
	}
}
