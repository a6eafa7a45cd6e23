/*
 * Turns parsed CML S-group attributes (role names, space-separated atom id lists, connectivity
 * strings, titles, charge locations and sgroup reference lists) into Sgroup objects bound to a
 * Molecule. Atom ids are looked up first in the ParsedData id map and then in an outer map, and an
 * unknown id raises MolFormatException. Most builders take an existing Sgroup sg, detach the
 * selected atoms from it, ungroup it, and attach the atoms to a newly built Sgroup. Several of
 * them store the result under its id in a shared id-to-Sgroup map and add it as a child of a
 * parent Sgroup when one is given. rearrangeSgroups finally reorders the molecule's S-groups by
 * the number in "sg<n>" ids.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class reads S-groups from the input.
 */

public class SgroupReader {

    /**
     * The string is lower-cased first, so case does not matter; the prefix selects the
     * connectivity code and a trailing "f" separately sets the flipped flag. For example "HTF"
     * becomes "htf", which gives code 2 and flipped; a null string or an unknown prefix leaves
     * connectivity unchanged.
     */
    static void readConnectivity(String connect, RepeatingUnitSgroup csg) {
        if (connect != null) {
            connect = connect.toLowerCase();
            if (connect.startsWith("hh")) {
                csg.setConnectivity(1);
            } else if (connect.startsWith("ht")) {
                csg.setConnectivity(2);
            } else if (connect.startsWith("eu")) {
                csg.setConnectivity(0);
            }
            if (connect.endsWith("f")) {
                csg.setFlipped(true);
            }
        }
    }

    /**
     * This only acts when there is at least one atom and the first atom's parent is a Molecule.
     * The atoms are detached from sg before sg is ungrouped, and only then attached to csg.
     */
    static void setParentSgroup(MolAtom[] patoms, RepeatingUnitSgroup csg, Sgroup sg) {
        if (patoms.length != 0 && patoms[0].getParent() instanceof Molecule) {
            Molecule pmol = (Molecule) patoms[0].getParent();
            for (int i = 0; i < patoms.length; i++) {
                pmol.setSgroupParent(patoms[i], sg, false);
            }
            pmol.ungroupSgroup(sg);
            for (int i = 0; i < patoms.length; i++) {
                pmol.setSgroupParent(patoms[i], csg, true);
            }
        }
    }

    /**
     * Maps the three copolymer role names to sub-type codes; any other name, including
     * "CopolymerSgroup", gives 0.
     */
    static int getSubTypeFromName(String name) {
        if (name.equals("AlternatingCopolymerSgroup")) {
            return 1;
        } else if (name.equals("BlockCopolymerSgroup")) {
            return 3;
        } else if (name.equals("RandomCopolymerSgroup")) {
            return 2;
        }
        return 0;
    }

    /**
     * Creates a RepeatingUnitSgroup from the input.
     * 
     * @param parentMol
     * @param role
     * @param sg
     * @param smol
     * @return RepeatingUnitSgroup
     */
    static RepeatingUnitSgroup createRUSgroup(Molecule parentMol, String role,
            Sgroup sg, SelectionMolecule smol) {
        // getPolymerFromName(role) supplies the polymer code, and getSubTypeFromName refines it
        // for the copolymer names.
        RepeatingUnitSgroup csg = new RepeatingUnitSgroup(parentMol, 
                                                          getPolymerFromName(role));
        csg.setSubType(getSubTypeFromName(role));
        // smol must already hold the selected atoms, because its atom array decides which atoms
        // move from sg to csg.
        MolAtom[] patoms = smol.getAtomArray();
        setParentSgroup(patoms, csg, sg);
        csg.setSubscript(sg.getSubscript());
        csg.setChargeLocation(sg.getChargeLocation());
        return csg;
    }

    /**
     * Creates simple Sgroups like ComponentSgroup, MixtureSgroup,
     * FormulationSgroup, GenericSgroup, MerSgroup and MonomerSgroup.
     * 
     * @param idAtomHashOuter
     * @param parsedData
     * @param atomRefs
     * @param role
     * @param sg
     * @param parentMol
     * @param id
     * @param psg
     * @param sghash
     * @return the created Sgroup, according to role
     * @throws MolFormatException
     */
    static Sgroup createSimpleSgroup(Map<String, MolAtom> idAtomHashOuter,
            ParsedData parsedData, String atomRefs, String role, Sgroup sg,
            Molecule parentMol, String id, Sgroup psg, Map<String, Sgroup> sghash)
            throws MolFormatException {
        // Atom ids are resolved before any Sgroup is changed, so an unknown id throws
        // MolFormatException while sg is still intact.
        SelectionMolecule smol = new SelectionMolecule();
        readSelectionMol(atomRefs, smol, parsedData, idAtomHashOuter);
        // Each branch keeps sg only when its getType() equals the code that branch tests;
        // otherwise a fresh Sgroup of the role's type replaces it. A role matching no branch also
        // keeps sg.
        Sgroup csg = sg;
        if (role.equals("ComponentSgroup")) {
            if (csg.getType() != 13) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.COMPONENT);
            }
        } else if (role.equals("MixtureSgroup")) {
            if (csg.getType() != 8) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.MIXTURE);
            }
        } else if (role.equals("FormulationSgroup")) {
            if (csg.getType() != 9) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.FORMULATION);
            }
        } else if (role.equals("GenericSgroup")) {
            if (csg.getType() != 12) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.GENERIC);
            }
        } else if (role.equals("MerSgroup")) {
            if (csg.getType() != 4) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.MER);
            }
        } else if (role.equals("MonomerSgroup")) {
            if (csg.getType() != 3) {
                csg = SgroupFactory.createSgroup(parentMol, SgroupType.MONOMER);
            }
        }
        MolAtom[] patoms = smol.getAtomArray();
        // The atoms are moved off the old Sgroup and it is ungrouped only when a replacement was
        // created, and only the subscript is carried over at this point.
        if (csg != sg) {
            for (int i = 0; i < patoms.length; i++) {
                parentMol.setSgroupParent(patoms[i], sg, false);
            }
            parentMol.ungroupSgroup(sg);
            csg.setSubscript(sg.getSubscript());
        }
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
        // The selected atoms are attached to csg whether or not it replaced sg, so reusing sg
        // re-attaches its atoms.
        for (int i = 0; i < patoms.length; i++) {
            parentMol.setSgroupParent(patoms[i], csg, true);
        }
        csg.setChargeLocation(sg.getChargeLocation());
        // Records the result under id, so later lookups by that id find the replacement rather
        // than sg.
        sghash.put(id, csg);
        return csg;
    }

    /**
     * Creates a DataSgroup from the input.
     * 
     * @param parentMolecule
     * @param atomRefs
     * @param idAtomHashOuter
     * @param parsedData
     * @param sg
     * @return a DataSgroup
     * @throws MolFormatException
     */
    static DataSgroup createDataSgroup(Molecule parentMolecule, String atomRefs,
            Map<String, MolAtom> idAtomHashOuter, ParsedData parsedData, Sgroup sg)
            throws MolFormatException {
        SelectionMolecule smol = new SelectionMolecule();
        MolAtom[] atoms;
        // When atomRefs is null, readSelectionMol returns false and the atoms already in sg are
        // used instead.
        if (readSelectionMol(atomRefs, smol, parsedData, idAtomHashOuter)) {
            atoms = smol.getAtomArray();
        } else {
            atoms = sg.getAtomArray();
        }
        // The owner of the first atom is used as the parent, with a cast to Molecule; the given
        // parentMolecule is used only when there are no atoms.
        Molecule parentMol = (atoms.length == 0 ? parentMolecule :
            (Molecule) atoms[0].getParent());
        DataSgroup dsg = new DataSgroup(parentMol);
        // The new DataSgroup is added to the molecule before any atoms are moved onto it.
        parentMol.addSgroup(dsg, true);
        for (int i = 0; i < atoms.length; i++) {
            parentMol.setSgroupParent(atoms[i], sg, false);
        }
        parentMol.ungroupSgroup(sg);
        for (int i = 0; i < atoms.length; i++) {
            parentMol.setSgroupParent(atoms[i], dsg, true);
        }
        return dsg;
    }

    /**
     * Collects atoms into target without duplicates. An expanded Expandable, or any non-Expandable
     * Sgroup, gives all of its atoms. A contracted SuperatomSgroup gives only its super atom, and
     * a contracted MultipleSgroup gives only its repeating-unit atoms. Any other contracted
     * Expandable adds nothing.
     */
    static void addAtomsRecursively(Sgroup target, Sgroup src) {
        if (src instanceof Expandable) {
            if (((Expandable) src).isExpanded()) {
                for (int i = 0; i < src.getAtomCount(); i++) {
                    if (!target.contains(src.getAtom(i))) {
                        target.add(src.getAtom(i));
                    }
                }
            } else if (src instanceof SuperatomSgroup) {
                MolAtom a = ((SuperatomSgroup) src).getSuperAtom();
                if (!target.contains(a)) {
                    target.add(a);
                }
            } else if (src instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup) src;
                for (int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                    MolAtom a = msg.getRepeatingUnitAtom(i);
                    if (!target.contains(a)) {
                        target.add(a);
                    }
                }
            }
        } else {
            for (int i = 0; i < src.getAtomCount(); i++) {
                if (!target.contains(src.getAtom(i))) {
                    target.add(src.getAtom(i));
                }
            }
        }
        // Recursion into child Sgroups stops at a contracted SuperatomSgroup, so atoms hidden
        // inside it are not collected.
        if (!(src instanceof SuperatomSgroup) ||
                !((SuperatomSgroup) src).isContracted()) {
            for (int i = 0; i < src.getChildSgroupCount(); i++) {
                addAtomsRecursively(target, src.getChildSgroup(i));
            }
        }
    }

    /**
     * Sets the Sgroup graph and attachment points of a SuperatomSgroup.
     * 
     * @param sg
     * @param parentMol
     * @param extraMol
     * @param attachmentpoints
     * @param newApo
     */
    static void readSuperatomSgroup(Sgroup sg, Molecule parentMol,
            Molecule extraMol, List<AttachmentPoint> attachmentpoints, boolean newApo) {
        SelectionMolecule smol;
        // The atoms of extraMol are fused into sg's Sgroup graph before either branch uses it.
        smol = sg.getSgroupGraph();
        smol.fuse(extraMol);
        if (newApo) {
            // When newApo is true, sg must be a SuperatomSgroup, or the cast throws
            // ClassCastException.
            SuperatomSgroup sasg = (SuperatomSgroup) sg;
            sasg.setSgroupGraph(smol);
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                addAtomsRecursively(sg, sg.getChildSgroup(i));
            }
            // Existing attachment points are cleared and replaced only when the list is non-empty;
            // an empty list keeps the current ones.
            if (!attachmentpoints.isEmpty()) {
                sasg.removeAllAttachmentPoints();
                SgroupAtom sgAtom = sasg.getSuperAtom();
                int bondCount = sgAtom.getBondCount();
                for (int i = 0; i < attachmentpoints.size(); i++) {
                    AttachmentPoint ap = attachmentpoints.get(i);
                    SuperatomSgroupUtil.addAttachmentPoint(sasg, ap);
                    // The i-th attachment point gets a crossing bond only when the super atom has
                    // more than i bonds. It uses the point's own bond when set, else the super
                    // atom's i-th bond. With 2 bonds and 3 points, the third point gets no
                    // crossing bond.
                    if (bondCount > i) {
                        if (ap.getBond() == null) {
                            SuperatomSgroupUtil.setCrossingBond(sasg, ap.getOrder(),
                                    sgAtom.getBond(i));
                        } else {
                            SuperatomSgroupUtil.setCrossingBond(sasg, ap.getOrder(),
                                    ap.getBond());
                        }
                    }
                }
            }
        } else {
            // Without new attachment points, the fused graph is stored back only when extraMol had
            // atoms.
            if (!extraMol.isEmpty()) {
                sg.setSgroupGraph(smol);
            }
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                addAtomsRecursively(sg, sg.getChildSgroup(i));
            }
        }
        // Each child's graph atoms that belong to parentMol are attached to the child. They are
        // also attached to sg unless the child is a SuperatomSgroup that is not expanded.
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            Sgroup child = sg.getChildSgroup(i);
            MolAtom[] patoms = child.getSgroupGraph().getAtomArray();
            for (int j = 0; j < patoms.length; j++) {
                if (parentMol.contains(patoms[j])) {
                    parentMol.setSgroupParent(patoms[j], child, true);
                    if (!(child instanceof SuperatomSgroup) ||
                            ((SuperatomSgroup) child).isExpanded()) {
                        parentMol.setSgroupParent(patoms[j], sg, true);
                    }
                }
            }
        }
    }

    /**
     * Creates a MultipleSgroup.
     * 
     * @param sghash
     * @param sg
     * @param title
     * @param parentMol
     * @param id
     * @param psg
     * @param smol reference to a SelectionMolecule
     * @return a MultipleSgroup
     */
    static MultipleSgroup readMultipleSgroup(Map<String, Sgroup> sghash, Sgroup sg,
            String title, Molecule parentMol, String id, Sgroup psg, SelectionMolecule smol) {
            // atoms are sg's full atom set and patoms the repeating-unit selection; all of sg's
            // atoms move to the new MultipleSgroup.
            MolAtom[] atoms = sg.getAtomArray();
            MolAtom[] patoms = smol.getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                parentMol.setSgroupParent(atoms[i], sg, false);
            }
            parentMol.ungroupSgroup(sg);
            // A null title selects the multiplier form. The multiplier is the integer quotient of
            // all atoms by repeating-unit atoms: 6 atoms with 2 in the unit give 3, and 7 with 2
            // also give 3. In that case patoms must be non-empty, since integer division by zero
            // throws ArithmeticException.
            MultipleSgroup mulsg = new MultipleSgroup(parentMol,title == null);
            if (title != null) {
                mulsg.setSubscript(title);
            } else {
                mulsg.setMultiplier(atoms.length / patoms.length);
            }
            for (int i = 0; i < atoms.length; i++) {
                parentMol.setSgroupParent(atoms[i], mulsg, true);
            }
            for (int i = 0; i < patoms.length; i++) {
                mulsg.setRepeatingUnitAtom(patoms[i], true);
            }
            sghash.put(id, mulsg);
            if (psg != null) {
                psg.addChildSgroup(mulsg);
            }
            return mulsg;
    }

    /**
     * Replaces sg by csg: ungroups the old Sgroup, clears the attachment of
     * its atoms that were attached to it, copies the subscript to csg,
     * moves the atoms to csg and stores csg in sghash.
     * 
     * @param sg
     * @param parentMol
     * @param id
     * @param psg
     * @param sghash
     * @param csg
     * @throws MolFormatException
     */
    static void replaceSgroup(Sgroup sg, Molecule parentMol, String id,
            Sgroup psg, Map<String, Sgroup> sghash, SuperatomSgroup csg)
            throws MolFormatException {
        // Atoms are read from sg before it is ungrouped, and they are later re-attached to csg.
        MolAtom[] patoms = sg.getAtomArray();
        sg.getSgroupGraph();
        if (csg != sg) {
            for (int i = 0; i < patoms.length; i++) {
                // Only atoms still in parentMol are touched. An atom whose attach parent is sg
                // keeps its attach value, but loses the reference to sg before sg is ungrouped.
                if (parentMol.indexOf(patoms[i]) > -1) {
                    parentMol.setSgroupParent(patoms[i], sg, false);

                    if (patoms[i].getAttachParentSgroup() == sg) {
                        patoms[i].setAttach(patoms[i].getAttach(), null);
                    }
                }
            }
            parentMol.ungroupSgroup(sg);
            csg.setSubscript(sg.getSubscript());
        }
        for (int i = 0; i < patoms.length; i++) {
            if (parentMol.indexOf(patoms[i]) > -1) {
                parentMol.setSgroupParent(patoms[i], csg, true);
            }
        }
        // Storing csg under id replaces sg in the map, so later lookups by that id return the
        // SuperatomSgroup.
        sghash.put(id, csg);
    }

    /**
     * Finds or creates a Sgroup depending on the Sgroup id and type.
     * 
     * @param psg Parent Sgroup
     * @param sghash Hash for the uniquely identifying a Sgroup object
     * @param role Type of Sgroup
     * @param id Sgroup id (Sgroup object will be retrieved by this)
     * @param parentMol
     * @return Sgroup
     * @throws MolFormatException
     */
    static Sgroup createSgroup(Sgroup psg, Map<String, Sgroup> sghash,
            String role, String id, Molecule parentMol) throws MolFormatException {
        // A known id reuses the stored Sgroup, and a different role on that id is ignored. The
        // only exception is "SuperatomSgroup" over a non-superatom Sgroup, which is swapped for a
        // new SuperatomSgroup with the same atoms.
        Sgroup sg = (sghash.get(id));
        if (sg == null) {
            sg = createSgroup(role, parentMol);
        } else if (role.equals("SuperatomSgroup") &&
                !(sg instanceof SuperatomSgroup)) {
            SuperatomSgroup ssg = new SuperatomSgroup(sg.getParentMolecule());
            replaceSgroup(sg, sg.getParentMolecule(), id, psg, sghash, ssg);
            sg = ssg;
        }
        return sg;
    }

    /**
     * Checks if id and role is accepted.
     * 
     * @param id
     * @param role
     * @return true if the role is a valid type and id is not null
     */
    static boolean isAcceptableRole(String id, String role) {
        // Requires a non-null id and one of the listed role names, or any name that
        // getPolymerFromName maps to a code of 0 or more.
        return (id != null &&
             (role != null) &&
             ((role.equals("Sgroup")) ||
              (role.equals("SuperatomSgroup")) ||
              (role.equals("MultipleSgroup")) ||
              (role.equals("DataSgroup")) ||
              (role.equals("ComponentSgroup")) ||
              (role.equals("MixtureSgroup")) ||
              (role.equals("FormulationSgroup")) ||
              (role.equals("SruSgroup")) ||
              (role.equals("MulticenterSgroup")) ||
              (role.equals("GenericSgroup")) ||
              (role.equals("MerSgroup")) ||
              (role.equals("MonomerSgroup")) ||
              (getPolymerFromName(role)>-1)
           ));
    }

    /**
     * Creates a Sgroup according to the role unless it can't be determined.
     * 
     * @param role
     * @param parentMol
     * @return the created Sgroup
     * @throws MolFormatException if role can't be parsed
     */
    static Sgroup createSgroup(String role, Molecule parentMol) throws MolFormatException {
        // "SuperatomSgroup" is built with its constructor and the other listed roles through
        // SgroupFactory. The explicit "SruSgroup" branch is checked before the polymer-name
        // branch.
        Sgroup sg = null;
        if (role.equals("SuperatomSgroup")) {
            sg = new SuperatomSgroup(parentMol);
        } else if (role.equals("MultipleSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.MULTIPLE);
        } else if (role.equals("DataSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.DATA);
        } else if (role.equals("ComponentSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.COMPONENT);
        } else if (role.equals("MixtureSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.MIXTURE);
        } else if (role.equals("FormulationSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.FORMULATION);
        } else if (role.equals("SruSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.SRU);
        } else if (role.equals("MulticenterSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.MULTICENTER);
        } else if (role.equals("GenericSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.GENERIC);
        } else if (role.equals("MerSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.MER);
        } else if (role.equals("MonomerSgroup")) {
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.MONOMER);
        } else if (getPolymerFromName(role)>-1) {
            // The polymer code is used as an index into SgroupType.values(); for example
            // "CrosslinkSgroup" gives 6, which selects the seventh constant.
            sg = SgroupFactory.createSgroup(parentMol, SgroupType.values()[getPolymerFromName(role)]);
        } else { // Sgroup
            throw new MolFormatException("Invalid Sgroup type"); 
        }
        return sg;
    }

    /**
     * A null title leaves the subscript unchanged. Only "onAtoms" (1) and "onBracket" (2) set the
     * charge location, and other values leave it unchanged. The title is returned as given.
     */
    static String readGeneralSgroupAttributes(String title,
            String chargeLocation, Sgroup sg) {
        if (title != null) {
            sg.setSubscript(title);
        }
        if (chargeLocation != null) {
            if (chargeLocation.equals("onAtoms")) {
                sg.setChargeLocation(1);
            } else if (chargeLocation.equals("onBracket")) {
                sg.setChargeLocation(2);
            }
        }
        return title;
    }

    /**
     * The four copolymer names share code 5, and both spellings of the modification role give 7.
     * Any name not listed gives -1, which callers test with > -1.
     */
    static int getPolymerFromName(String name) {
        if (name.equals("AnyPolymerSgroup")) {
            return 11;
        } else if (name.equals("AlternatingCopolymerSgroup") ||
                name.equals("BlockCopolymerSgroup") ||
                name.equals("RandomCopolymerSgroup") ||
                name.equals("CopolymerSgroup")) {
            return 5;
        } else if (name.equals("CrosslinkSgroup")) {
            return 6;
        } else if (name.equals("GraftSgroup")) {
            return 15;
        } else if (name.equals("ModificationSgrop") ||
                name.equals("ModificationSgroup")) {
            return 7;
        } else if (name.equals("SruSgroup")) {
            return 2;
        }
        return -1;
    }

    /**
     * Reads atoms which belong to an Sgroup and puts them into the smol.
     * 
     * @param elem
     * @param smol
     * @param parsedData result of reading the idAtomHash
     * @param idAtomHashOuter
     * @return true if elem is not <code>null</code>, otherwise false.
     * @throws MolFormatException
     */
    static boolean readSelectionMol(String elem, SelectionMolecule smol,
            ParsedData parsedData, Map<String, MolAtom> idAtomHashOuter)
            throws MolFormatException {
        // smol is emptied even when elem is null, so a false result always leaves an empty
        // selection.
        smol.removeAll();
        if (elem != null) {
            // Ids are separated by whitespace, and each id is looked up in the parsed map first
            // and then in the outer map. A repeated id is passed to smol.add again.
            StringTokenizer st = new StringTokenizer(elem);
            while (st.hasMoreTokens()) {
                String sid = st.nextToken();
                MolAtom a = parsedData.idAtomHash.get(sid);
                if (a == null) {
                    a = idAtomHashOuter.get(sid);
                    if (a == null) {
                        throw new MolFormatException("unknown atom ID \"" + sid + "\"");
                    }
                }
                smol.add(a);
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same two-map lookup as readSelectionMol for a single id; a null elem returns null
     * instead of throwing.
     */
    static MolAtom readCentralAtom(String elem, Map<String, MolAtom> idAtomHash,
            Map<String, MolAtom> idAtomHashOuter) throws MolFormatException {
        MolAtom a = null;
        if (elem != null) {
            a = idAtomHash.get(elem);
            if (a == null) {
                a = idAtomHashOuter.get(elem);
                if (a == null) {
                    throw new MolFormatException("unknown atom ID \"" + elem + "\"");
                }
            }
        }
        return a;
    }

    /**
     * Creates a MulticenterSgroup from the input.
     * 
     * @param atomRefs
     * @param center
     * @param sg
     * @param id
     * @param psg
     * @param sghash
     * @param parsedData
     * @param idAtomHashOuter
     * @param parentMol
     * @throws MolFormatException
     */
    static void readMulticenterSgroup(String atomRefs, String center, Sgroup sg,
            String id, Sgroup psg, Map<String, Sgroup> sghash, ParsedData parsedData,
            Map<String, MolAtom> idAtomHashOuter, Molecule parentMol) 
            throws MolFormatException {
        Molecule mol = parentMol;
            // Inside an expanded Expandable parent, the new MulticenterSgroup and its atom moves
            // use the parent Sgroup's molecule instead of parentMol.
            if (psg != null && psg instanceof Expandable &&
                    ((Expandable) psg).isExpanded()) {
                mol = psg.getParentMolecule();
            } 
        SelectionMolecule smol = new SelectionMolecule();
        readSelectionMol(atomRefs, smol, parsedData, idAtomHashOuter);
        MulticenterSgroup csg = new MulticenterSgroup(mol);
        // The charge location is copied from sg before sg is ungrouped.
        csg.setChargeLocation(sg.getChargeLocation());
        MolAtom[] patoms = smol.getAtomArray();
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], sg, false);
        }
        mol.ungroupSgroup(sg);
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], csg, true);
        }
        // A null center leaves the central atom null, while an unknown center id throws after the
        // atoms have already moved to csg.
        csg.setCentralAtom(
                readCentralAtom(center, parsedData.idAtomHash, idAtomHashOuter));
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
    }

    /**
     * Sets the Sgroup references of the atoms. The input string is the list of
     * Sgroup index numbers separated by a space.
     * 
     * @param mol
     * @param psg
     * @param parsedData result of reading the idAtomHash
     * @param isRgroup index for Rgroup treatment in molecule
     * @param array of Sgroup references
     * @throws MolFormatException 
     */
    public static void readSgroupReferences(Molecule mol, Sgroup psg,
            ParsedData parsedData, boolean[] isRgroup, String array)
            throws MolFormatException {
        // The i-th token is passed with atom index i; for example "0 sg1 sg2" gives indexes 0, 1
        // and 2. When isRgroup is null, every atom is treated as a non-Rgroup atom.
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                AtomReader.setAtomSgroupRef(mol, i, s, psg,
                    (isRgroup != null) && isRgroup[i], parsedData);
                i++;
            }
        } catch(IndexOutOfBoundsException e) {
            throw new MolFormatException("Reference to non-existing atom index " +
                   "in input in attribute sgroupRef", e);
        }
    }

    /**
     * Expects one map entry per S-group in mol. It stops without reordering as soon as any id is
     * not "sg" followed by a number in 1..size.
     */
    static void rearrangeSgroups(Molecule mol, Map<String, Sgroup> sgroupReferences) {
        if (mol instanceof RgMolecule || mol instanceof RxnMolecule) {
            throw new IllegalArgumentException("Molecule has invalid dynamic " +
                    "type, it can not be RxnMolecule or RgMolecule.");
        }
        Set<Map.Entry<String, Sgroup>> refs = sgroupReferences.entrySet();
        int[] newIndexes = new int[sgroupReferences.size()];
        if (newIndexes.length != mol.getSgroupCount()) {
            throw new IllegalArgumentException("Reference numbers to S-groups " +
                    "does not match number of S-groups.");
        }
        for (Map.Entry<String, Sgroup> ref : refs) {
            String inputId = ref.getKey();
            Sgroup sg = ref.getValue();
            // ids not of the form "sg<number>" leave the order unchanged
            if (!inputId.startsWith("sg")) {
                return;
            }
            int newIndex = -1;
            try {
                // The id "sg3" gives new index 2, since the numbers are 1-based and the indexes
                // 0-based.
                newIndex = Integer.parseInt(inputId.substring(2)) - 1;
            } catch(NumberFormatException e) {
                return;
            }
            if (newIndex >= newIndexes.length || newIndex < 0) {
                return;
            }
            // The array is indexed by each Sgroup's current position and holds its target
            // position. mol.rearrangeSgroups is called only after every entry has been checked.
            newIndexes[mol.indexOf(sg)] = newIndex;
        }
        mol.rearrangeSgroups(newIndexes);
    }
    
}
