/*
 * Turns an existing superatom sgroup into a single abbreviation atom in a target molecule. The
 * constructor gives a parentless group a new parent molecule and contracts an expanded group. It
 * then rejects abbreviation and molecule dimensions that do not fit together. The setters edit the
 * group's super atom and record in the dimension field what kind of coordinates were given. add()
 * inserts the super atom and sets the constructed flag, after which every setter and add() throw
 * IllegalStateException. When the abbreviation has a dimension, coordinates must be set before
 * add().
 */
package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * This is a default abbreviation atom (superatom) builder implementation. 
 */
public class DefaultAbbreviationAtomBuilder implements AbbreviationAtomBuilder<Integer> {

    /** 
     * The molecule the abbreviation atom will be attached to.
     * It will have the group built.
     */
    private final transient Molecule molecule;

    /** 
     * The built group. 
     */
    protected final transient SuperatomSgroup group;
    
    /**
     * Set to true if the abbreviation atom was constructed 
     * (added to the molecule).
     */
    protected transient boolean constructed = false;

    /**
     * The dimension of the coordinates set for the atom.
     */
    private int dimension = 0;
    
    /**
     * Constructor for the builder.
     * @param molecule The molecule the abbreviated atom will be added to.
     * @param group The group that is attached to the molecule.
     * @throws InconsistentMoleculeException if the dimension of the abbreviation and the molecule is not consistent.
     */
    public DefaultAbbreviationAtomBuilder(Molecule molecule, SuperatomSgroup group) throws InconsistentMoleculeException {
        this.molecule = molecule;
        this.group = group;
        
        // A group without a parent molecule is wrapped in a new molecule whose dimension is
        // inferred from atom coordinates, so the parent dimension read below has a molecule to
        // come from.
        if (group.getParentMolecule() == null) {
            createDummyGroupParent();
        }

        if (group.isExpanded()) {
            // An expanded group is contracted before the dimension checks and before its super
            // atom is used by the setters.
            group.contract(2);
        }
        
        int molDim = molecule.getDim();
        int abbrevDim = group.getParentMolecule().getDim();
        
        // A dimensionless molecule rejects a 2D or 3D abbreviation only if it already has atoms;
        // an empty one accepts it because add() can raise its dimension later. A 2D or 3D molecule
        // never accepts a dimensionless abbreviation, e.g. molDim 2 with abbrevDim 0 throws.
        if (
                (molDim == 0 && abbrevDim > 0 && molecule.getAtomCount() > 0) || 
                (molDim > 0 && abbrevDim == 0)
        ) {
            throw new InconsistentMoleculeException("The dimension of the abbreviation is not consistent with the dimension of the molecule.");
        }
        // A 3D abbreviation in a 2D molecule is allowed only when DimensionChecker reports that
        // the molecule can become 3D.
        if (
            molDim == 2 &&
            abbrevDim == 3 &&
            !DimensionChecker.canBeConvertedTo3D(molecule)
        ) {
            throw new InconsistentMoleculeException("The abbreviation is 3 dimensional which is not consistent with " + 
                    "the 2 dimensional molecule containing wedge bonds.");
        }
        // The reverse case checks the abbreviation's own graph, since that graph is what would
        // have to become 3D.
        if (
            abbrevDim == 2 &&
            molDim == 3 &&
            !DimensionChecker.canBeConvertedTo3D(group.getSgroupGraph())
        ) {
           throw new InconsistentMoleculeException("The abbreviation is 2 dimensional containing wedge bonds which is not consistent with " +
                   "the 3 dimensional molecule."); 
        }
    }
    
    /**
     * An expanded group brings its whole graph and the sgroup into the new molecule, while a
     * contracted one brings only its super atom.
     */
    private void createDummyGroupParent() {
        Molecule groupParent = new Molecule();
        if (group.isExpanded()) {
            groupParent.fuse(group.getSgroupGraph());
            groupParent.addSgroup(group, true);
        } else {
            groupParent.add(group.getSuperAtom());
        }
        setDimensionFromAtomCoordinates(groupParent);
    }

    /**
     * Infers the dimension from sgroup 0 of the molecule. A nonzero x or y gives 2 and a nonzero z
     * gives 3, so atoms (0,0,0) and (1.5,0,0) give 2, any z of 0.7 gives 3, and all-zero
     * coordinates leave 0.
     */
    private static void setDimensionFromAtomCoordinates(Molecule mol) {
        int dim = 0;
        for (MolAtom atom : mol.getSgroup(0).getAtomArray()) {
            if (atom.getX() != 0 || atom.getY() != 0) {
                dim = 2;
            }
            if (atom.getZ() != 0) {
                dim = 3;
                // 3 is the highest dimension, so the remaining atoms cannot change the result.
                break;
            }
        }
        mol.setDim(dim);
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public void setLeftName(String leftName) {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        group.getSuperAtom().setLeftName(leftName);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setRightName(String rightName) {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        group.getSuperAtom().setRightName(rightName);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Integer add() {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to add it again.");
        }
        
        // With abbrevDim 2 or 3 and no setCoordinates call, dimension is still 0 and the atom
        // would have no position, so add() is refused.
        int abbrevDim = group.getParentMolecule().getDim();
        if (
                dimension == 0 && 
                abbrevDim > 0
        ) {
            throw new InconsistentMoleculeException(
                    "Coordinates should have been set for abbreviation atom added to molecule with dimensions.");
        }
        
        // Tries to increase dimension
        int finalDimension = Math.max(dimension, abbrevDim);
        // The molecule's dimension is only ever raised. A 2D molecule with 2D atom coordinates and
        // a 3D abbreviation becomes 3D, while a 3D molecule stays 3D.
        if (molecule.getDim() < finalDimension) {
            molecule.setDim(finalDimension);            
        }
        
        MoleculeUtil.addSgroupAtom(molecule, group.getSuperAtom(), false);
        // The flag is set only after the atom is added, so an exception thrown above leaves the
        // builder open for another attempt.
        constructed = true;
        // The returned value is the index the super atom now has in the molecule.
        return Integer.valueOf(molecule.indexOf(group.getSuperAtom()));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCoordinates(double x, double y) throws InconsistentMoleculeException {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // A dimensionless abbreviation cannot carry coordinates, which matches the constructor's
        // rule that such an abbreviation only goes into a dimensionless molecule.
        if (group.getParentMolecule().getDim() == 0) {
            throw new InconsistentMoleculeException("No dimension settings for" +
            " the abbreviation thus the abbreviation atom cannot have coordinates as well.");
        }
        group.getSuperAtom().setXY(x, y);
        // Only a 0 is upgraded, so calling the 3D overload and then the 2D one still leaves
        // dimension 3.
        if (dimension == 0) {
            dimension = 2;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCoordinates(double x, double y, double z) throws InconsistentMoleculeException {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        if (group.getParentMolecule().getDim() == 0) {
            throw new InconsistentMoleculeException("No dimension settings for" +
            " the abbreviation thus the abbreviation atom cannot have coordinates as well.");
        }
        // 3D coordinates in a 2D molecule need the same convertibility check as the constructor
        // uses.
        if (molecule.getDim() == 2 && !DimensionChecker.canBeConvertedTo3D(molecule)) {
            throw new InconsistentMoleculeException("Molecule can not be converted" +
                    " to three dimensional because of already applied 2 dimension specific settings.");
        }
        group.getSuperAtom().setXYZ(x, y, z);
        // Any 3D call makes the atom 3D, whatever was set before.
        dimension = 3;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setExtraLabel(String value) {
        if (constructed) {
            throw new IllegalStateException("The super atom was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        group.getSuperAtom().setExtraLabel(value);
    }
}
