package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * This is an util class to help to deal with the atom and bond color sets of documents.
 *
 */
public class ColorSetUtil {
	
	/**
	 * To merge two MDocument objects color define sets together. The second MDocument is the main object, the first one is an additional.
	 * The additional is updated, some of the atoms and bonds can possibly refer to different color set.
	 * @param doc1 MDocument doc1
	 * @param doc2 MDocument doc2
	 */
	public static void mergeSets(MDocument doc1, MDocument doc2) {
		ColorSetUtil.mergeAtomSets(doc1, doc2);
		ColorSetUtil.mergeBondSets(doc1, doc2);
	}
	
	/**
	 * Renumbers the bond set of each bond in doc1 to point into doc2's table. A set equal in RGB
	 * and thickness is reused; otherwise the set is copied into the first free slot in 1 to 63.
	 * Only the 64 indices 0 to 63 exist.
	 */
	private static void mergeBondSets(MDocument doc1, MDocument doc2) {
		MoleculeGraph graph1 = doc1.getMainMoleculeGraph();
		MoleculeGraph graph2 = doc2.getMainMoleculeGraph();
		
		// setRefs maps an old doc1 set index to its new doc2 index, so every bond sharing a set is
		// moved together; -1 means not mapped yet.
		int[] setRefs = new int[64];//hold the refering to the later set of the earlier set, the i index (0-63)
    	for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
		
		boolean[] usedSet = new boolean[64];//contains the used set seq's
		int usedSetIndex = 0;
		
		for (int j = 0; j < graph2.getBondCount(); j++) {
			int seq = graph2.getBond(j).getSetSeq();
			if (seq >= 0) {
				// A set index of 64 or more in doc2 would throw here.
				usedSet[seq] = true;
            }
        }
		
		//default bond set (index = 0) will not be reseted (not merged)
		usedSet[0] = true;
		
		for (int j = 0; j < graph1.getBondCount(); j++) {
			int seq = graph1.getBond(j).getSetSeq();
			// Set 0 is the default and is never remapped; negative means no set.
			if (seq > 0) {
				if (setRefs[seq] == -1) {
					//it checks their BondSets' properties: the rgb value and their thickness
					for (int k = 0; k < doc2.getBondSetSize() && setRefs[seq] == -1; k++) {
						if (doc2.getBondSetRGB(k) == doc1.getBondSetRGB(seq)
							&& doc2.getBondSetThickness(k) == doc1.getBondSetThickness(seq)) {
							setRefs[seq] = k;
							usedSet[k] = true;
							graph1.getBond(j).setSetSeq(k);
						}
					}

                    if (setRefs[seq] == -1) {
                        //create a new set index
                        //find a free BondSet index
                        int newIndex = -1;
                        // The scan restarts from the last slot taken, which is still marked used,
                        // so for example after slot 5 the next search begins at 5 and finds 6.
                        for (int l = usedSetIndex; l <= 63 && newIndex < 0; l++) {
                            newIndex = usedSet[l] ? -1 : l;
                        }
                        // When all slots are used, newIndex stays -1 and the bond keeps its old
                        // doc1 index unchanged.
                        if (newIndex > 0 && newIndex <= 63) {
                            usedSet[newIndex] = true;

                            //copy the source parameters to the target
                            
                            // for a brand new document we add the first set
                            if( doc1.getBondSetSize() == 0 ) {
                            	// When doc1 has no set definitions at all, the new set gets color
                            	// mode 2.
                            	doc2.setBondSetColorMode(newIndex, 2);
                            }else{
                            	doc2.setBondSetColorMode(
                                    newIndex, doc1.getBondSetColorMode(seq));
                            }
                            
                            // color mode 1: explicit RGB color
                            if (doc1.getBondSetColorMode(seq) == 1) {
                                doc2.setBondSetRGB(newIndex, doc1.getBondSetRGB(seq));
                            }
                            doc2.setBondSetThickness(newIndex, doc1.getBondSetThickness(seq));
                            //use the resulting BondSet with the free index
                            graph1.getBond(j).setSetSeq(newIndex);
                            //for simplicity: it will be used to give the next free index to be more efficient
                            usedSetIndex = newIndex;
                            setRefs[seq] = newIndex;
                        }
                    }
                } else {
                    graph1.getBond(j).setSetSeq(setRefs[seq]);
                }
			}
		}
	}
	
    /**
     * Two atom sets match when their RGB values are equal and their fonts are equal, where
     * both-null fonts also count as equal.
     */
    private static boolean isSameAtomSet(MDocument doc1, MDocument doc2, int seq1, int seq2) {
        boolean fontEquals=false; 
        if(doc1.getAtomSetFont(seq1)==null) {
            if(doc2.getAtomSetFont(seq2)==null) {
                fontEquals=true;
            }
        } else {
            fontEquals = doc1.getAtomSetFont(seq1).equals(doc2.getAtomSetFont(seq2));
        }
        return  doc1.getAtomSetRGB(seq1) == doc2.getAtomSetRGB(seq2) && fontEquals;
	}
    
	private static void mergeAtomSets(MDocument doc1, MDocument doc2) {
		MoleculeGraph graph1 = doc1.getMainMoleculeGraph();
		MoleculeGraph graph2 = doc2.getMainMoleculeGraph();
		
        // If doc2 has no atom set color mode, atom set indices in doc1 are left untouched.
        if( !doc2.isAtomSetColorModeSet() ) {
        	return;
        }
        
		int[] setRefs = new int[64];
        for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
		
		boolean[] usedSet = new boolean[64];
		int usedSetIndex = 0;
		
		for (int j = 0; j < graph2.getAtomCount(); j++) {
			int seq = graph2.getAtom(j).getSetSeq();
			if (seq >= 0) {
				usedSet[seq] = true;
            }
        }
		
		//default atom set (index = 0) will not be reseted (not merged)
		usedSet[0] = true;
		
		for (int j = 0; j < graph1.getAtomCount(); j++) {
			int seq = graph1.getAtom(j).getSetSeq();
			if (seq > 0) {
				if (setRefs[seq] == -1) {
					//it checks their AtomSets' properties
					for (int k = 0; k < doc2.getAtomSetSize() && setRefs[seq] == -1; k++) {
						// Note the argument order: doc2 and index k come first, doc1 and seq
						// second.
						if (isSameAtomSet(doc2, doc1, k, seq)) {
							setRefs[seq] = k;
							usedSet[k] = true;
							graph1.getAtom(j).setSetSeq(setRefs[seq]);
						}
					}
					
					if (setRefs[seq] == -1) {
						//create a new set index
						//find a free AtomSet index
						int newIndex = -1;
						for (int l = usedSetIndex; l <= 63 && newIndex < 0; l++) {
							newIndex = usedSet[l] ? -1 : l;
						}
						// With all 63 slots taken, the atom keeps its doc1 index unchanged.
						if (newIndex > 0 && newIndex <= 63) {
							usedSet[newIndex] = true;
							
							//copy the source parameters to the target
							
						    // for a brand new document we add the first atom set
                            if( doc1.getAtomSetSize() == 0 ) {
                            	doc2.setAtomSetColorMode(newIndex, 2);
                            }else{
						    	doc2.setAtomSetColorMode(newIndex, doc1.getAtomSetColorMode(seq));
                            }
						    						    
							// color mode 1: explicit RGB color
							if (doc1.getAtomSetColorMode(seq) == 1) {
								doc2.setAtomSetRGB(newIndex, doc1.getAtomSetRGB(seq));
							}
							doc2.setAtomSetFont(newIndex, doc1.getAtomSetFont(seq));
							
							//use the resulting AtomSet with the free index
							graph1.getAtom(j).setSetSeq(newIndex);
							usedSetIndex = newIndex;
							setRefs[seq] = newIndex;
						}
					}
				} else {
					graph1.getAtom(j).setSetSeq(setRefs[seq]);
				}
			}
		}
	}
	
	
	/**
	 * Copies atom set and bond set definitions from the source to the target document.
	 *
	 * Old atom set and bond set definitions of the target is lost!!!
	 *
	 * @param doc MDocument
	 * @param source MDocument
	 */
	public static void copySets(MDocument doc, MDocument source) {
		// Copies only sets actually referenced by an atom or bond in the source's main molecule,
		// writing to the same index. Unreferenced target sets are not cleared.
		if (source != null) {
			MoleculeGraph m = source.getMainMoleculeGraph();
			for (int j = 0; j < m.getAtomCount(); j++) {
				int seq = m.getAtom(j).getSetSeq();
				if (seq >= 0) {
					doc.setAtomSetColorMode(seq, source.getAtomSetColorMode(seq));
					if (source.getAtomSetColorMode(seq) == 1) {
						doc.setAtomSetRGB(seq, source.getAtomSetRGB(seq));
                    }
					doc.setAtomSetFont(seq, source.getAtomSetFont(seq));
                }
            }
			for (int j = 0; j < m.getBondCount(); j++) {
				int seq = m.getBond(j).getSetSeq();
				if (seq >= 0) {
					doc.setBondSetColorMode(seq, source.getBondSetColorMode(seq));
					if (source.getBondSetColorMode(seq) == 1) {
						doc.setBondSetRGB(seq, source.getBondSetRGB(seq));
                    }
					doc.setBondSetThickness(seq, source.getBondSetThickness(seq));
                }
            }
        }
    }

    /**
     * Copies the default color set from document to the document of piece.
     * A new document is created for piece if it has none.
     * @param document MDocument
     * @param piece Molecule
     */
    public static void copyDefaultSetColor(MDocument document, Molecule piece) {
            if (piece == null) {
                    return;
            }
            MDocument to = piece.getDocument();
            if (to == null) {
                    // The created document is attached to piece only if the MDocument constructor
                    // does so; here it is just a local variable.
                    to = new MDocument(piece);
            }
            if (document != null && document.isAtomSetColorModeSet()) {
                    to.setAtomSetColorMode(0,
                                    document.getAtomSetColorMode(0));
                    if (document.getAtomSetColorMode(0) == 1) {
                            to.setAtomSetRGB(0, document.getAtomSetRGB(0));
                    }
                    to.setAtomSetFont(0, document.getAtomSetFont(0));
                    to.setBondSetColorMode(0,
                                    document.getBondSetColorMode(0));
                    if (document.getBondSetColorMode(0) == 1) {
                            to.setBondSetRGB(0, document.getBondSetRGB(0));
                    }
                    to.setBondSetThickness(0, document.getBondSetThickness(0));
            }
    }

}
