/*
 * Assembles one Molecule step by step. Factory methods hand out atom, bond, abbreviation, s-group,
 * attached-data and expanded builders that all write into the same molecule, while setters change
 * the name, ligand order, R-group attachment points and absolute stereo directly. When a document
 * is given, the atom, bond, abbreviation and s-group builders are their graphical variants, and
 * each atom, bond or abbreviation builder takes the document's next free set index. construct is
 * called once at the end: it checks valences if atom builders were used, repositions R-group
 * attachment atoms, shows leaving groups and freezes the builder, after which every public method
 * throws IllegalStateException.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.GeomUtil;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.builders.graphical.DefaultGraphicalAbbreviationAtomBuilder;
import beldetia.struc.builders.graphical.DefaultGraphicalAtomBuilder;
import beldetia.struc.builders.graphical.DefaultGraphicalBondBuilder;
import beldetia.struc.builders.graphical.DefaultGraphicalSgroupBuilder;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SuperatomSgroup;

public class DefaultMoleculeBuilder implements MoleculeBuilder<Integer, Integer> {

    /**
     * The one molecule that all sub-builders write into; it starts with dimension 0 and is the
     * very object construct returns, not a copy.
     */
    protected transient Molecule molecule;
    /**
     * Null when no document was given; each factory method tests it to choose plain builders in
     * that case and graphical ones otherwise.
     */
    protected transient MDocument document = null;

    /**
     * Set by construct; once true, every factory method and setter here throws
     * IllegalStateException, and so does a second construct.
     */
    private transient boolean isConstructed = false;

    /**
     * Set only after addRgroupAttachmentPoint has passed its checks; it gates the repositioning in
     * fixRgroupAttachments.
     */
    private boolean isRgroupAttachmentSet = false;
    /**
     * Set by createAtomBuilder only, so a molecule built without atom builders skips the valence
     * check in construct.
     */
    private boolean isValenceCheckNeeded = false;

    public DefaultMoleculeBuilder() {
        molecule = new Molecule();
        molecule.setDim(0);
    }

    /**
     * Registers the new, still empty molecule with the document at once: as the main graph when
     * the document's main graph is empty, otherwise as an extra chemical-structure object, so
     * later builders fill an object the document already holds.
     */
    public DefaultMoleculeBuilder(MDocument document) {
        molecule = new Molecule();
        molecule.setDim(0);
        this.document = document;
        if (document.getMainMoleculeGraph().isEmpty()) {
            document.setMainMoleculeGraph(molecule);
        } else {
            document.addObject(new MChemicalStruct(molecule));
        }
    }

    public DefaultAtomBuilder createAtomBuilder() {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        isValenceCheckNeeded = true;
        if (document == null) {
            return new DefaultAtomBuilder(molecule);
        }
        // Each graphical atom builder receives the document's free atom-set index as it stands at
        // the moment of creation.
        return new DefaultGraphicalAtomBuilder(molecule, document, document.getFreeAtomSetIndex());
    }

    public DefaultBondBuilder createBondBuilder(Integer atom1, Integer atom2) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }

        if (document == null) {
            return new DefaultBondBuilder(molecule, atom1, atom2);
        } else {
            return new DefaultGraphicalBondBuilder(molecule, atom1, atom2, document, 
                    document.getFreeBondSetIndex());
        }
    }

    public DefaultBondBuilder createBondBuilder(Integer atom1, Integer atom2, int connection) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        
        if (document == null) {
            return new DefaultBondBuilder(molecule, atom1, atom2, connection);
        } else {
            return new DefaultGraphicalBondBuilder(molecule, atom1, atom2, connection, document, 
                    document.getFreeBondSetIndex());
        }
    }

    public DefaultBondBuilder createBondBuilder(
            Integer atom1, int connection1, Integer atom2, int connection2) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        
        if (document == null) {
            return new DefaultBondBuilder(molecule, atom1, connection1, atom2, connection2);
        } else {
            return new DefaultGraphicalBondBuilder(molecule, atom1, connection1, atom2, connection2,
                    document, document.getFreeBondSetIndex());
        }
    }

    /**
     * The abbreviation is cast to SuperatomSgroup, so any other implementation fails with
     * ClassCastException; unlike createAtomBuilder, this does not request a valence check.
     */
    public DefaultAbbreviationAtomBuilder createAbbrevAtomBuilder(AbbreviationForBuilder<Integer> abbrev) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        SuperatomSgroup sg = (SuperatomSgroup) abbrev;
        if (document == null) {
            return new DefaultAbbreviationAtomBuilder(molecule, sg);
        }
        return new DefaultGraphicalAbbreviationAtomBuilder(
                molecule, sg, document, document.getFreeAtomSetIndex());
    }

    /**
     * The steps run in a fixed order: valence check, attachment repositioning, leaving-group
     * visibility, and only then the frozen flag.
     */
    public MoleculeForBuilder construct() throws InconsistentMoleculeException {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to construct it again.");
        }

        if (isValenceCheckNeeded) {
            molecule.valenceCheck();
        }
        fixRgroupAttachments();
        MoleculeUtil.setLeavingGroupsVisible(molecule);
        isConstructed = true;
        return molecule;
    }

    protected void fixRgroupAttachments() {
        // Runs only when an attachment point was added and the molecule's dimension is above 0; at
        // dimension 0, the value the constructors set, nothing moves.
        if (isRgroupAttachmentSet && molecule.getDim() > 0) {
            for (MolAtom atom : molecule.atoms()) {
                // For each atom with atomic number 138, the neighbour across its first bond is
                // placed with GeomUtil.setBestLigandPosition; such an atom needs at least one
                // bond, or getBond(0) has nothing to return.
                if (atom.getAtno() == 138) {
                    GeomUtil.setBestLigandPosition(atom.getBond(0).getOtherAtom(atom), atom, -1.0);
                }
            }
        }
    }

    public DefaultSgroupBuilder createSgroupBuilder(SgroupType type) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }

        // The graphical s-group builder gets only the molecule and type, not the document or a set
        // index.
        if (document == null) {
            return new DefaultSgroupBuilder(molecule, type);
        } else {
            return new DefaultGraphicalSgroupBuilder(molecule, type);
        } 
    }

    public void setName(String name) {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        
        molecule.setName(name);
    }

    public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }
        
        return new DefaultAttachedDataBuilder(molecule);
    }

    /**
     * Both indices must lie in 0..atomCount-1; with 3 atoms, an index of 3 or -1 throws
     * IllegalArgumentException, and a null index fails on unboxing. A false result from
     * atom.setLigandOrder means the two atoms are not bonded and is reported as
     * UnsupportedOperationException.
     */
    public void setLigandOrder(Integer whoseLigand, int ligandOrder, Integer ligand) {
        if (isConstructed) {
            throw new IllegalStateException(
                "The molecule has already been constructed. There is no possibility to change it further");
        }

        if (whoseLigand < molecule.getAtomCount() && whoseLigand >= 0
                && ligand < molecule.getAtomCount() && ligand >= 0) {
            MolAtom atom = molecule.getAtom(whoseLigand);
            MolAtom ligandAtom = molecule.getAtom(ligand);
            if (!atom.setLigandOrder(ligandOrder, ligandAtom)) {
                throw new UnsupportedOperationException(
                        "Ligand order can only be set on atoms connected with a bond");
            }
        } else {
            throw new IllegalArgumentException(
                    "The referenced atom is not in the molecule");
        }
    }

    /**
     * The atom index is checked before the order, so a bad index reports the missing atom even
     * when the order is also bad. The order must be at least 1, and a null bond type falls back to
     * the SINGLE ordinal.
     */
    public void addRgroupAttachmentPoint(Integer atomIndex, int order, BondType bondType) {
        if (isConstructed) {
            throw new IllegalStateException(
                "The molecule has already been constructed. There is no possibility to change it further");
        }

        if (atomIndex < molecule.getAtomCount() && atomIndex >= 0) {
            MolAtom atom = molecule.getAtom(atomIndex);
            
            if (order > 0) {
                if (bondType == null) {
                    atom.addRgroupAttachmentPoint(order, BondType.SINGLE.ordinal());
                } else { 
                    atom.addRgroupAttachmentPoint(order, bondType.ordinal());
                }
            } else {
                throw new IllegalArgumentException(
                        "The r-group attachment point order is not valid");
            }
        } else {
            throw new IllegalArgumentException(
                        "The referenced atom is not in the molecule");
        }
        // Reached only when no exception was thrown, so fixRgroupAttachments acts only on
        // molecules with at least one accepted attachment point.
        isRgroupAttachmentSet = true;
    }

    public void setEnhancedStereo(boolean absolute) {
        if (isConstructed) {
            throw new IllegalStateException(
                "The molecule has already been constructed. There is no possibility to change it further");
        }
        
        // The checks run only when a non-absolute molecule is switched to absolute; passing false,
        // or true when it is already absolute, just sets the flag.
        if (absolute && (!molecule.isAbsStereo())) {
        //Check if the mol contains enhanced stereo already
            for (MolAtom atom : molecule.atoms()) {
                if (atom.getStereoGroupType() != 0) {
                    throw new InconsistentMoleculeException(
                            "The molecule already contains stereo information.");
                }
            }
            
            // Atoms of contracted superatom s-groups are scanned in a second pass. Any nonzero
            // stereo group type throws the unchecked InconsistentMoleculeException and leaves the
            // flag as it was.
            for (Sgroup sgroup : molecule.getSgroupArray()) {
                if (sgroup instanceof SuperatomSgroup && 
                        ((SuperatomSgroup) sgroup).isContracted()) {
                    for (MolAtom atom : sgroup.getAtomArray()) {
                        if (atom.getStereoGroupType() != 0) {
                            throw new InconsistentMoleculeException(
                                    "The molecule already contains stereo information.");
                        }
                    }
                }
            }
        }
        
        molecule.setAbsStereo(absolute);
    }

    @Override
    public DefaultExpandedAbbreviationBuilder createExpandedAbbreviationBuilder() {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }

        // Expanded abbreviation and amino-acid builders always get the plain molecule, whether or
        // not a document is present.
        return new DefaultExpandedAbbreviationBuilder(molecule);
    }

    @Override
    public DefaultExpandedAminoAcidBuilder createExpandedAminoAcidBuilder() {
        if (isConstructed) {
            throw new IllegalStateException("The molecule was constructed already." + 
                                            "It is not possible to change it.");
        }

        return new DefaultExpandedAminoAcidBuilder(molecule);
    }
}
