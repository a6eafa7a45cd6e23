/*
 * Holds an immutable molecular graph's per-atom and per-bond properties on top of the connectivity
 * kept by BasicGraph. The constructor reads the builder once and turns each sparse property map
 * into a pair of parallel key and value arrays. When a feature is off or its map is empty, both
 * arrays stay null. Each getter searches its key array with indexOf and returns the matching
 * value, or a fixed default when the arrays are null or the index is absent. The double-bond
 * stereo getters also re-express the stored value relative to the two ligands the caller names,
 * using the endPoints and connections arrays of BasicGraph.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.AtomProperties;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithEnhancedStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithImplicitH;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;
import beldetia.struc.interfaces.chemicalgraph.StructureWithSingleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithValenceProperty;

import com.google.common.primitives.Ints;

/**
 * Immutable {@code ChemicalGraph}. Use one of the {@link ChemicalGraphBuilder} implementations to create
 * a new {@code ChemicalGraph} object.
 *
 * @see ChemicalGraphBuilder
 * @see BasicGraph
 */
public class ChemicalGraph extends BasicGraph implements AtomProperties, StructureWithSingleBondStereo,
        StructureWithDoubleBondStereo, StructureWithEnhancedStereo, StructureWithImplicitH, StructureWithParity,
        StructureWithValenceProperty {

    /**
     * Indexed directly by atom index rather than through a key array, so every atom has an entry;
     * null when the builder reports no implicit hydrogens.
     */
    private final int[] implicitHCounts;
    /**
     * True only when global parities are enabled and the builder flagged absolute stereo, so a
     * flag set without global parities is dropped.
     */
    private final boolean absoluteStereo;

    /**
     * Each Keys/Values pair below is a sparse map stored as parallel arrays: Keys[i] is an atom or
     * bond index and Values[i] is its property; the two arrays of a pair are either both null or
     * of equal length.
     */
    private final int[] tmpChargesKeys;
    private final int[] tmpChargesValues;
    private final int[] tmpRadicalsKeys;
    private final AtomProperty.Radical[] tmpRadicalsValues;
    private final int[] tmpGlobalParitiesKeys;
    private final Parity[] tmpGlobalParitiesValues;
    private final int[] tmpLocalParitiesKeys;
    private final Parity[] tmpLocalParitiesValues;
    private final int[] tmpIsotopesKeys;
    private final int[] tmpIsotopesValues;
    private final int[] tmpGlobalDoubleBondStereosKeys;
    private final BondPropertyType.DoubleBondStereo[] tmpGlobalDoubleBondStereosValues;
    private final int[] tmpLocalDoubleBondStereosKeys;
    private final BondPropertyType.DoubleBondStereo[] tmpLocalDoubleBondStereosValues;
    private final int[] tmpEnhancedStereoGroupTypeKeys;
    private final AtomPropertyType.EnhancedStereo[] tmpEnhancedStereoGroupTypeValues;
    private final int[] tmpEnhancedStereoGroupNumberKeys;
    private final int[] tmpEnhancedStereoGroupNumberValues;
    private final int[] tmpValencePropertiesKeys;
    private final int[] tmpValencePropertiesValues;
    private final int[] tmpSingleBondStereosKeys;
    private final BondPropertyType.SingleBondStereo[] tmpSingleBondStereosValues;


    /**
     * Every property array is filled here and never reassigned, so all later reads see the
     * builder's state as it was at construction.
     */
    public ChemicalGraph(ChemicalGraphSetters builder) {
        super(builder);
        implicitHCounts = builder.hasImplicitHydrogens() ? builder.implicitHCounts : null;
        absoluteStereo = builder.hasGlobalParities && builder.absoluteStereo;

        // An empty map is treated like a disabled feature, leaving null arrays so the getter
        // returns its default without searching.
        if (builder.hasCharges() && !builder.charges.isEmpty()) {
            // Keys and values come from separate passes over the same map; positions line up
            // because a map's keySet and values views iterate its entries in the same order.
            tmpChargesKeys = builder.charges.keySet().stream().mapToInt(i -> i).toArray();
            tmpChargesValues = builder.charges.values().stream().mapToInt(i -> i).toArray();
        } else {
            tmpChargesKeys = null;
            tmpChargesValues = null;
        }

        if (builder.hasRadicals() && !builder.radicals.isEmpty()) {
            tmpRadicalsKeys = builder.radicals.keySet().stream().mapToInt(i -> i).toArray();
            tmpRadicalsValues = builder.radicals.values().toArray(new AtomProperty.Radical[builder.radicals.size()]);
        } else {
            tmpRadicalsKeys = null;
            tmpRadicalsValues = null;
        }

        if (builder.hasGlobalParities() && !builder.globalParities.isEmpty()) {
            tmpGlobalParitiesKeys = builder.globalParities.keySet().stream().mapToInt(i -> i).toArray();
            tmpGlobalParitiesValues = builder.globalParities.values().toArray(new Parity[builder.globalParities.size()]);
        } else {
            tmpGlobalParitiesKeys = null;
            tmpGlobalParitiesValues = null;
        }

        if (builder.hasLocalParities() && !builder.localParities.isEmpty()) {
            tmpLocalParitiesKeys = builder.localParities.keySet().stream().mapToInt(i -> i).toArray();
            tmpLocalParitiesValues = builder.localParities.values().toArray(new Parity[builder.localParities.size()]);
        } else {
            tmpLocalParitiesKeys = null;
            tmpLocalParitiesValues = null;
        }

        if (builder.hasIsotopes() && !builder.isotopes.isEmpty()) {
            tmpIsotopesKeys = builder.isotopes.keySet().stream().mapToInt(i -> i).toArray();
            tmpIsotopesValues = builder.isotopes.values().stream().mapToInt(i -> i).toArray();
        } else {
            tmpIsotopesKeys = null;
            tmpIsotopesValues = null;
        }

        if (builder.hasGlobalDoubleBondStereos() && !builder.globalDoubleBondStereos.isEmpty()) {
            tmpGlobalDoubleBondStereosKeys = builder.globalDoubleBondStereos.keySet().stream().mapToInt(i -> i).toArray();
            tmpGlobalDoubleBondStereosValues = builder.globalDoubleBondStereos.values().toArray(new BondPropertyType.DoubleBondStereo[builder.globalDoubleBondStereos.size()]);
        } else {
            tmpGlobalDoubleBondStereosKeys = null;
            tmpGlobalDoubleBondStereosValues = null;
        }

        if (builder.hasLocalDoubleBondStereos() && !builder.localDoubleBondStereos.isEmpty()) {
            tmpLocalDoubleBondStereosKeys = builder.localDoubleBondStereos.keySet().parallelStream()
                    .mapToInt(i -> i).toArray();
            tmpLocalDoubleBondStereosValues = builder.localDoubleBondStereos.values().toArray(new BondPropertyType.DoubleBondStereo[builder.localDoubleBondStereos.size()]);
        } else {
            tmpLocalDoubleBondStereosKeys = null;
            tmpLocalDoubleBondStereosValues = null;
        }

        // Group type and group number share the hasEnhancedStereo flag but check their own maps,
        // so either pair can be null while the other is filled.
        if (builder.hasEnhancedStereo() && !builder.enhancedStereoGroupType.isEmpty()) {
            tmpEnhancedStereoGroupTypeKeys = builder.enhancedStereoGroupType.keySet().stream().mapToInt(i -> i).toArray();
            tmpEnhancedStereoGroupTypeValues = builder.enhancedStereoGroupType.values().toArray(new AtomPropertyType.EnhancedStereo[builder.enhancedStereoGroupType.size()]);
        } else {
            tmpEnhancedStereoGroupTypeKeys = null;
            tmpEnhancedStereoGroupTypeValues = null;
        }

        if (builder.hasEnhancedStereo() && !builder.enhancedStereoGroupNumber.isEmpty()) {
            tmpEnhancedStereoGroupNumberKeys = builder.enhancedStereoGroupNumber.keySet().stream().mapToInt(i -> i).toArray();
            tmpEnhancedStereoGroupNumberValues = builder.enhancedStereoGroupNumber.values().stream().mapToInt(i -> i).toArray();
        } else {
            tmpEnhancedStereoGroupNumberKeys = null;
            tmpEnhancedStereoGroupNumberValues = null;
        }

        if (builder.hasValenceProperty() && !builder.valenceProperties.isEmpty()) {
            tmpValencePropertiesKeys = builder.valenceProperties.keySet().stream().mapToInt(i -> i).toArray();
            tmpValencePropertiesValues = builder.valenceProperties.values().stream().mapToInt(i -> i).toArray();
        } else {
            tmpValencePropertiesKeys = null;
            tmpValencePropertiesValues = null;
        }

        if (builder.hasSingleBondStereo() && !builder.singleBondStereos.isEmpty()) {
            tmpSingleBondStereosKeys = builder.singleBondStereos.keySet().stream().mapToInt(i -> i).toArray();
            tmpSingleBondStereosValues = builder.singleBondStereos.values().toArray(new BondPropertyType.SingleBondStereo[builder.singleBondStereos.size()]);
        } else {
            tmpSingleBondStereosKeys = null;
            tmpSingleBondStereosValues = null;
        }
    }


    @Override
    public int getImplicitHCount(int atomIndex) {
        // The count array is indexed directly, so an atom index outside the atom range throws
        // ArrayIndexOutOfBoundsException instead of returning 0.
        if (implicitHCounts == null) {
            return 0;
        }
        return implicitHCounts[atomIndex];
    }

    @Override
    public int getCharge(int atomIndex) {
        if (tmpChargesKeys == null) {
            return 0;
        }
        // indexOf returns the key array's length on a miss, so index < length means a hit; with
        // keys {4, 9} and values {1, -1}, atom 9 gives index 1 and charge -1, while atom 5 gives
        // index 2 and charge 0.
        int index = indexOf(tmpChargesKeys, atomIndex);
        if (index < tmpChargesKeys.length) {
            return tmpChargesValues[index];
        }
        return 0;
    }

    @Override
    public Parity getGlobalParity(int atomIndex) {
        if (tmpGlobalParitiesKeys == null) {
            return Parity.NO_PARITY;
        }
        int index = indexOf(tmpGlobalParitiesKeys, atomIndex);
        if (index < tmpGlobalParitiesKeys.length) {
            return tmpGlobalParitiesValues[index];
        }
        return Parity.NO_PARITY;
    }

    @Override
    public Parity getLocalParity(int atomIndex) {
        if (tmpLocalParitiesKeys == null) {
            return Parity.NO_PARITY;
        }
        int index = indexOf(tmpLocalParitiesKeys, atomIndex);
        if (index < tmpLocalParitiesKeys.length) {
            return tmpLocalParitiesValues[index];
        }
        return Parity.NO_PARITY;
    }

    @Override
    public int getIsotope(int atomIndex) {
        if (tmpIsotopesKeys == null) {
            return 0;
        }
        int index = indexOf(tmpIsotopesKeys, atomIndex);
        if (index < tmpIsotopesKeys.length) {
            return tmpIsotopesValues[index];
        }
        return 0;
    }

    @Override
    public AtomProperty.Radical getRadical(int atomIndex) {
        if (tmpRadicalsKeys == null) {
            return AtomProperty.Radical.NO_RADICAL;
        }
        int index = indexOf(tmpRadicalsKeys, atomIndex);
        if (index < tmpRadicalsKeys.length) {
            return tmpRadicalsValues[index];
        }
        return AtomProperty.Radical.NO_RADICAL;
    }

    @Override
    public BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index) {
        if (tmpGlobalDoubleBondStereosKeys == null) {
            return BondPropertyType.DoubleBondStereo.NONE;
        }
        // Keys here are bond indices, not atom indices; the stored value is passed on so it can be
        // reoriented to the ligands the caller asked about.
        int index = indexOf(tmpGlobalDoubleBondStereosKeys, bondIndex);
        if (index < tmpGlobalDoubleBondStereosKeys.length) {
            return getStereoForLigands(bondIndex, ligand1Index, ligand2Index, tmpGlobalDoubleBondStereosValues[index]);
        }
        return BondPropertyType.DoubleBondStereo.NONE;
    }

    @Override
    public BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index) {
        if (tmpLocalDoubleBondStereosKeys == null) {
            return BondPropertyType.DoubleBondStereo.NONE;
        }
        int index = indexOf(tmpLocalDoubleBondStereosKeys, bondIndex);
        if (index < tmpLocalDoubleBondStereosKeys.length) {
            return getStereoForLigands(bondIndex, ligand1Index, ligand2Index, tmpLocalDoubleBondStereosValues[index]);
        }
        return BondPropertyType.DoubleBondStereo.NONE;
    }

    @Override
    public BondPropertyType.SingleBondStereo getSingleBondStereo(int bondIndex) {
        if (tmpSingleBondStereosKeys == null) {
            return BondPropertyType.SingleBondStereo.NONE;
        }
        int index = indexOf(tmpSingleBondStereosKeys, bondIndex);
        if (index < tmpSingleBondStereosKeys.length) {
            return tmpSingleBondStereosValues[index];
        }
        return BondPropertyType.SingleBondStereo.NONE;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int atomIndex) {
        if (tmpEnhancedStereoGroupTypeKeys == null) {
            return AtomPropertyType.EnhancedStereo.NONE;
        }
        int index = indexOf(tmpEnhancedStereoGroupTypeKeys, atomIndex);
        if (index < tmpEnhancedStereoGroupTypeKeys.length) {
            return tmpEnhancedStereoGroupTypeValues[index];
        }
        return AtomPropertyType.EnhancedStereo.NONE;
    }

    @Override
    public int getEnhancedStereoGroupNumber(int atomIndex) {
        if (tmpEnhancedStereoGroupNumberKeys == null) {
            return 0;
        }
        int index = indexOf(tmpEnhancedStereoGroupNumberKeys, atomIndex);
        if (index < tmpEnhancedStereoGroupNumberKeys.length) {
            return tmpEnhancedStereoGroupNumberValues[index];
        }
        return 0;
    }

    /**
     * @param atomIndex the index of the atom
     * @return the valence property of the given atom or -1 if it is not defined
     */
    @Override
    public int getValenceProperty(int atomIndex) {
        // Unlike the other integer getters, the default here is -1, not 0, so a stored 0 stays
        // distinguishable from an atom with no valence property.
        if (tmpValencePropertiesKeys == null) {
            return -1;
        }
        int index = indexOf(tmpValencePropertiesKeys, atomIndex);
        if (index < tmpValencePropertiesKeys.length) {
            return tmpValencePropertiesValues[index];
        }
        return -1;
    }


    /**
     * The stored stereo describes the first ligands of the two double-bond atoms, so the answer
     * for another ligand pair is derived from it. For example, if atom1's neighbors are [atom2, 5,
     * 7] and atom2's are [8, atom1], the first ligands are 5 and 8; asking about (7, 8) marks only
     * 8 as first, and the XOR returns the opposite value, while asking about (5, 8) returns it
     * unchanged.
     */
    private BondPropertyType.DoubleBondStereo getStereoForLigands(int bondIndex, int ligand1Index, int ligand2Index,
            BondPropertyType.DoubleBondStereo stereo) {
        // endPoints[0] and endPoints[1] hold the two atoms of each bond; an out-of-range bondIndex
        // throws ArrayIndexOutOfBoundsException here.
        int atom1 = endPoints[0][bondIndex];
        int atom2 = endPoints[1][bondIndex];
        boolean isFirstLigand1 = isFirstLigand(ligand1Index, atom1, atom2);
        boolean isFirstLigand2 = isFirstLigand(ligand2Index, atom1, atom2);

        // The membership check runs only when the atom is not a first ligand; a first ligand
        // already counts as attached, so it skips the neighbor-list scan.
        if (!isFirstLigand1 && !isLigand(ligand1Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand1Index + " is not ligand at given double bond.");
        }
        if (!isFirstLigand2 && !isLigand(ligand2Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand2Index + " is not ligand at given double bond.");
        }

        // The result flips only when exactly one of the two requested ligands is a first ligand;
        // if both or neither are, the stored relation holds as is.
        return (isFirstLigand1 ^ isFirstLigand2) ? stereo.getOpposite() : stereo;
    }

    /**
     * An atom is a ligand when it is neither bond atom but appears in the neighbor list of at
     * least one of them; Ints.contains does a linear scan.
     */
    private boolean isLigand(int ligand, int atom1, int atom2) {
        return ligand != atom1 && ligand != atom2 &&
                (Ints.contains(connections[atom1], ligand) || Ints.contains(connections[atom2], ligand));
    }

    /**
     * A first ligand is the first entry of an endpoint's neighbor list, or the second entry when
     * the first is the other double-bond atom, so the partner atom is skipped. Lists with fewer
     * than two entries can throw ArrayIndexOutOfBoundsException on the second-entry checks.
     */
    private boolean isFirstLigand(int ligand, int atom1, int atom2) {
        return connections[atom1][0] == ligand || connections[atom2][0] == ligand ||
                connections[atom1][0] == atom2 && connections[atom1][1] == ligand ||
                connections[atom2][0] == atom1 && connections[atom2][1] == ligand;
    }

    /**
     * Used for both atom and bond keys; the search is linear, which is cheap only because each
     * array holds just the atoms or bonds that carry a property.
     */
    private int indexOf(int[] keyArray, int atomIndex) {
        int i = 0;
        int len = keyArray.length;
        // The XOR is zero exactly when the two ints are equal, so the loop stops at the first
        // match; keys come from a map's key set, so a key never appears twice.
        for (; i < len && (atomIndex ^ keyArray[i]) != 0; i++) {
            // linear search; yields keyArray.length when the key is absent
        }
        return i;
    }

}
