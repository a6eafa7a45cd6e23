/*
 * Finds atropisomeric stereo centres by asking CIPStereoRecognizer for descriptors of the ATROP
 * type only. The stereo-active atom and ligand atoms of each matching descriptor are collected for
 * highlighting, and they are wrapped in a single result. If no descriptor is found, the check
 * returns null, meaning no error.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * Checker to detect atropisomers.
 */
@CheckerInfo(name = "Atropisomer Checker",
             localMenuName = "Atropisomer",
             description = "Detects atropisomers",
             noErrorMessage = "No atropisomers found",
             oneErrorMessage = "atropisomer found",
             moreErrorMessage = "atropisomers found",
             actionStringToken = "atropisomer",
             helpText = "Checker detects atropisomers")
@PublicAPI
public class AtropisomerChecker extends AbstractStructureChecker {
    /**
     * The error type passed here also labels the result built in check1.
     */
    public AtropisomerChecker() {
        super(StructureCheckerErrorType.ATROPISOMER);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected StructureCheckerResult check1(Molecule molecule) {
        // The empty set is replaced on the next calls, so the recognizer's result is what gets
        // tested.
        Collection<CIPStereoDescriptorIface> stereos = new HashSet<>();
        // Restricting the request to ATROP keeps other CIP descriptor kinds out of the returned
        // collection.
        final EnumSet<CIPStereoDescriptorIface.CIPType> descriptorTypes = EnumSet.of(CIPStereoDescriptorIface.CIPType.ATROP);
        stereos = CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule, descriptorTypes);
        if (!stereos.isEmpty()) {
            final List<MolAtom> atoms = new ArrayList<>();
            final List<MolBond> bonds = new ArrayList<>();
            for (final CIPStereoDescriptorIface stereo : stereos) {
                // The type is compared again per descriptor, so anything returned with another
                // type adds no atoms.
                if (CIPStereoDescriptorIface.CIPType.ATROP == stereo.getType()) {
                    for (final StereoActivePart part : stereo.getStereoActiveParts()) {
                        // The stereo-active part stores atom indices, which are turned back into
                        // MolAtom objects of the same molecule.
                        atoms.add(molecule.getAtom(part.getStereoActiveAtom()));
                        for (int index : part.getLigands()) {
                            atoms.add(molecule.getAtom(index));
                        }
                    }
                }
            }
            // The bond list stays empty, so only atoms are highlighted. The description and the
            // count are both built for one finding, whatever number of descriptors was found.
            return new DefaultStructureCheckerResult(this, atoms, bonds, StructureCheckerErrorType.ATROPISOMER, molecule, getErrorDescription(1),
                                                     getName(), getLocalMenuName(), getHelpText(), getIcon(), 1);
        } else {
            return null;
        }
    }
}
