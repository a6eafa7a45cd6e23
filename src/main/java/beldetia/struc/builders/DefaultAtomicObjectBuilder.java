/*
 * Provides the shared state and setters for building a single atom: the target molecule, the atom,
 * a constructed flag and the coordinate dimension. Subclasses assign molecule and atom and set
 * isConstructed when they insert the atom. Every setter here calls checkConstructed first and then
 * forwards its value to the atom. The coordinate setters also check the molecule's dimension and
 * record 2 or 3 in dimension for the subclass's add step.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AtomicObjectBuilder;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

class DefaultAtomicObjectBuilder implements AtomicObjectBuilder {

    /** The molecule containing the atomic object (atom) being initialized. */
    protected transient MoleculeGraph molecule;

    /** The atom being initialized. */
    protected transient MolAtom atom;
    
    /** Set to true if the atom was constructed. */
    protected transient boolean isConstructed = false;

    /** 
     * No dimension (0), 2D (2) or 3D (3). 
     */
    protected transient int dimension = 0;
    
    /**
     * The message to be thrown when the object is modified after 
     * construction.
     */
    protected transient String constructedMessage = 
        "The atom was added to the molecule" + "already. It is not possible to change it.";
    
    /**
     * Called at the start of every setter so nothing changes after the atom is in the molecule;
     * the message comes from constructedMessage.
     */
    protected void checkConstructed() {
        if (isConstructed) {
            throw new IllegalStateException(constructedMessage);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCharge(int charge) {
        checkConstructed();
        atom.setCharge(charge);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setRadical(AtomProperty.Radical radical) {
        checkConstructed();
        atom.setRadicalValue(radical);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setAtomicNumber(int atomicNumber) {
        checkConstructed();
        atom.setAtno(atomicNumber);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCoordinates(double x, double y) throws InconsistentMoleculeException {
        checkConstructed();
        // The first atom of an empty molecule may get coordinates. Once a dimensionless molecule
        // holds atoms, for example three atoms at dim 0, any coordinates are refused.
        if (molecule.getDim() == 0 && molecule.getAtomCount() > 0) {
            throw new InconsistentMoleculeException("The molecule has atoms with" +
            " no dimensions set, thus it is declared as molecule without dimensions.");
        }
        atom.setXY(x, y);
        // Only a 0 is upgraded, so an earlier 3D call keeps dimension 3.
        if (dimension == 0) {
            dimension = 2;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCoordinates(double x, double y, double z) throws InconsistentMoleculeException {
        checkConstructed();
        if (molecule.getDim() == 0 && molecule.getAtomCount() > 0) {
            throw new InconsistentMoleculeException("The molecule has atoms with" +
            " no dimensions set, thus it is declared as molecule without dimensions.");
        }
        // 3D coordinates in a 2D molecule are allowed only if DimensionChecker says the molecule
        // can become 3D.
        if (molecule.getDim() == 2 && !DimensionChecker.canBeConvertedTo3D(molecule)) {
            throw new InconsistentMoleculeException("Molecule can not be converted" +
            " to 3 dimensional because of already applied dimension specific settings.");
        }
        atom.setXYZ(x, y, z);
        // Any 3D call sets dimension 3, which add() uses to raise the molecule's dimension.
        dimension = 3;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setIsotope(int isotope) {
        checkConstructed();
        atom.setMassno(isotope);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setImplicitHCount(int hCount) {
        checkConstructed();
        atom.setImplicitHcount(hCount);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setValenceProp(int vProp) {
        checkConstructed();
        atom.setValenceProp(vProp);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setExtraLabel(String value) {
        checkConstructed();
        atom.setExtraLabel(value);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setSpecialSymbol(boolean symbol) {
        checkConstructed();
        atom.setSpecIsotopeSymbolPreferred(symbol);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setAlias(String alias) {
        checkConstructed();
        atom.setAliasstr(alias);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setMap(int map) {
        checkConstructed();
        atom.setAtomMap(map);
    }
}
