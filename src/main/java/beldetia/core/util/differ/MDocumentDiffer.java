/*
 * Compares two molecule documents and returns a text message describing the first difference
 * found, or null when none is found. The diff method first compares atom and bond counts of the
 * main graphs, then walks atoms and bonds by index. For each, it checks per-set display settings
 * that the document stores under the element's set sequence number: color mode, color and font for
 * atoms; color mode, color and thickness for bonds. It then pairs the documents' extra objects by
 * index and hands each pair to a separate object differ. Six flags, all false by default, let a
 * caller skip single checks; diff reads them on every call.
 */
package beldetia.core.util.differ;

import static beldetia.core.util.differ.DifferUtils.getAttributeDifferenceString;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

class MDocumentDiffer {

    /**
     * Each ignore flag, when true, makes diff skip one kind of per-element check; each is set
     * through the method of the same name.
     */
    private boolean ignoreAtomSetColorMode = false;

    private boolean ignoreAtomSetColors = false;

    private boolean ignoreAtomSetFonts = false;

    private boolean ignoreBondSetColorMode = false;

    private boolean ignoreBondSetColors = false;

    private boolean ignoreBondSetThickness = false;

    /**
     * Returns difference of two MDocuments as a String.
     * @return difference or null
     */
    String diff(MDocument mdoc1, MDocument mdoc2) {
        // Two null documents count as having no difference, so equals returns true for them.
        if (mdoc1 == null && mdoc2 == null) {
            return null;
        } else if (mdoc1 != null && mdoc2 != null) {
            MoleculeGraph mg1 = mdoc1.getMainMoleculeGraph();
            MoleculeGraph mg2 = mdoc2.getMainMoleculeGraph();
            // Atom and bond counts are checked first, then atoms and bonds are paired by index, so
            // the two main graphs are assumed to have matching atom and bond order.
            if (mg1.getAtomCount() != mg2.getAtomCount()) {
                // For example, 5 atoms against 6 returns a "number of atoms" message with 5 and 6,
                // and no element is compared.
                return getAttributeDifferenceString("number of atoms", mg1.getAtomCount(), mg2.getAtomCount());
            }
            if (mg1.getBondCount() != mg2.getBondCount()) {
                return getAttributeDifferenceString("number of bonds", mg1.getBondCount(), mg2.getBondCount());
            }
            // Within one atom the order is color mode, then color, then font, and the first
            // non-null result is returned at once. So if atom 0 differs in color, a font
            // difference on atom 0 or anything on atom 1 is never reported.
            for (int i = 0; i < mg1.getAtomCount(); i++) {
                if (!ignoreAtomSetColorMode) {
                    String result = compareAtomSetColorMode(mdoc1, mdoc2, mg1.getAtom(i), mg2.getAtom(i));
                    if (result != null) {
                        return result;
                    }
                }
                if (!ignoreAtomSetColors) {
                    String result = compareAtomSetColors(mdoc1, mdoc2, mg1.getAtom(i), mg2.getAtom(i));
                    if (result != null) {
                        return result;
                    }
                }
                if (!ignoreAtomSetFonts) {
                    String result = compareAtomSetFonts(mdoc1, mdoc2, mg1.getAtom(i), mg2.getAtom(i));
                    if (result != null) {
                        return result;
                    }
                }
            }
             // Bonds are reached only when every atom passes all enabled checks.
             for (int i = 0; i < mg1.getBondCount(); i++) {
                if (!ignoreBondSetColorMode) {
                    String result = compareBondSetColorMode(mdoc1, mdoc2, mg1.getBond(i), mg2.getBond(i));
                    if (result != null) {
                        return result;
                    }
                }
                if (!ignoreBondSetColors) {
                    String result = compareBondSetColors(mdoc1, mdoc2, mg1.getBond(i), mg2.getBond(i));
                    if (result != null) {
                        return result;
                    }
                }
                if (!ignoreBondSetThickness) {
                    String result = compareBondSetThickness(mdoc1, mdoc2, mg1.getBond(i), mg2.getBond(i));
                    if (result != null) {
                        return result;
                    }
                }
            }
            // The object count is compared only after all atom and bond checks pass.
            if (mdoc1.getObjectCount() != mdoc2.getObjectCount()) {
                return getAttributeDifferenceString("number of MObjects", mdoc1.getObjectCount(), mdoc2.getObjectCount());
            }
            for (int i = 0; i < mdoc1.getObjectCount(); i++) {
                // A new factory is created for each pair; objects are matched purely by index
                // position.
                String diff = new MObjectDifferFactory().diff(mdoc1.getObject(i), mdoc2.getObject(i));
                if (diff != null) {
                    return diff;
                }
            }
            return null;

        } else {
            // Exactly one side is null here; the message puts "null" on that side.
            return mdoc1 == null ? DifferUtils.getAttributeDifferenceString("document", "null", "not null") :
                DifferUtils.getAttributeDifferenceString("document", "not null", "null");
        }
    }

    /**
     * Returns true if the two MDocuments equals,
     * For detailed result, check the {@link #diff} method.
     */
    boolean equals(MDocument mdoc1, MDocument mdoc2) {
        // Any message from diff, including one for a single null document, makes this false.
        return diff(mdoc1, mdoc2) == null;
    }


   /**
    * Fonts are looked up by each atom's set sequence number in its own document. Both null means
    * no difference, one null is a difference, and otherwise MFont.equals decides.
    */
   private String compareAtomSetFonts(MDocument mdoc1, MDocument mdoc2, MolAtom atom1, MolAtom atom2) {
        MFont fontOfAtom1 = mdoc1.getAtomSetFont(atom1.getSetSeq());
        MFont fontOfAtom2 = mdoc2.getAtomSetFont(atom2.getSetSeq());
        if (fontOfAtom1 == null && fontOfAtom2 == null) {
            return null;
        } else if (fontOfAtom1 != null && fontOfAtom2 != null) {
            if (!fontOfAtom1.equals(fontOfAtom2)) {
                return getAttributeDifferenceString("document atomSetFonts", fontOfAtom1, fontOfAtom2);
            } else {
                return null;
            }
        } else {
            return getAttributeDifferenceString("document atomSetFonts", fontOfAtom1, fontOfAtom2);
        }
   }

    void ignoreAtomSetFonts(boolean ignore) {
        this.ignoreAtomSetFonts = ignore;
    }

   private String compareAtomSetColors(MDocument mdoc1, MDocument mdoc2, MolAtom atom1, MolAtom atom2) {
        // Only the low 24 bits are compared, so values that differ just in the top byte count as
        // equal, e.g. 0xFF112233 and 0x00112233. The message still reports the unmasked values.
        if ((mdoc1.getAtomSetRGB(atom1.getSetSeq()) & 0xffffff) != (mdoc2.getAtomSetRGB(atom2.getSetSeq()) & 0xffffff)) {
            return getAttributeDifferenceString("document atomSetColor",
                                                mdoc1.getAtomSetRGB(atom1.getSetSeq()),
                                                mdoc2.getAtomSetRGB(atom2.getSetSeq()));
        }
        return null;
   }

    void ignoreAtomSetColors(boolean ignore) {
        this.ignoreAtomSetColors = ignore;
    }

   protected String compareAtomSetColorMode(MDocument mdoc1, MDocument mdoc2, MolAtom atom1, MolAtom atom2) {
        // The two modes are compared with != and the unchanged values are passed to the message.
        if (mdoc1.getAtomSetColorMode(atom1.getSetSeq()) != (mdoc2.getAtomSetColorMode(atom2.getSetSeq()))) {
            return getAttributeDifferenceString("document atomSetColorMode",
                                                mdoc1.getAtomSetColorMode(atom1.getSetSeq()),
                                                mdoc2.getAtomSetColorMode(atom2.getSetSeq()));
        }
        return null;
    }

    void ignoreAtomSetColorMode(boolean ignore) {
        this.ignoreAtomSetColorMode = ignore;
    }

    protected String compareBondSetColorMode(MDocument mdoc1, MDocument mdoc2, MolBond bond1, MolBond bond2) {
         // Same pattern as the atom color mode check, using each bond's set sequence number in its
         // own document.
         if (mdoc1.getBondSetColorMode(bond1.getSetSeq()) != (mdoc2.getBondSetColorMode(bond2.getSetSeq()))) {
             return getAttributeDifferenceString("document bondSetColorMode",
                                                 mdoc1.getBondSetColorMode(bond1.getSetSeq()),
                                                 mdoc2.getBondSetColorMode(bond2.getSetSeq()));
         }
         return null;
     }

    void ignoreBondSetColorMode(boolean ignore) {
        this.ignoreBondSetColorMode = ignore;
    }

    private String compareBondSetColors(MDocument mdoc1, MDocument mdoc2, MolBond bond1, MolBond bond2) {
        // As with atom colors, only the low 24 bits are compared, and the full values appear in
        // the message.
        if ((mdoc1.getBondSetRGB(bond1.getSetSeq()) & 0xffffff) != (mdoc2.getBondSetRGB(bond2.getSetSeq()) & 0xffffff)) {
            return getAttributeDifferenceString("document bondSetColor",
                                                mdoc1.getBondSetRGB(bond1.getSetSeq()),
                                                mdoc2.getBondSetRGB(bond2.getSetSeq()));
        }
        return null;
    }

    void ignoreBondSetColors(boolean ignore) {
        this.ignoreBondSetColors = ignore;
    }

    private String compareBondSetThickness(MDocument mdoc1, MDocument mdoc2, MolBond bond1, MolBond bond2) {
         // Thicknesses are compared with !=, so any inequality of the returned values is reported.
         if (mdoc1.getBondSetThickness(bond1.getSetSeq()) != (mdoc2.getBondSetThickness(bond2.getSetSeq()))) {
             return getAttributeDifferenceString("document bondSetThickness",
                                                 mdoc1.getBondSetThickness(bond1.getSetSeq()),
                                                 mdoc2.getBondSetThickness(bond2.getSetSeq()));
         }
         return null;
    }

    /**
     * As with the other setters, the new value applies from the next diff or equals call.
     */
    void ignoreBondSetThickness(boolean ignore) {
        this.ignoreBondSetThickness = ignore;
    }


}
