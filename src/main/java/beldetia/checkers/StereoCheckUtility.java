package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects information about the stereo center atoms and bonds of the checked molecule.
 *
 */
@PublicAPI
@Deprecated
public class StereoCheckUtility {


    /**
     * Checks if the molecule contains at least one absolute or relative stereo atom.
     * @param mol the molecule which will be checked
     * @return true only if at least one of the stereocenter atoms are found.
     */
    public static boolean isStereo(final Molecule mol) {
        // Both getters return null rather than an empty list when nothing is found, so a null test
        // is enough.
        return (getrsChiralCenters(mol) != null) || (getRSChiralCenters(mol) != null);
    }

    /**
     * Returns a list of absolute (R/S) and/or relative (AND/OR/...) stereo centers of the checked molecule.
     * @param mol the molecule to checked
     * @return a list of absolute and/or relative chiral atoms found in the given molecule,
     * or null if there are no chiral atoms
     */
    public static List<MolAtom> getRSChiralCenters(final Molecule mol) {
        // The result stays null until the first center is added, so an empty centers array also
        // yields null.
        ArrayList<MolAtom> result = null;
        final Stereochemistry sc = new Stereochemistry();
        sc.setMolecule(mol);
        final int[] centers = sc.chiralCenters();
        if (centers == null) {
            return result;
        }
        for (int i = 0; i < centers.length; i++) {
            if (result == null) {
                result = new ArrayList<MolAtom>();
            }
            result.add(mol.getAtom(centers[i]));
        }
        return result;
    }

    /**
     * Returns a list of absolute (R/S) and/or relative (AND/OR/...) undefined stereo centers from the checked molecule.
     * @param mol the molecule to checked
     * @return a list of undefined absolute and/or relative chiral atoms found in the given molecule,
     * or null if there are no undefined chiral atoms.
     */
    public static List<MolAtom> getUndefinedRSChiralCenters(final Molecule mol) {
        ArrayList<MolAtom> result = null;
        final List<MolAtom> centers = getRSChiralCenters(mol);
        if (centers == null) {
            return result;
        }

        for (final MolAtom atom : centers) {
            // Centers whose chirality is one of the four listed values count as defined and are
            // skipped; any other value counts as undefined.
            final int chirality = mol.getChirality(mol.indexOf(atom));
            if ((chirality != 8) && (chirality != 16) &&
                    (chirality != 32) && (chirality != 64)) {
                if (result == null) {
                    result = new ArrayList<MolAtom>();
                }
                result.add(atom);
            }
        }
        return result;
    }

    /**
     * Returns a list of not absolute undefined chiral atoms from the checked molecule.
     * @param mol the molecule to checked
     * @return a list of not absolute chiral atoms found in the given molecule,
     * or null if there are no not absolute chiral atoms
     */
    public static List<MolAtom> getNotAbsoluteRSChiralCenters(final Molecule mol) {
        // A null from getRSChiralCenters passes through to the list overload, which returns null
        // for it.
        return getNotAbsoluteRSChiralCenters(getRSChiralCenters(mol));
    }

    /**
     * Returns a list of not absolute undefined chiral atoms from the checked molecule.
     * @param allRSChiralCenters the list of the chiral atoms, which is involved absolute and relative chiral atoms
     * @return a list of not absolute chiral atoms found in the given molecule,
     * or null if there are no not absolute chiral atoms
     */
    public static List<MolAtom> getNotAbsoluteRSChiralCenters(final List<MolAtom> allRSChiralCenters) {
        if (allRSChiralCenters == null || allRSChiralCenters.isEmpty()) {
            return null;
        }

        ArrayList<MolAtom> result = null;
        for (final MolAtom center : allRSChiralCenters) {
            // Only centers of an AND or OR stereo group are kept. When none match, the method
            // returns null rather than an empty list.
            if (center.getStereoGroupType() == StereoConstants.STGRP_AND
                    || center.getStereoGroupType() == StereoConstants.STGRP_OR) {
                if (result == null) {
                    result = new ArrayList<MolAtom>();
                }
                result.add(center);
            }
        }
        return result;
    }

    /**
     * Returns a list of absolute chiral centers of the checked molecule.
     * @param mol the molecule to checked
     * @return a list of absolute chiral atoms found in the given molecule,
     * or null if there are no absolute chiral atoms
     */
    public static List<MolAtom> getrsChiralCenters(final Molecule mol) {
        ArrayList<MolAtom> result = null;
        final int[] rsCenters = StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(mol);
        if (rsCenters == null) {
            return result;
        }
        for (int i = 0; i < rsCenters.length; i++) {
            final int chirality = mol.getChirality(rsCenters[i]);
            // Only chirality values 8 and 16 are excluded here, so centers with 32 or 64 remain.
            // The undefined filter below drops those as well.
            if ((chirality != 8) && (chirality != 16)) {
                if (result == null) {
                    result = new ArrayList<MolAtom>();
                }
                result.add(mol.getAtom(rsCenters[i]));
            }
        }
        return result;
    }

    /**
     * Returns a list of undefined absolute chiral centers of the checked molecule.
     * @param mol the molecule to checked
     * @return a list of undefined absolute chiral atoms found in the given molecule,
     * or null if there are no undefined absolute chiral atoms
     */
    public static List<MolAtom> getUndefinedrsChiralCenters(final Molecule mol) {
        ArrayList<MolAtom> result = null;
        final List<MolAtom> centers = getrsChiralCenters(mol);
        if (centers == null) {
            return result;
        }

        for (final MolAtom center : centers) {
            // indexOf maps each atom back to its index for getChirality.
            final int chirality = mol.getChirality(mol.indexOf(center));
            if ((chirality != 8) && (chirality != 16) &&
                    (chirality != 32) && (chirality != 64)) {
                if (result == null) {
                    result = new ArrayList<MolAtom>();
                }
                result.add(center);
            }
        }
        return result;
    }

}
