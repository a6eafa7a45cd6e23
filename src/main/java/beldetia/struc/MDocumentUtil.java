/*
 * Helper routines for finding an atom's document or the chemical-struct object of a molecule
 * graph, and for merging the atom and bond set styling of one document into another. An instance
 * wraps a single document and only forwards temporary-object storage to it, while the static
 * methods work on documents passed in. fuseColoring renumbers conflicting source sets to free
 * destination indices and rewrites the source atoms and bonds, whereas fuseSets copies set styles
 * index for index without renumbering.
 */
package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;

public class MDocumentUtil implements Serializable
{
    private static final long serialVersionUID = 12600100100892L;
    /**
     * The wrapped document; both instance methods delegate to it, and nothing here checks it for
     * null.
     */
    private final MDocument doc;

    public MDocumentUtil(MDocument doc) {
        this.doc = doc;
    }

    public MDocumentCloneable getTemporaryObject(String ID) {
        return doc.getTemporaryObject(ID);
    }

    /**
     * The cast makes any non-null value that is not an MDocumentCloneable fail with
     * ClassCastException before the document is touched.
     */
    public void storeTemporaryObject(String ID, Object value) {
        doc.storeTemporayObject(ID, (MDocumentCloneable) value);
    }

    /**
     * Walks up at most two parent levels: first the parent's document, then the grandparent's.
     * When neither has one, a new MDocument is built around the parent (if there is no
     * grandparent) or the grandparent, so the result is non-null whenever the atom has a parent.
     */
    public static MDocument getDocumentOfAtom(MolAtom atom) {
        MDocument doc;
        if (atom.getParent() == null) {
            // in case of detached atoms there exists no parent
            return null;
        }

        doc = atom.getParent().getDocument();
        if (doc == null) {
            if (atom.getParent().getParent() != null) {
                doc = atom.getParent().getParent().getDocument();
            } else {
                // There is no document at all, so a dummy document is
                // returned to avoid null pointers.
                doc = new MDocument(atom.getParent());
            }
            // Reached when a grandparent exists but has no document, so this fallback wraps the
            // grandparent rather than the parent.
            if(doc==null)
                doc = new MDocument(atom.getParent().getParent());
        }
        return doc;
    }

    /**
     * Returns the first chemical struct in the document's object list whose graph is the same
     * instance as mol, or null when none matches.
     */
    public static MChemicalStruct getMChemicalStruct(MDocument doc, MoleculeGraph mol) {
        for (MObject object : doc.objects) {
            if (object instanceof MChemicalStruct) {
                if (((MChemicalStruct) object).getMoleculeGraph() == mol) {
                    return (MChemicalStruct)object;
                }
            }
        }
        return null;
    }

    /**
     * This function is used to fuse one document with another in a way that
     * the two documents do not influence the sets of each other when merged.
     * Merging two documents with the same set IDs causes conflict since atoms
     * of both documents could refer to the same set ID.
     *
     * @param destination The destination document. Free set IDs will be taken
     * from this document.
     * @param source The source document. Set IDs that do not conflict with
     * the set IDs of the destination document will be retained, remaining
     * set IDs (which are in conflict) will be converted to unique set IDs
     * from the free set ID range of the destination document.
     */
    public static void fuseColoring(MDocument destination,
                                     MDocument source) {
        MoleculeGraph molecule = source.getMainMoleculeGraph();

        // Maps a source set index to its new destination index. An index whose styling already
        // matches the destination gets no entry, so its atoms keep that index.
        HashMap<Integer, Integer> seqIds = new HashMap<Integer, Integer>();
        for (MolAtom atom : molecule.getAtomArray()) {
            int seqId = atom.getSetSeq();
            // Set index 0 is skipped in both passes and is never renumbered.
            if (seqId != 0) {
                if (!seqIds.containsKey(seqId)) {
                    if (!isSameAtomColoring(destination, source, seqId)) {
                        // Example: source atoms in set 3 have an RGB that differs from destination
                        // set 3. If the destination reports 7 as free, set 7 receives the source's
                        // mode, font and RGB, and the second loop moves those atoms from 3 to 7.
                        int newSeqId = destination.getFreeAtomSetIndex();
                        destination.setAtomSetColorMode(newSeqId, source.getAtomSetColorMode(seqId));
                        destination.setAtomSetFont(newSeqId, source.getAtomSetFont(seqId));
                        destination.setAtomSetRGB(newSeqId, source.getAtomSetRGB(seqId));

                        seqIds.put(seqId, newSeqId);
                    }
                }
            }
        }
        for (MolAtom atom : molecule.getAtomArray()) {
            int seqId = atom.getSetSeq();
            if (seqId != 0) {
                if (seqIds.containsKey(seqId)) {
                    atom.setSetSeq(seqIds.get(seqId));
                }
            }
        }

        // Bond sets have their own index range, so the map is emptied before the bond passes,
        // which mirror the atom passes with thickness in place of font.
        seqIds.clear();
        for (MolBond bond : molecule.bonds()) {
            int seqId = bond.getSetSeq();
            if (seqId != 0) {
                if (!seqIds.containsKey(seqId)) {
                    if (!isSameBondColoring(destination, source, seqId)) {
                        int newSeqId = destination.getFreeBondSetIndex();
                        destination.setBondSetColorMode(newSeqId, source.getBondSetColorMode(seqId));
                        destination.setBondSetThickness(newSeqId, source.getBondSetThickness(seqId));
                        destination.setBondSetRGB(newSeqId, source.getBondSetRGB(seqId));

                        seqIds.put(seqId, newSeqId);
                    }
                }
            }
        }
        for (MolBond bond : molecule.bonds()) {
            int seqId = bond.getSetSeq();
            if (seqId != 0) {
                if (seqIds.containsKey(seqId)) {
                    bond.setSetSeq(seqIds.get(seqId));
                }
            }
        }
    }

    /**
     * Copies each source set onto the same destination index with no renumbering, and returns
     * without doing anything if either document is null. Mode 0, a null color or font, RGB -1 and
     * thickness 0 are not copied, so the destination keeps its own value in those cases.
     */
    public static void fuseSets(MDocument destination, MDocument source) {
        if (destination == null || source == null) {
            return;
        }

        for(int i=0;i<source.getAtomSetSize();i++)
        {
            int colorMode = source.getAtomSetColorMode(i);
            if(colorMode!=0)
            {
                destination.setAtomSetColorMode(i, colorMode);
            }

            Color setColor = source.getAtomSetColor(i);
            if(setColor!=null)
            {
                destination.setAtomSetRGB(i, setColor.getRGB());
            }

            // This runs after the Color-derived write, so when both values are present the raw RGB
            // is the one left in the destination.
            int setRGB = source.getAtomSetRGB(i);
            if(setRGB!=-1)
            {
                destination.setAtomSetRGB(i, setRGB);
            }

            MFont setFont = source.getAtomSetFont(i);
            if (setFont != null) {
                destination.setAtomSetFont(i, setFont);
            }
        }

        for(int i=0;i<source.getBondSetSize();i++)
        {
            int colorMode = source.getBondSetColorMode(i);
            if(colorMode!=0)
            {
                destination.setBondSetColorMode(i, colorMode);
            }

            Color setColor = source.getBondSetColor(i);
            if (setColor != null) {
                destination.setBondSetRGB(i, setColor.getRGB());
            }

            int setRGB = source.getBondSetRGB(i);
            if(setRGB!=-1)
            {
                destination.setBondSetRGB(i, setRGB);
            }

            double setThickness = source.getBondSetThickness(i);
            if(setThickness!=0.)
            {
                destination.setBondSetThickness(i, setThickness);
            }
        }
    }

    /**
     * The sets count as the same only when color mode, font and RGB are all equal at this index in
     * both documents. Any difference makes fuseColoring allocate a new destination set.
     */
    private static boolean isSameAtomColoring(
            MDocument document1, MDocument document2, int seqId) {
        boolean isSamecoloring = true;
        isSamecoloring &= (document1.getAtomSetColorMode(seqId) ==
                           document2.getAtomSetColorMode(seqId));
        isSamecoloring &= (document1.getAtomSetFont(seqId) ==
                           document2.getAtomSetFont(seqId));
        isSamecoloring &= (document1.getAtomSetRGB(seqId) ==
                           document2.getAtomSetRGB(seqId));
        return isSamecoloring;
    }

    private static boolean isSameBondColoring(
            MDocument document1, MDocument document2, int seqId) {
        boolean isSamecoloring = true;
        isSamecoloring &= (document1.getBondSetColorMode(seqId) ==
                           document2.getBondSetColorMode(seqId));
        isSamecoloring &= (document1.getBondSetThickness(seqId) ==
                           document2.getBondSetThickness(seqId));
        isSamecoloring &= (document1.getBondSetRGB(seqId) ==
                           document2.getBondSetRGB(seqId));
        return isSamecoloring;
    }
}
