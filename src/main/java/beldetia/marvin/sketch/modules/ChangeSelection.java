/*
 * Applies a template atom or bond, passed as a molecule, to the atoms or bonds selected in the
 * editor. changeSelection(Molecule) turns off local aromatic checking when valence checking is on
 * and then sends a single-atom template to the atom path and a bond template to the bond path. The
 * atom path picks one kind of change from the template's atomic number and properties: R-group
 * creation, an editor command, valence, query aromaticity, query properties, or element, mass,
 * map, R-group, list and alias updates. Each change path gathers the touched atoms and ends in
 * doValenceCheck, which also checks their direct neighbors.
 */
package beldetia.marvin.sketch.modules;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* 
 * Applies the properties of a given atom or bond to the selected atoms or
 * bonds of the molecule in the editor. An R-group selection promotes the
 * current molecule to an RgMolecule.
 */
public class ChangeSelection {
	
	/**
	 * Editor supplying the molecule, selection document and context used by the instance methods.
	 */
	private MolEditor medit = null;


	public ChangeSelection(MolEditor medit) {
		super();
		this.medit = medit;
	} 

	
    // checking all selected atoms and their neighbors
    private static void doValenceCheck(List<MolAtom> atoms) {
        // The count is taken before the loop, so neighbors appended during it are checked but
        // their own neighbors are not added; the caller's list is extended in place.
        int n = atoms.size();
        for (int j = 0; j < n; j++) {
            MolAtom a = atoms.get(j);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom aa = a.getLigand(k);
                if (!atoms.contains(aa))
                    atoms.add(aa);
            }
        }
        Iterator<MolAtom> it = atoms.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            a.valenceCheck();
        }
    }

    
    /**
     * Sets valence property on all atoms of the given selection.
     */
    private static void changeValenceProp(int vprop, MoleculeGraph sel) {
        List<MolAtom> toCheck = new ArrayList<MolAtom>();
        // Each selected atom gets the change first, then all of them and their neighbors are
        // valence-checked together.
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            MolAtom aa = sel.getAtom(i);
            ChangeSelection.changeValenceProp(aa, vprop);
            toCheck.add(aa);
        }
        ChangeSelection.doValenceCheck(toCheck);
    }

    private static void changeValenceProp(MolAtom a, int val) {
    	// 255 decrements and 257 increments the current valence property; any other value is
    	// stored as given.
    	switch(val) {
    	case 255:
    		a.decValenceProp();
    		break;
    	case 257:
    		a.incValenceProp();
    		break;
    	default:
    		a.setValenceProp(val);
    	}
    }

    private static void changeQProps(MolAtom atom, String[] names, MoleculeGraph sel) {
        boolean[] alltrue = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Decide yet if name(i) will be setted True on all Atoms
            alltrue[i] = name.equals("u") && isQPropSetAndEqualInSelectedAtoms(sel, name);
        }
        ArrayList<MolAtom> toCheck = new ArrayList<MolAtom>();
        for (int i = sel.getAtomCount()-1; i >= 0; i--) {
            MolAtom aa = sel.getAtom(i);
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                int val = atom.getQPropAsInt(name);
                if (alltrue[j]) {
                    // If name(j) was yet True on all Atoms, it will be setted False (removed)
                    aa.setQProp(name, null);
                } else {
                    // else, name(j) will be setted True or increased or decreased
                    changeQProp(aa, name, val);
                }
            }
            toCheck.add(aa);
        }
        ChangeSelection.doValenceCheck(toCheck);
    }


    /**
     * Changes query property by given integer value. Can increase, decrease or set to a value.
     */
	private static void changeQProp(MolAtom a, String key, int val) {
		switch(val) {
    	case 255:
    		a.decQProp(key);
    		break;
    	case 257:
    		a.incQProp(key);
    		break;
    	default:
    		a.setQProp(key, val);
    	}
	}

	
	/**
	 * True if the given query property is set and has the same value on all atoms of the given graph.
	 */
	private static boolean isQPropSetAndEqualInSelectedAtoms(MoleculeGraph molg, String name) {
		// x holds the first value seen; a value of -1 from getQPropAsInt counts as unset and ends
		// with false. An empty graph skips the loop and gives true.
		int x = -1;
		for (int i = molg.getAtomCount() - 1; i >= 0; i--) {
			int val = molg.getAtom(i).getQPropAsInt(name);
			if (val == -1)
				return false;
			if (x == -1)
				x = val;
			else if (x != val)
				return false;
		}
		return true;
	}


	/**
	 * Changes qAromaticity property on all selected atoms
	 */
	private static void changeQAromProp(int qprop, MoleculeGraph sel) {
		boolean alltrue = isQPropSetAndEqualInSelectedAtoms(sel, "a");
        List<MolAtom> toCheck = new ArrayList<MolAtom>();

		for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
			MolAtom aa = sel.getAtom(i);
			// When every selected atom already has the same query aromaticity and the template
			// asks for 1, each atom's value is incremented instead of set.
			if (alltrue && qprop == 1)
				aa.incQueryAromaticity();
			else
				aa.setQueryAromaticity(qprop);
			toCheck.add(aa);
		}
		ChangeSelection.doValenceCheck(toCheck);
	}

	
	public boolean changeSelection(Molecule m) {
        // Only when valence checking is enabled on the template are its options replaced, with
        // local aromatic checking turned off.
        if (m.isValenceCheckEnabled()) {
			ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
			builder.setLocalAromaticChecking(false);
			m.setValenceCheckOptions(builder.build());
        }
        boolean changed = false;
        // An atom template that is also an S-group falls through to the bond test.
        if (MoleculeDrawingUtil.isAtom(m) && !  MoleculeDrawingUtil.isSgroup(m)) {
			final MolAtom aa = m.getAtom(0);
            changed = changeSelection(aa);
        }
        else if (MoleculeDrawingUtil.isBond(m))
        {
            changed = changeBondSelection(m);
        }

        return changed;
	}
	

	/**
	 * Applies the type and stereo flags of the bond in the given molecule to
	 * the selected bonds. Returns whether any bond has changed.
	 */
	private boolean changeBondSelection(Molecule m) {
        MolBond b0 = m.getBond(0);
		MoleculeGraph sel = medit.getSelectionDoc().getMainMoleculeGraph();
        if(sel.isEmpty()) {
            return false;
        }
		List<MolAtom> toCheck = new ArrayList<MolAtom>();
		boolean changed = false;
        // Only the bits inside this mask are copied from the template bond; bits outside it keep
        // each selected bond's own values.
        int mask = 1073742335;
        int flags = b0.getFlags() & mask;
		for (int j = sel.getBondCount() - 1; j >= 0; j--) {
			MolBond b = sel.getBond(j);
            // Bonds that already carry the template's masked bits, and bonds registered as S-group
            // bonds, are skipped and do not count as changed.
            if((b.getFlags() & mask) == flags || SgroupBondUtil.isBondRegisteredAsSgroupBond(b)) {
                continue;
            }
			EditorContext context = medit.getContext();
            SgroupUtilShadow.ungroupSgroupOf(b, context);

            int otherflags = b.getFlags() & ~mask;
            // setBondFlags puts a new bond in place of b; b is read afterwards only for its two
            // atoms, which the new bond shares.
            BondUtil.setBondFlags(b, otherflags | flags, context);
            MolAtom node1 = b.getAtom1();
			MolAtom node2 = b.getAtom2();
			// Each atom is queued once even when several changed bonds meet at it.
			if (!toCheck.contains(node1))
				toCheck.add(node1);
			if (!toCheck.contains(node2))
				toCheck.add(node2);
			changed = true;
		}
		doValenceCheck(toCheck);
		return changed;
	}


	/**
	 * Applies the properties of the given atom to the selected atoms, creating
	 * an R-group if the atom is an R-group node.
	 */

	private boolean changeSelection(MolAtom atom) {

		boolean changed = false;
        int[] atomList = atom.getList();
		int atomicNumber = atom.getAtno();
		String alias = atom.getAliasstr();
		int rgoupId = atom.getRgroup();

		Molecule mol = medit.getMol();
		RgMolecule rgmol = getRgMolecule(mol);



		MSelectionDocument selectionDocument = medit.getSelectionDoc();
		SelectionMolecule selectionMolecule = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
		// island is true when no selected atom has a ligand outside the selection, which also
		// holds for an empty selection.
		boolean island = isLand(selectionMolecule);
		boolean rgMoleculeIsPresent = rgmol != null;

		/*
		 * Keeps the absolute stereo flag of the selection in line with the
		 * root or R-group member that contains it.
		 */

		if (rgMoleculeIsPresent) {
			setAbsStereoForSelection(rgmol, selectionMolecule);
		}

		// An R-group is created only for an island selection; a molecule that is not yet an
		// RgMolecule becomes the root of a new one, which replaces the document's main graph.
		if (island && atomicNumber == 134) {
			if (rgmol == null) {
				rgmol = new RgMolecule();
				rgmol.setRoot(mol);
				medit.getDocument().setMainMoleculeGraph(rgmol);
				mol = rgmol;
			}
			rgmol.replaceAtomsWithNewRgroup(selectionMolecule, rgoupId);
			medit.getContext().invokeRgroupCreatedEvent();
			changed = true;
		} else if (atomicNumber == 210) {
			// Editor command 25 is run and the selection cleared only when something is selected;
			// otherwise this branch does nothing.
			if (medit.hasSelection()) {
				medit.edit(25);
				medit.getContext().unselect();
			}
		} else if (atom.getValenceProp() != -1
				&& atomicNumber == 0) {
			changeValenceProp(atom.getValenceProp(), selectionMolecule);
			changed = true;
		}
		else if (atom.getQueryAromaticity() != 0
				&& atomicNumber == 0) {
			changeQAromProp(atom.getQueryAromaticity(), selectionMolecule);
			changed = true;
		} else if (atom.isQProp()) {
			String[] names = atom.getQPropNames();
			if (names.length != 0) {
				changeQProps(atom, names, selectionMolecule);
				changed = true;
			}
		} else {
            List<MolAtom> toCheck = new ArrayList<MolAtom>();
			// General branch: selected atoms are updated in reverse index order and each is queued
			// for the valence check.
			for (int i = selectionMolecule.getAtomCount()-1; i >= 0; i--) {
				MolAtom aa = selectionMolecule.getAtom(i);
				if (atomicNumber != 0) { // change atoms...
					int massno = atom.getMassno();
					// 209 copies only the atom map; 136 clears query properties and sets element
					// and alias; 138 adds an R-group attachment and requests history recording.
					if (atomicNumber == 209) {
						aa.setAtomMap(atom.getAtomMap());
						changed = true;
					} else if (atomicNumber == 136) {
                        aa.clearQProps();
						aa.setAtno(atomicNumber);
						aa.setAliasstr(alias);
						SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
						changed = true;
					} else if (atomicNumber == 138) {
						AtomActions.addRgroupAttachment(aa);
                        medit.getContext().doHistorize(true);
					} else if (aa.getAtno() != atomicNumber) {
						aa.setValenceProp(-1);
						aa.clearQProps();
                        aa.setNonQueryImplicitHcount(new MolAtom(atomicNumber)
                                .getNonQueryImplicitHcount());
                        aa.setAtno(atomicNumber);
                        aa.setMassno(massno);
						SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
						changed = true;
					} else if (massno > 0 && massno != aa.getMassno()) {
						aa.setValenceProp(-1);
						aa.clearQProps();
						aa.setMassno(massno);
						SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
						changed = true;
					}
					// The R-group number is compared for every nonzero template atomic number,
					// including 209, 136 and 138.
					if (aa.getRgroup() != rgoupId) {
						aa.setRgroup(rgoupId);
						SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
						changed = true;
					}
					int[] aalist = aa.getList();
					// Equal-length lists are compared entry by entry and replaced at the first
					// mismatch, so [6, 7] against [6, 8] is replaced while [6, 7] against [6, 7]
					// is kept; lists of different length are replaced directly.
					if (aalist != null) {
						if (atomList != null) {
							if (aalist.length == atomList.length) {
								for (int j = 0; j < atomList.length; ++j) {
									if (aalist[j] != atomList[j]) {
										aa.setList(atomList);
										SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
										changed = true;
										break;
									}
								}
							} else {
								aa.setList(atomList);
								SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
								changed = true;
							}
						} else if (atomicNumber > 0 && atomicNumber <= 139) {
							 aa.setList(atomList);
							 SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
							 changed = true;
						 }
					} else if (atomList != null) {
						aa.setList(atomList);
						SgroupUtilShadow.ungroupSgroupOf(aa, true, medit.getContext());
						changed = true;
					}
				} else { // change other than atoms
					// With atomic number 0 only a non-null alias is applied.
					if (alias != null) {
						aa.setAliasstr(alias);
						changed = true;
					}
				}

				toCheck.add(aa);
            }
            doValenceCheck(toCheck);
            // After copying maps the selection is cleared, the selection-changed event fired and
            // the last selection reset before history is recorded.
            if (atomicNumber == 209) {
                medit.getContext().unselect();//to refresh paintings
                medit.getContext().invokeSelectionChangedEvent();
                medit.getContext().clearLastSelectionToPrepareHistorizing();
            }
		}
		return changed;
	}

	private void setAbsStereoForSelection(RgMolecule rgmol, SelectionMolecule selectionMolecule) {
		Molecule rgMoleculeRoot = rgmol.getRoot();
		// If the root does not contain the selection, every R-group member is checked and the last
		// one containing it decides the flag.
		if(rgMoleculeRoot.contains(selectionMolecule)) {
			selectionMolecule.setAbsStereo(rgmol.isAbsStereo());
		} else {
			int rgroupCount = rgmol.getRgroupCount();
			for (int i = 0; i < rgroupCount; i++) {
				int k = rgmol.getRgroupMemberCount(i);
				for(int j = 0; j<k; j++) {
					Molecule rgroupMember = rgmol.getRgroupMember(i, j);
					if(rgroupMember.contains(selectionMolecule)) {
						selectionMolecule.setAbsStereo(rgroupMember.isAbsStereo());
					}
				}
			}
		}

	}

	private RgMolecule getRgMolecule(Molecule mol) {
		RgMolecule rgmol = null;
		if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
		}
		return rgmol;
	}

	private boolean isLand(SelectionMolecule selectionMolecule) {
		boolean island = true;
		// The scan goes on after an outside ligand is found; only whether any such ligand exists
		// affects the result.
		for(int i = selectionMolecule.getAtomCount()-1; i >= 0; i-- ) {
			MolAtom molAtom = selectionMolecule.getAtom(i);
			for(int j = molAtom.getBondCount()-1; j>=0; j--) {
				if(!selectionMolecule.contains(molAtom.getLigand(j))) {
					island = false;
				}
			}
		}
		return island;
	}
	
}
