/*
 * Static helpers that finish turning parsed document data into an MDocument. They validate
 * page-setting strings, decode color, font and thickness tables keyed by set sequence number, and
 * then resolve cross references between graphical objects and atoms once every object has been
 * read. Atom references of the form m<i>.a<j> are resolved through findMol, which numbers
 * molecules across reactions and R-group structures in document order. endObjectReading wires up
 * deferred points and drops objects that fail validation, and postProcessDocument adjusts the main
 * molecule afterwards.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parser for MDocument based formats
 */
public class DocumentReader {

    /**
     * A missing value disables multipage mode; otherwise only true or false, in any letter case,
     * is accepted and anything else fails the import.
     */
    static void setPageEnabled(PageSettings pageSettings, String val)
            throws MolFormatException {
        if (val == null) {
            pageSettings.setEnabled(false);
        } else if (val.toLowerCase().equalsIgnoreCase("true")) {
            pageSettings.setEnabled(true);
        } else if (val.toLowerCase().equalsIgnoreCase("false")) {
            pageSettings.setEnabled(false);
        } else {
            throw new MolFormatException("MDocument property \" multipageEnabled\" is in bad format, boolean expected.");
        }
    }

    /**
     * The file stores the page as a one-based number while PageSettings takes a zero-based index,
     * so the text 3 selects index 2. An absent value leaves the setting unchanged, and zero or
     * negative numbers are rejected.
     */
    static void setSelectedPage(PageSettings pageSettings, String val)
            throws MolFormatException {
        if (val != null) {
            int pageNumber = 0;
            try {
                pageNumber = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad format, integer expected.");
            }
            if (pageNumber <= 0) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad format, positive integer expected.");
            }
            pageSettings.setSelectedPage(pageNumber - 1);
        }
    }

    /**
     * Column and row counts may be zero but not negative; a null value leaves the current count
     * untouched.
     */
    static void setColumnCount(PageSettings pageSettings, String val)
            throws MolFormatException {
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad format, integer expected.");
            }
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setColumnCount(count);
        }
    }

    /**
     * Follows the same rules as setColumnCount: null keeps the current value and 0 is accepted.
     */
    static void setRowCount(PageSettings pageSettings, String val)
            throws MolFormatException {
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad format, integer expected.");
            }
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setRowCount(count);
        }
    }

    /**
     * Expects the table built by readSetRGB: row 0 holds set sequence numbers, row 1 the color
     * mode and row 2 the color. Mode 1 means an explicit color was given, so the RGB is stored;
     * modes 0 and 2 only set the color mode.
     */
    static void setAtomSetRGB(MDocument doc, final int[][] atomSetRGB) {
        if (atomSetRGB != null) {
            for (int i = 0; i < atomSetRGB[0].length; ++i) {
                int seq = atomSetRGB[0][i];
                int cmode = atomSetRGB[1][i];
                if (cmode == 1) {
                    doc.setAtomSetRGB(seq, atomSetRGB[2][i]);
                } else {
                    doc.setAtomSetColorMode(seq, cmode);
                }
            }
        }
    }

    /**
     * Null keys are skipped; each remaining entry assigns its font to the atom set with that
     * sequence number.
     */
    static void setAtomSetFont(MDocument doc, final Map<Integer, MFont> atomSetFont) {
        if (atomSetFont != null) {
            Iterator<Integer> it = atomSetFont.keySet().iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                if (key != null) {
                    MFont mf = atomSetFont.get(key);
                    doc.setAtomSetFont(key.intValue(), mf);
                }
            }
        }
    }

    /**
     * Uses the same table layout and mode rule as setAtomSetRGB, applied to bond sets.
     */
    static void setBondSetRGB(MDocument doc, final int[][] bondSetRGB) {
        if (bondSetRGB != null) {
            for (int i = 0; i < bondSetRGB[0].length; ++i) {
                int seq = bondSetRGB[0][i];
                int cmode = bondSetRGB[1][i];
                if (cmode == 1) {
                    doc.setBondSetRGB(seq, bondSetRGB[2][i]);
                } else {
                    doc.setBondSetColorMode(seq, cmode);
                }
            }
        }
    }

    /**
     * Extra labels carry two colors, read from rows 2 and 3 of a table built with nRGBs set to 2.
     * Unlike the atom and bond variants, the color mode is also stored explicitly when it is 1.
     */
    static void setExtraLabelSetRGB(MDocument doc, final int[][] extraLabelSetRGB) {
        if (extraLabelSetRGB != null) {
            for (int i = 0; i < extraLabelSetRGB[0].length; ++i) {
                int seq = extraLabelSetRGB[0][i];
                int cmode = extraLabelSetRGB[1][i];
                if (cmode == 1) {
                    doc.setExtraLabelSetRGBs(seq, extraLabelSetRGB[2][i], extraLabelSetRGB[3][i]);
                    doc.setExtraLabelSetColorMode(seq, cmode);
                } else {
                    doc.setExtraLabelSetColorMode(seq, cmode);
                }
            }
        }
    }

    /**
     * Each non-null key sets the line thickness of the bond set with that sequence number.
     */
    static void setBondSetThickness(MDocument doc, Map<Integer, Double> bondSetLT) {
        if (bondSetLT != null) {
            Iterator<Integer> it = bondSetLT.keySet().iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                if (key != null) {
                    doc.setBondSetThickness(key.intValue(), bondSetLT.get(key).doubleValue());
                }
            }
        }
    }

    /**
     * Parses seq:value tokens separated by commas or whitespace into a table with one column per
     * token. Row 0 holds the sequence number, row 1 the mode (1 for a #hex color, 0 for D, 2 for
     * N) and rows 2 onward the colors. For example 3:#ff0000,5:D with nRGBs 1 gives seq {3,5},
     * mode {1,0} and color 0xff0000 in the first column. A null value yields null so callers can
     * skip the property.
     */
    static int[][] readSetRGB(String val, String propname, int nRGBs) throws MolFormatException {
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        int[][] rgb = new int[2 + nRGBs][n];
        for (int i = 0; i < n; ++i) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            // A non-numeric sequence number surfaces as NumberFormatException rather than
            // MolFormatException.
            rgb[0][i] = Integer.parseInt(s.substring(0, k));
            s = s.substring(k + 1);
            if (s.charAt(0) == '#') {
                rgb[1][i] = 1;
                String cstr = s.substring(1);
                if (nRGBs == 1) {
                    rgb[2][i] = Integer.parseInt(cstr, 16);
                } else {
                    // assume that there are nRGBs rgbs separated by |#
                    int len = cstr.length();
                    int k1 = 0;
                    int k2;
                    // Splits on the |# separator. For 2:#ff|#00ff00 with nRGBs 2, cstr is
                    // ff|#00ff00: the first pass reads ff (255) up to index 2 and k1 becomes 4,
                    // then the second pass finds no separator and reads 00ff00 to the end. If
                    // there are fewer colors than nRGBs, the remaining rows stay 0.
                    for (int j = 0; j < nRGBs && k1 < len; ++j) {
                        k2 = cstr.indexOf("|#", k1);
                        if (k2 == -1) {
                            k2 = len;
                        }
                        rgb[2 + j][i] = Integer.parseInt(cstr.substring(k1, k2), 16);
                        k1 = k2 + 2;
                    }
                }
            } else if (s.equals("D")) {
                rgb[1][i] = 0;
            } else if (s.equals("N")) {
                rgb[1][i] = 2;
            } else {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format, hexadecimal number expected");
            }
        }
        return rgb;
    }

    /**
     * Replaces the temporary placeholder points of polylines, which only carry the id of the line
     * or rectangle they stick to, with sticky points bound to the real objects looked up in
     * objHash. This must run after every object is read so that the referenced ids are present.
     * The point array is written back only when something was replaced.
     */
    static void initRectanglePoints(MDocument doc, Map<String, MObject> objHash) {
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            if (o instanceof MPolyline) {
                MPolyline pl = (MPolyline) o;
                MPoint[] points = pl.getPoints();
                boolean changed = false;
                for (int j = 0; j < points.length; ++j) {
                    if (points[j] instanceof MTempMidPoint) {
                        MTempMidPoint p = (MTempMidPoint) points[j];
                        String ref = p.lineRef;
                        MPolyline l = (MPolyline) objHash.get(ref);
                        int pos = p.getPositionInPolyline();
                        points[j] = new MMidPoint.Sticky(l, pos);
                        changed = true;
                    } else if (points[j] instanceof MTempRectanglePoint) {
                        MTempRectanglePoint p = (MTempRectanglePoint) points[j];
                        String ref = p.rectRef;
                        MRectangle r = (MRectangle) objHash.get(ref);
                        int pos = p.getPositionInRect();
                        points[j] = new MRectanglePoint.Sticky(r, pos);
                        changed = true;
                    }
                }
                if (changed) {
                    pl.setPoints(points);
                }
            }
        }
    }

    // this method makes sure that the molecules get number m1, m2, ...
    // in the correct order if they appear in an RxnMolecule or an RgMolecule

    static MoleculeGraph findMol(MDocument doc, int im) {
        int i, j, k, count;

        // Walks the document's chemical structures in order, counting every molecule a reference
        // could address, and returns the one whose zero-based position equals im. A reaction
        // contributes all its sub-molecules as counted by MoleculeReader; an R-group structure
        // contributes its root, then each R-group member in group and member order; any other
        // structure counts once. For example, a plain molecule followed by an R-group structure
        // with one group of two members numbers them 0, 1 (root), 2 and 3.
        count = 0;
        for (i = 0; i < doc.getObjectCount(); ++i) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) mo;
                MoleculeGraph m = mcs.getMoleculeGraph();
                if (m instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule) m;
                    Molecule mm = MoleculeReader.findInRxn(count, rxn, im);
                    if (mm != null) {
                        return mm;
                    } else {
                        count += MoleculeReader.countSubMolecules(rxn);
                    }
                } else if (m instanceof RgMolecule) {
                    RgMolecule rgmol = (RgMolecule) m;
                    Molecule root = rgmol.getRoot();
                    if (root instanceof RxnMolecule) {
                        RxnMolecule rxn = (RxnMolecule) root;
                        Molecule mm = MoleculeReader.findInRxn(count, rxn, im);
                        if (mm != null) {
                            return mm;
                        } else {
                            count += MoleculeReader.countSubMolecules(rxn);
                        }
                    } else {
                        if (count == im) {
                            return root;
                        }
                        ++count;
                    }
                    for (j = 0; j < rgmol.getRgroupCount(); ++j) {
                        for (k = 0; k < rgmol.getRgroupMemberCount(j); ++k) {
                            if (count == im) {
                                return rgmol.getRgroupMember(j, k);
                            }
                            ++count;
                        }
                    }
                } else {
                    if (count == im) {
                        return m;
                    }
                    ++count;
                }
            }
        }
        // Returns null when im is past the last countable molecule, which callers treat as an
        // unknown reference.
        return null;
    }

    /**
     * Turns references like m2 and a5 into zero-based indices 1 and 4 after checking their
     * prefixes and that both numbers are at least 1. It then looks the atom up in the molecule
     * found by findMol; a null result means no molecule has that number.
     */
    static MolAtom findAtom(MDocument doc, String sm, String sa) throws MolFormatException {
        if (!sm.startsWith("m")) {
            throw new MolFormatException("molecule reference " + sm +
                    " does not start with character `m'");
        }
        if (!sa.startsWith("a")) {
            throw new MolFormatException("atom reference " + sa +
                    " does not start with character `a'");
        }

        int im = Integer.parseInt(sm.substring(1));
        int ia = Integer.parseInt(sa.substring(1));
        if (im < 1 || ia < 1) {
            throw new MolFormatException("molecule or atom number less than 1");
        }
        im--;
        ia--;

        MoleculeGraph m = findMol(doc, im);
        return m != null ? m.getAtom(ia) : null;
    }

    /**
     * The list alternates a base point and its atom reference string, such as m1.a3, so it is
     * walked in steps of two. Each base point is bound to the referenced atom and to the second
     * point of the electron-flow arrow whose first point is that very object. An unresolved atom,
     * or a base point owned by no arrow, fails the import.
     */
    static void setEFlowBasePoints(MDocument doc, List<Object> eflowBasePointVector) throws MolFormatException {
        int i, j;

        for (i = 0; i < eflowBasePointVector.size(); i += 2) {
            MEFlowBasePoint p = (MEFlowBasePoint) eflowBasePointVector.get(i);
            String atomRef = (String) eflowBasePointVector.get(i + 1);
            StringTokenizer st = new StringTokenizer(atomRef, ".");
            String sm = st.nextToken();
            String sa = st.nextToken();
            MolAtom atom;
            if ((atom = findAtom(doc, sm, sa)) == null) {
                throw new MolFormatException("cannot find atom \"" + atomRef + "\"");
            }
            boolean found = false;
            for (j = 0; j < doc.getObjectCount(); ++j) {
                MObject o = doc.getObject(j);
                if (o instanceof MEFlow) {
                    MEFlow ef = (MEFlow) o;
                    if (ef.getPointRef(0, null) == p) {
                        p.setStartEnd(atom, ef.getPointRef(1, null));
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                throw new MolFormatException("cannot find containing electron flow arrow" +
                        " for " + p);
            }
        }
    }

    /**
     * Also walks pairs of point and text, but here the text holds several whitespace-separated
     * m<i>.a<j> references. All of them must resolve before the atoms are set on the point, so one
     * bad reference aborts without a partial update of that point.
     */
    static void setAtomSetPoints(MDocument doc, List<Object> atomSetPointVector) throws MolFormatException {
        int i, j;

        for (i = 0; i < atomSetPointVector.size(); i += 2) {
            MAtomSetPoint p = (MAtomSetPoint) atomSetPointVector.get(i);
            String atomRefs = (String) atomSetPointVector.get(i + 1);
            StringTokenizer st = new StringTokenizer(atomRefs);
            int n = st.countTokens();
            MolAtom atoms[] = new MolAtom[n];
            for (j = 0; j < n; ++j) {
                String s = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(s, ".");
                String sm = st2.nextToken();
                String sa = st2.nextToken();
                if ((atoms[j] = findAtom(doc, sm, sa)) == null) {
                    throw new MolFormatException("cannot find atom \"" + s + "\"");
                }
            }
            p.setAtoms(atoms);
        }
    }

    /**
     * Adds the collected objects to the document in list order without further checks.
     */
    static void setMElectronContainerPoints(MDocument doc, List<Object> melectronContainerPointVector) {
        for (Object mo : melectronContainerPointVector) {
            doc.addObject((MObject) mo);
        }
    }

    static void endObjectReading(MDocument doc, Map<String, MObject> objHash,
                                 List<Object> atomSetPointVector, List<Object> eflowBasePointVector, List<Object> melectronPointVector)
            throws MolFormatException {
        // Atom-set points are resolved before the electron container points are added, and those
        // points are added only when atom-set points were collected at all.
        if (atomSetPointVector != null) {
            setAtomSetPoints(doc, atomSetPointVector);
            if (melectronPointVector != null) {
                setMElectronContainerPoints(doc, melectronPointVector);
            }
        }
        if (eflowBasePointVector != null) {
            setEFlowBasePoints(doc, eflowBasePointVector);
        }
        // Sticky points are bound before validation so that polylines are checked with their real
        // anchor objects.
        initRectanglePoints(doc, objHash);

        for (int i = 0; i < doc.getObjectCount(); ++i) {
            // Each object is asked to validate itself against the document, and those reporting
            // false are removed.
            if (!doc.getObject(i).checkValidity(doc, null)) {
                doc.removeObject(i);
                // the next object has moved to index i
                i--;
            }
        }
    }

    /**
     * A negative value from the document means the atom's extra label set has no color, so the
     * atom keeps its current label color.
     */
    static void assignExtraLabelColors(MDocument doc, Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            int seq = atom.getExtraLabelSetSeq();
            long rgb = doc.getExtraLabelSetRGBs(seq);
            if (rgb < 0) {
                rgb = 0;
            } else {
                atom.setExtraLabelColor(rgb);
            }
        }
    }

    /**
     * Expects the main molecule graph to be a Molecule. S-group parents are recalculated first;
     * then each superatom S-group recomputes its attachment points and rechecks the valence of its
     * atoms, since both depend on the attachment data.
     */
    static void postProcessDocument(MDocument doc, boolean useSgroupAPO) {
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        mol.setGUIContracted(false);
        MoleculeUtil.calculateSgroupAttachParent(mol);
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup) sg;
                // recalculate the attachment points of the superatom S-group
                sup.calculateAttachmentPoints();
                for (MolAtom atom : sup.getAtomArray()) {
                    atom.valenceCheck();
                }
            }
        }
        // R-group attachments are converted only when useSgroupAPO is false. General attachment
        // conversion runs on the graph union in either case, and coordinate-dependent properties
        // are refreshed last.
        if (!useSgroupAPO) {
            MolImportUtil.convertRgroupAttachments(mol);
        }
        MolImportUtil.convertAttachments(mol.getGraphUnion());
        assignExtraLabelColors(doc, mol);
        mol.revalidateCoordDependentProps();
    }

}
