/*
 * Models a sugar ring (pyranose, furanose or a keto form) as a structure token whose anomeric
 * carbon is found through its kind's special locant, 1 or 2. createParentMolecule marks terminal
 * oxygens as default or ordinary ester sites. setLocantInParent and consume collect an alpha/beta
 * descriptor and a D/L descriptor. generate then applies alpha/beta to the anomeric stereo centre
 * and records wedge directions. It also drops or replaces the anomeric oxygen, depending on a salt
 * ending and on substituent use, before base generation runs.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.parser.SaltEnding;
import beldetia.naming.n2s.parser.Suffix;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Sugar extends StructureToken {
	final Kind kind;

	/**
	 * The special locant is the anomeric carbon: 1 for the aldose kinds and 2 for the keto kinds.
	 */
	enum Kind {
		Pyranose(1),
		Furanose(1),
		KetoFuranose(2),
		KetoPyranose(2);

		final Locant specialLocant;

		Kind(int specialLocant) {
			this.specialLocant = new SimpleLocant(specialLocant);
		}
	}

	public Sugar(String name, String struc) {
		// This constructor picks only Pyranose or Furanose, using the 'pyranos' substring; the
		// keto kinds need the three-argument constructor.
		this(name, struc, name.contains("pyranos") ? Kind.Pyranose : Kind.Furanose);
	}

	public Sugar(String name, String struc, Kind kind) {
		super(name, struc);
		this.kind = kind;
		defaultStereo = 4;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = super.createParentMolecule();
		for (MolAtom a : res.getAtomArray()) {
			// For a keto furanose, the special carbon itself also becomes the default radical
			// site.
			if (kind == Kind.KetoFuranose && hasKeyword(a, kind.specialLocant.toString())) {
				addLocant(a, "defaultRadical");
			}
			// terminal oxygens: the one on the special carbon is the default connection point
			if (a.getAtno() == 8 && a.getBondCount() == 1) {
				// A terminal oxygen has exactly one bond, so ligand 0 is the carbon it hangs on.
				MolAtom C = a.getLigand(0);
				if (hasKeyword(C, kind.specialLocant.toString())) {
					addLocant(a, "defCon");
					addLocant(a, "defEster");
				} else {
					addLocant(a, "ester");
				}
			}
		}
		return res;
	}

	@Override
	protected MolAtom duplicateEsterConnection(MolAtom ester1) {
		return null;
	}

	/**
	 * Holds the alpha/beta descriptor, set at most once. It comes either from a Greek letter on
	 * the special locant or from a one-locant list. While it is null, generate clears the
	 * chirality of the anomeric centre.
	 */
	Locant alphaBeta = null;
	StereoNumber dl = null;

	@Override
	public void setLocantInParent(Locant l) {
		// Example: a locant 1 carrying Greek letter 'a' on a pyranose records alpha. The letter is
		// then cleared, so the locant resolves to the plain atom 1.
		if (l.equals(kind.specialLocant)) {
			SimpleLocant sl = (SimpleLocant)l;
			if (sl.greekLetter == 'a') {
				alphaBeta = SimpleLocant.Alpha;
				sl.greekLetter = 0;
			}
			if (sl.greekLetter == 'b') {
				alphaBeta = SimpleLocant.Beta;
				sl.greekLetter = 0;
			}
		}
		super.setLocantInParent(l);
	}

	@Override
	public boolean consume(LocantList locants, int mul) {
		// Only lists without a multiplier (mul == -1) are taken. Alpha/beta is tried first, so one
		// list is never used for both descriptors.
		if (mul != -1)
			return false;
		return consumeAlphaBeta(locants) || consumeDL(locants);
	}

	private boolean consumeAlphaBeta(LocantList locants) {
		if (alphaBeta != null)
			return false;
		if (locants.size() != 1)
			return false;
		Locant l = locants.getLocant(0);
		if (!l.isGreekLetter())
			return false;
		if (l.isEquivalentToBeta())
			l = SimpleLocant.Beta;
		// After a beta-equivalent letter is mapped to SimpleLocant.Beta, only these two values are
		// accepted. Any other Greek letter is left for other consumers.
		if (l.getValue() != 2147483644 && l.getValue() != 2147483645)
			return false;

		alphaBeta = l;
		return true;
	}

	private boolean consumeDL(LocantList locants) {
		if (dl != null)
			return false;
		if (locants.size() != 1)
			return false;
		Locant l = locants.getLocant(0);
		if (!(l instanceof StereoNumber))
			return false;
		StereoNumber stereo = (StereoNumber)l;
		if (!stereo.isDLconfiguration())
			return false;

		dl = stereo;
		// Besides being remembered, the D/L list is handed to addStereo.
		addStereo(locants);
		return true;
	}

	@Override
	public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
		// A primed locant such as 2' resolves to the same atom as the unprimed one.
		if (l != null && l.getPrimes() > 0)
			l = l.withoutPrimes();
		return super.getAtom(l, strictGreek, testing, forPart);
	}

	@Override
	public void generate() {
		// stereo of the anomeric atom: reversed for beta, cleared when not given
		int index = getMol().indexOf(getAtom(kind.specialLocant));
		// For alpha the template's stored chirality is kept, and beta reverses it; with no
		// descriptor, the centre is left unspecified.
		if (SimpleLocant.Beta.equals(alphaBeta))
			getMol().setChirality(index, Chem.reverseChirality(getMol().getChirality(index)));
		else if (alphaBeta == null)
			getMol().setChirality(index, 0);

		saveUpDown();


		Suffix ide = getSuffix("ide");
		// A salt ending that has hydro is treated as no ending at all.
		if (ide instanceof SaltEnding && ((SaltEnding)ide).hasHydro())
			ide = null;

		// Without an ending, a sugar used as a substituent loses the oxygen on its special carbon.
		if (ide == null && isSubstituent())
			removeSpecialOxy();

		if (ide != null) {
			// replace the anomeric oxygen by the atom of the salt ending and drop the 'yl' suffix
			if (ide instanceof SaltEnding) {
				MolAtom OH = getSpecialO();
				// The anomeric oxygen takes the element of the salt ending's atom and loses its
				// locant. The 'yl' suffix name is dropped.
				changeAtom(OH, ((SaltEnding)ide).getMolAtom().getAtno());
				setLocant(OH, null);
				removeSuffixName("yl");
			}

			MolAtom defEster = getLocantMap().get("defEster");
			// The default ester oxygen is flagged for merging with nitrogen. The ending is then
			// removed from the suffix list before base generation.
			if (defEster != null)
				defEster.putProperty("mergeWithN", Boolean.TRUE);
			suffixes.remove(ide);
		}

		super.generate();
	}

	/**
	 * Records the wedge direction of bonds at stereo centres as atom data,
	 * then resets the molecule dimension.
	 */
	private void saveUpDown() {
		final Molecule m = getMol();
		Chem.cleanIfNeeded(m);

		for (MolAtom a : m.getAtomArray()) {
			// Only stereo centres are scanned. If an atom already carries the up/down property
			// when a wedged bond is met, the property is removed and that atom's bond loop stops.
			if (m.getChirality(m.indexOf(a)) != 0) {
				for (MolBond b : a.getBondArray()) {
					int upDown = b.getStereo1(a);
					if (upDown != 0) {
						if (a.getProperty("stereo_atom_check_up_down") != null) {
							a.removeProperty("stereo_atom_check_up_down");
							break;
						}
						attachData(m, a, "stereo_atom_check_up_down", upDown);
					}
				}
			}
		}

		m.setDim(0);
	}

	private void removeSpecialOxy() {
		MolAtom o = getSpecialO();
		removeAtom(o);
	}

	private MolAtom getSpecialO() {
		return getNeighbourOH(getAtom(kind.specialLocant), 8);
	}

	@Override
	public boolean isEsterParent(boolean explicitEsterOnly) {
		// The sugar counts as an ester parent unless only explicit esters are asked for.
		return !explicitEsterOnly;
	}

}
