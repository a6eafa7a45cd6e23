package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

/**
 * Utility class for providing an atom's index based on the current setting and the molecule.
 * It implements caching in order to avoid any possible performance drop, where delegation to the IUPAC numbering service is
 * needed.
 *
 */
public class IndexLabelProvider {

	private static final int ATOM_NUMBERING_IUPAC = 2;

	private static final String EMPTY_TEXT = "";

	private MoleculeGraph moleculeGraph;

	private boolean zeroBasedAtomIndexing;

	private int atomNumberingType;

	/**
	 * The graph change counter is stored so that edits to the same graph invalidate the cached
	 * IUPAC indices.
	 */
	private long grinvcc;

	private static final List<IUPACNumberingIFace> IUPACNumberingService = MarvinServiceLoader.loadService(IUPACNumberingIFace.class, false);

	private String[] IUPACIndices = null;

	public IndexLabelProvider(MoleculeGraph moleculeGraph) {
		setMoleculeGraph(moleculeGraph);
	}

	private void setMoleculeGraph(MoleculeGraph moleculeGraph) {
		this.moleculeGraph = moleculeGraph;
		this.grinvcc = moleculeGraph.getGrinvCC();
		this.IUPACIndices = null;
	}

	private boolean hasChanged(MoleculeGraph moleculeGraph) {
		return this.moleculeGraph != moleculeGraph || grinvcc != moleculeGraph.getGrinvCC();
	}

	/**
	 * Provides a label text for the passed in atom, based on the current setting.
	 * 
	 * @param atom
	 *            the mol atom to provide the label for.
	 * @return the label string.
	 */
	public String getLabel(MolAtom atom) {
		// A different graph or a changed counter resets the cache, so the IUPAC numbering is
		// recomputed lazily.
		if (hasChanged(atom.getParent())) {
			setMoleculeGraph(atom.getParent());
		}
		if (isIUPACNumbering()) {
			// The numbering is computed only while the cache is null; a failed computation leaves
			// it null and it is retried on the next call.
			if (isIUPACPrecondition()) {
				calculateIUPACNumbering();
			}
			return getIUPACNAtomumbering(atom);
		} else {
			return getCxnAtomNumbering(atom);
		}
	}

	private String getIUPACNAtomumbering(MolAtom atom) {
		// Any failure, including an index past the array or a null cache, yields empty text.
		try {
			int atomIndex = moleculeGraph.indexOf(atom);
			return IUPACIndices[atomIndex];
		} catch (Exception e) {
			return EMPTY_TEXT;
		}
	}

	private String getCxnAtomNumbering(MolAtom atom) {
		int index = moleculeGraph.indexOf(atom);
		// Indices are zero based internally; one is added unless zero based display is enabled.
		int visibleIndex = index + getIndexOffset();
		return String.valueOf(visibleIndex);
	}

	private boolean isIUPACPrecondition() {
		return IUPACIndices == null;
	}

	private void calculateIUPACNumbering() {
		try {
			if (moleculeGraph instanceof Molecule) {
				IUPACIndices = calculateIUPACNumbering((Molecule) moleculeGraph);
			} else if (moleculeGraph instanceof SelectionMolecule) {
				// A SelectionMolecule is copied into a fresh Molecule from a clone, so the atoms
				// of the selection are not moved into another parent.
				Molecule molecule = new Molecule();
				MoleculeGraph clonedMolecule = moleculeGraph.clone();
				for (MolAtom atom : clonedMolecule.getAtomArray()) {
					molecule.add(atom);
				}
				for (MolBond bond : clonedMolecule.getBondArray()) {
					molecule.add(bond);
				}
				IUPACIndices = calculateIUPACNumbering(molecule);
			}
		} catch (Exception e) {
			// ignored: the labels fall back to empty text
		}
	}

	private String[] calculateIUPACNumbering(Molecule molecule) {
		IUPACNumberingIFace iupacNumberer = getIUPACNumberingImp();
		// Without a numbering service the cache becomes an empty array, so every label is empty
		// and no recomputation happens until the graph changes.
		return null != iupacNumberer ? iupacNumberer.numberMolecule(molecule) : new String[] {};
	}

	private IUPACNumberingIFace getIUPACNumberingImp() {
		// Only the first loaded service is used.
		return IUPACNumberingService.size() > 0 ? IUPACNumberingService.get(0) : null;
	}

	/**
	 * set the 0 based atom indexing enabled status
	 * 
	 * @param zeroBasedAtomIndexing
	 *            the status
	 */
	public void setZeroBasedAtomIndexingEnabled(boolean zeroBasedAtomIndexing) {
		this.zeroBasedAtomIndexing = zeroBasedAtomIndexing;
	}

	public void setAtomNumberingType(int atomNumberingType) {
		this.atomNumberingType = atomNumberingType;
	}

	private boolean isIUPACNumbering() {
		return atomNumberingType == ATOM_NUMBERING_IUPAC;
	}

	private int getIndexOffset() {
		return zeroBasedAtomIndexing ? 0 : 1;
	}
}
