package beldetia.calculations.cip.recognizer;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * Main recognizer class. Calculates all the available CIP stereo descriptors if not stated.
 */
public class CIPStereoRecognizer {

    /**
     * Calculates the CIP stereo descriptors of the molecule by using priority rules.
     * All kinds of CIP stereo descriptors are calculated
     *
     * @return the calculated stereo descriptors or empty collection if there are none
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph molecule) {
        // Same as the iupac variant with iupac off.
        return calculateCIPStereoDescriptors(molecule, false);
    }

    /**
     * Calculates the CIP stereo descriptors of the molecule by using priority rules.
     * All kinds of CIP stereo descriptors are calculated
     *
     * @param iupac if true, the calculation works on a dearomatized and re-aromatized copy of the molecule
     * @return the calculated stereo descriptors or empty collection if there are none
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph molecule, boolean iupac) {
        // Every CIP type is requested.
        EnumSet<CIPStereoDescriptorIface.CIPType> descriptorTypes = EnumSet.allOf(CIPType.class);
        return calculateCIPStereoDescriptors(molecule, descriptorTypes, iupac);
    }

    /**
     * Calculates the CIP stereo descriptors of the molecule by using priority rules.
     *
     * @param descriptorTypes the specified stereo types to be calculated
     * @return the calculated stereo descriptors or empty collection if there are none
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(
            MoleculeGraph molecule, EnumSet<CIPType> descriptorTypes) {
        return calculateCIPStereoDescriptors(molecule, descriptorTypes, false);
    }

    /**
     * Calculates the CIP stereo descriptors of the molecule by using priority rules.
     *
     * @param descriptorTypes the specified stereo types to be calculated
     * @param iupac if true, the calculation works on a dearomatized and re-aromatized copy of the molecule
     * @return the calculated stereo descriptors or empty collection if there are none
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(
            MoleculeGraph molecule, EnumSet<CIPType> descriptorTypes, boolean iupac) {
        // Works on an expanded, aromatized clone, so the caller's molecule is not changed by the
        // calculation.
        MoleculeGraph expandedAromatizedMol = initialize(molecule);
        Collection<CIPStereoDescriptorIface> descriptors =
                calculateCIPStereoDescriptorsWithoutInitialization(expandedAromatizedMol, descriptorTypes, iupac);
        // Indexes in the descriptors refer to the expanded clone until this step removes or remaps
        // those touching contracted Sgroups.
        CIPStereoUtil.handleDescriptorsInContractedSgroups(molecule, expandedAromatizedMol, descriptors);
        return descriptors;
    }

    /**
     * Calculates the CIP stereo descritprs of the molecule by using priority rules.
     *
     * <em>This method does not validate the molecule before calculation(Aromatization, etc.).
     * Use this method only, if you are sure that the graph is in a proper state.
     * Moreover this method does not post processes the results in joined Sgroups.</em>
     *
     * @param expandedAromatizedMol the molecule to calculate the descriptors
     * @param descriptorTypes the specified stereo types to be calculated
     * @return the calculated stereo descriptors or empty collection if there are none
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptorsWithoutInitialization(
            MoleculeGraph expandedAromatizedMol, EnumSet<CIPType> descriptorTypes, boolean iupac) {
        // A set, so a descriptor added twice is kept only once.
        HashSet<CIPStereoDescriptorIface> descriptors = new HashSet<CIPStereoDescriptorIface>();
        int[] graphInvariants = new int[expandedAromatizedMol.getAtomCount()];
        // Graph invariants are computed on the molecule as given, before any iupac
        // re-aromatization.
        expandedAromatizedMol.getGrinv(graphInvariants, 3);
        MoleculeGraph aromaticMolecule = expandedAromatizedMol;
        // Only atrop and active atom detection use the re-aromatized copy; the later detections
        // still run on the expanded molecule.
        if (iupac) {
            aromaticMolecule = expandedAromatizedMol.clone();
            aromaticMolecule.dearomatize();
            aromaticMolecule.aromatize();
        }
        if (descriptorTypes.contains(CIPType.ATROP)) {
            AtropStereoRecognizer atropStereoRecognizer = new AtropStereoRecognizer();
            atropStereoRecognizer.calculateAtropStereo(aromaticMolecule, descriptors);
            // When atrop is the only type requested, the remaining detections are skipped.
            if (descriptorTypes.size() == 1) {
                return descriptors;
            }
        }
        BitSet[] atomSets = ActiveAtomDetection.getActiveAtoms(aromaticMolecule, graphInvariants);
        // when only cis/trans is requested, the tetrahedral detection runs without collecting its descriptors
        if (descriptorTypes.contains(CIPType.TETRAHEDRAL)) {
            TetrahedralStereoDetection tetrahedralDetection = new TetrahedralStereoDetection();
            tetrahedralDetection.calculateTetrahedralDescriptors(atomSets[0], atomSets[1], expandedAromatizedMol, descriptors);
        } else if (descriptorTypes.contains(CIPType.CISTRANS)) {
            TetrahedralStereoDetection tetrahedralDetection = new TetrahedralStereoDetection();
            // Runs with a null collection so no tetrahedral descriptors are stored even though the
            // detection still runs before cis/trans.
            tetrahedralDetection.calculateTetrahedralDescriptors(atomSets[0], atomSets[1], expandedAromatizedMol, null);
        }
        // The type argument restricts the detection to a single type when only one of cis/trans
        // and axial is requested.
        if(descriptorTypes.contains(CIPType.CISTRANS)){
            // without a type restriction the detection calculates both cis/trans and axial descriptors
            if(descriptorTypes.contains(CIPType.AXIAL)) {
                AXCTStereoDetection axctDetection = new AXCTStereoDetection(
                        expandedAromatizedMol, atomSets[0], graphInvariants, iupac);
                axctDetection.calculateAXCTStereoDescriptors(descriptors);
            } else {
                AXCTStereoDetection axctDetection = new AXCTStereoDetection(
                        expandedAromatizedMol, atomSets[0], graphInvariants, iupac, CIPType.CISTRANS);
                axctDetection.calculateAXCTStereoDescriptors(descriptors);
            }
        } else if(descriptorTypes.contains(CIPType.AXIAL)) {
            AXCTStereoDetection axctDetection = new AXCTStereoDetection(
                    expandedAromatizedMol, atomSets[0], graphInvariants, iupac, CIPType.AXIAL);
            axctDetection.calculateAXCTStereoDescriptors(descriptors);
        }
        return descriptors;
    }

    /**
     * Clones the molecule, performs valence check and expand contracted SGroups on the cloned molecule,
     * then aromatizes the molecule
     *
     * @param m the molecule to calculate the stereo descriptors
     * @return expanded (no SGroups) and aromatized cloned molecule
     */
    private static MoleculeGraph initialize(MoleculeGraph m) {
        MoleculeGraph mol = m.clone();
        // Valence check comes before expansion and aromatization, which are done on the clone.
        mol.valenceCheck();
        if (mol instanceof Molecule && ((Molecule) mol).hasContractedSgroup()) {
            ((Molecule) mol).expandSgroups();
        }
        mol.aromatize();
        // Runs after aromatization, on the clone only.
        StereoUtil.replaceDoublePhosphateBond(mol);
        return mol;
    }    
}
