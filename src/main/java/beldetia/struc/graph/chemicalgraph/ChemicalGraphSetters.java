/*
 * Collects chemical properties of a graph under construction, on top of the atoms, bonds and
 * adjacency kept by the base setters. Atom properties are keyed by atom index in hash maps, and
 * bond stereo is keyed by bond index. Implicit hydrogen counts are the exception: they live in an
 * array sized by setAtomCount, so that call has to come before setImplicitHydrogenCount. Each
 * indexed setter rejects an index at or past the length of the base atom or bond array, then
 * overwrites any value already stored. Double bond stereo is rewritten so that it is expressed
 * relative to the first ligand at each end.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.builder.ChargeSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.DoubleBondStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.EnhancedStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ImplicitHydrogenSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.IsotopeSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ParitySetter;
import beldetia.struc.interfaces.chemicalgraph.builder.RadicalSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.SingleBondStereoSetter;
import beldetia.struc.interfaces.chemicalgraph.builder.ValencePropertySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements every builder setter interface in one object, so a single instance serves wherever
 * any of them is expected.
 */
public class ChemicalGraphSetters extends BasicGraphSettersImpl implements ChargeSetter, SingleBondStereoSetter, DoubleBondStereoSetter, ImplicitHydrogenSetter, IsotopeSetter, ParitySetter, EnhancedStereoSetter, RadicalSetter, ValencePropertySetter {

    /**
     * Read back only by the matching has methods; being public and non-final, any caller can
     * change them.
     */
    public boolean hasCharges = true;
    public boolean hasGlobalDoubleBondStereos = true;
    public boolean hasLocalDoubleBondStereos = true;
    public boolean hasImplicitHydrogens = true;
    public boolean hasIsotopes = true;
    public boolean hasGlobalParities = true;
    public boolean hasLocalParities = true;
    public boolean hasRadicals = true;
    public boolean hasEnhancedStereo = true;
    public boolean hasValenceProperty = true;
    public boolean hasSingleBondStereo = true;

    /**
     * One slot per atom, allocated in setAtomCount; an atom that was never set reads as zero,
     * while in the maps below an unset atom simply has no key.
     */
    protected int[] implicitHCounts;
    /**
     * Atoms or bonds that were never set have no entry in these maps.
     */
    protected Map<Integer, Integer> charges = new HashMap<>();
    protected Map<Integer, BondPropertyType.DoubleBondStereo> globalDoubleBondStereos = new HashMap<>();
    protected Map<Integer, BondPropertyType.DoubleBondStereo> localDoubleBondStereos = new HashMap<>();
    protected Map<Integer, BondPropertyType.SingleBondStereo> singleBondStereos = new HashMap<>();
    protected Map<Integer, AtomProperty.Radical> radicals = new HashMap<>();
    protected Map<Integer, Integer> isotopes = new HashMap<>();
    protected Map<Integer, Parity> globalParities = new HashMap<>();
    protected Map<Integer, Parity> localParities = new HashMap<>();
    /**
     * False until setAbsoluteStereo is called; no index check applies to it.
     */
    protected boolean absoluteStereo;
    /**
     * The type and the number of an atom's enhanced stereo group sit in separate maps and are set
     * by separate calls, so an atom can have one without the other.
     */
    protected Map<Integer, AtomPropertyType.EnhancedStereo> enhancedStereoGroupType = new HashMap<>();
    protected Map<Integer, Integer> enhancedStereoGroupNumber = new HashMap<>();
    protected Map<Integer, Integer> valenceProperties = new HashMap<>();

    @Override
    public void setAtomCount(int atomCount) {
        // The base class is updated first; the hydrogen array is then replaced, so any counts set
        // before this call are lost.
        super.setAtomCount(atomCount);
        this.implicitHCounts = new int[atomCount];
    }

    @Override
    public boolean hasCharges() {
        return this.hasCharges;
    }

    @Override
    public void setCharge(int atomIndex, int charge) {
        // An index at or past the atom count is rejected; every per-atom setter below uses the
        // same check.
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.charges.put(atomIndex, charge);
    }

    @Override
    public boolean hasGlobalDoubleBondStereos() {
        return this.hasGlobalDoubleBondStereos;
    }

    @Override
    public void setGlobalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index, BondPropertyType.DoubleBondStereo stereo) {
        // Global and local stereo share the validation and normalization and differ only in the
        // map they fill.
        BondPropertyType.DoubleBondStereo stereoToStore = this.getDoubleBondStereoToStore(bondIndex, ligand1Index, ligand2Index, stereo);

        this.globalDoubleBondStereos.put(bondIndex, stereoToStore);
    }

    @Override
    public boolean hasLocalDoubleBondStereos() {
        return this.hasLocalDoubleBondStereos;
    }

    @Override
    public void setLocalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index, BondPropertyType.DoubleBondStereo stereo) {
        BondPropertyType.DoubleBondStereo stereoToStore = this.getDoubleBondStereoToStore(bondIndex, ligand1Index, ligand2Index, stereo);

        this.localDoubleBondStereos.put(bondIndex, stereoToStore);
    }

    /**
     * Validates the bond and both ligands, then returns the stereo value to store, flipped or kept
     * according to which ligands were named.
     */
    private BondPropertyType.DoubleBondStereo getDoubleBondStereoToStore(int bondIndex, int ligand1Index, int ligand2Index, BondPropertyType.DoubleBondStereo stereo) {

        if (this.bondTypes.length <= bondIndex) {
            throw new IllegalArgumentException("There is no bond with given index.");
        }
        if (this.bondTypes[bondIndex] != BondType.DOUBLE) {
            throw new IllegalArgumentException("Cannot add double bond stereo to not double bond");
        }

        // endPoints holds the two end atoms of each bond in two parallel rows.
        int atom1 = this.endPoints[0][bondIndex];
        int atom2 = this.endPoints[1][bondIndex];

        // Each end's connection list includes the partner across the double bond, so sizes 2 or 3
        // mean one or two ligands at that end; any other size is refused.
        if (this.connections[atom1].size() > 3 || this.connections[atom2].size() > 3) {
            throw new IllegalArgumentException("Cannot add double bond stereo to double bond with more than two neighboring ligands at the end.");
        }
        if (this.connections[atom1].size() < 2 || this.connections[atom2].size() < 2) {
            throw new IllegalArgumentException("Cannot add double bond stereo to double bond with no neighboring ligands at the end.");
        }

        // A ligand found to be first skips the isLigand test below, which only runs for ligands
        // that are not first.
        boolean isFirstLigand1 = isFirstLigand(ligand1Index, atom1, atom2);
        boolean isFirstLigand2 = isFirstLigand(ligand2Index, atom1, atom2);

        if (!isFirstLigand1 && !isLigand(ligand1Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand1Index + " is not ligand at given double bond.");
        }
        if (!isFirstLigand2 && !isLigand(ligand2Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand2Index + " is not ligand at given double bond.");
        }

        // Example: atom1 has ligands a and b with a listed first, atom2 has c and d with c first.
        // For a and d exactly one is first, so the XOR is true and the opposite value is stored.
        // For b and d neither is first and the value is kept.
        return isFirstLigand1 ^ isFirstLigand2 ? stereo.getOpposite() : stereo;
    }

    /**
     * True for a neighbour of either end atom that is not itself one of the two end atoms.
     */
    private boolean isLigand(int ligand, int atom1, int atom2) {
        return ligand != atom1 && ligand != atom2 &&
                (this.connections[atom1].contains(ligand) || this.connections[atom2].contains(ligand));
    }

    /**
     * A ligand is first when it heads an end atom's connection list, or when the partner across
     * the double bond heads that list and the ligand comes second. get(1) exists because both ends
     * were checked to have at least two connections.
     */
    private boolean isFirstLigand(int ligand, int atom1, int atom2) {
        return this.connections[atom1].get(0) == ligand ||
                this.connections[atom2].get(0) == ligand ||
                (this.connections[atom1].get(0) == atom2 && this.connections[atom1].get(1) == ligand) ||
                (this.connections[atom2].get(0) == atom1 && this.connections[atom2].get(1) == ligand);
    }

    @Override
    public boolean hasImplicitHydrogens() {
        return this.hasImplicitHydrogens;
    }

    @Override
    public void setImplicitHydrogenCount(int atomIndex, int hydrogenCount) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        // The new count replaces any earlier one rather than adding to it.
        this.implicitHCounts[atomIndex] = hydrogenCount;
    }

    @Override
    public boolean hasIsotopes() {
        return this.hasIsotopes;
    }

    @Override
    public void setIsotope(int atomIndex, int isotope) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.isotopes.put(atomIndex, isotope);
    }

    @Override
    public boolean hasGlobalParities() {
        return this.hasGlobalParities;
    }

    @Override
    public void setGlobalParity(int atomIndex, Parity parity) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.globalParities.put(atomIndex, parity);
    }

    @Override
    public boolean hasLocalParities() {
        return this.hasLocalParities;
    }

    @Override
    public void setLocalParity(int atomIndex, Parity parity) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.localParities.put(atomIndex, parity);
    }

    @Override
    public void setAbsoluteStereo(boolean setAbsoluteStereo) {
        this.absoluteStereo = setAbsoluteStereo;
    }

    @Override
    public boolean hasEnhancedStereo() {
        return this.hasEnhancedStereo;
    }

    @Override
    public void setEnhancedStereoGroupType(int atomIndex, AtomPropertyType.EnhancedStereo type) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.enhancedStereoGroupType.put(atomIndex, type);
    }

    @Override
    public void setEnhancedStereoGroupNumber(int atomIndex, int number) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.enhancedStereoGroupNumber.put(atomIndex, number);
    }

    @Override
    public boolean hasRadicals() {
        return this.hasRadicals;
    }

    @Override
    public void setRadical(int atomIndex, AtomProperty.Radical radical) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.radicals.put(atomIndex, radical);
    }

    @Override
    public void setValenceProperty(int atomIndex, int valenceProperty) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }

        this.valenceProperties.put(atomIndex, valenceProperty);
    }

    @Override
    public boolean hasValenceProperty() {
        return this.hasValenceProperty;
    }

    @Override
    public void setSingleBondStereo(int bondIndex, BondPropertyType.SingleBondStereo stereo) {
        if (this.bondTypes.length <= bondIndex) {
            throw new IllegalArgumentException("There is no bond with given index.");
        }
        // Only double and triple bonds are refused; every other bond type accepts single bond
        // stereo.
        if (this.bondTypes[bondIndex] == BondType.DOUBLE) {
            throw new IllegalArgumentException("Cannot add single bond stereo to double bond");
        }
        if (this.bondTypes[bondIndex] == BondType.TRIPLE) {
            throw new IllegalArgumentException("Cannot add single bond stereo to triple bond");
        }

        this.singleBondStereos.put(bondIndex, stereo);
    }

    @Override
    public boolean hasSingleBondStereo() {
        return this.hasSingleBondStereo;
    }

}
