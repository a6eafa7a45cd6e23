/*
 * Derives molecule-level flags: a non-empty name, at least one property, the absolute stereo flag,
 * and stereo beyond double-bond cis/trans. The last check is skipped when getDim() returns 0,
 * because && short-circuits and never calls the CIP stereo recognizer in that case. When the
 * recognizer does run, it computes descriptors for all CIP types at once, and two separate tests
 * inspect the result.
 */
package beldetia.struc.features;

import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import java.util.Collection;
import java.util.EnumSet;

class MoleculeFeatureCollector {
    public static EnumSet<MoleculeFeature> collectFeatures(Molecule molecule) {
        EnumSet<MoleculeFeature> moleculeFeatures = EnumSet.noneOf(MoleculeFeature.class);
        if (!"".equals(molecule.getName())) {
            moleculeFeatures.add(MoleculeFeature.NAME);
        }
        if (molecule.getPropertyCount() > 0) {
            moleculeFeatures.add(MoleculeFeature.PROPERTY);
        }
        if (molecule.isAbsStereo()) {
            moleculeFeatures.add(MoleculeFeature.ABSOLUTE_STEREO);
        }
        if (molecule.getDim() != 0 && hasHigherOrderStereo(molecule)) {
            moleculeFeatures.add(MoleculeFeature.HIGHER_ORDER_STEREO);
        }
        return moleculeFeatures;
    }

    /**
     * The descriptors are computed once and shared by both tests. The atrop/axial test runs first,
     * and the cis/trans scan runs only if it finds nothing.
     */
    private static boolean hasHigherOrderStereo(Molecule molecule) {
        Collection<CIPStereoDescriptorIface> stereoDescriptors = CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule, EnumSet.allOf(CIPStereoDescriptorIface.CIPType.class));
        return containsAtropOrAxial(stereoDescriptors) || hasNonDoubleBondCisTrans(molecule, stereoDescriptors);
    }

    private static boolean containsAtropOrAxial(Collection<CIPStereoDescriptorIface> descriptors) {
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            if (descriptor instanceof AtropStereoDescriptor || descriptor instanceof AxialStereoDescriptor) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * For each cis/trans descriptor, takes the stereo-active atoms of its first two parts and
     * looks up the bond joining them. The descriptor counts when there is no direct bond, or the
     * bond type is not 2, and both parts have at least one ligand. For example, two atoms joined
     * by a type 1 bond, each with ligands, return true. Atoms joined by a type 2 bond are skipped.
     */
    private static boolean hasNonDoubleBondCisTrans(Molecule mol, Collection<CIPStereoDescriptorIface> descriptors) {
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            if (descriptor instanceof CisTransStereoDescriptor) {
                // Requires the descriptor to expose at least two stereo-active parts.
                StereoActivePart part1 = descriptor.getStereoActiveParts()[0];
                StereoActivePart part2 = descriptor.getStereoActiveParts()[1];
                int[] pillars = new int[] { part1.getStereoActiveAtom(), part2.getStereoActiveAtom() };
                MolBond bondBetweenPillars = mol.getAtom(pillars[0]).getBondTo(mol.getAtom(pillars[1]));
                if ((bondBetweenPillars == null || bondBetweenPillars.getType() != 2)
                        && part1.getLigands().length != 0 && part2.getLigands().length != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
