/*
 * Rebuilds metallocenes as multicenter sgroups. For each metal atom it picks two five-membered
 * rings, preferring rings bonded to the metal and filling the rest by distance. Each ring becomes
 * a multicenter sgroup bonded to the metal, and then the bonds listed in the result are removed.
 * Only a MetalloceneCheckerResult is handled; any other result returns false unchanged.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes the additionally recognized multiple metallocene structures by distance based neighbourhood searching.
 */
@FixerInfo(
        name = "Fix Multiple Metallocenes",
        description = "Converts multiple metallocenes to coordinative multicenter representations " +
                "by identifying corresponding parts by distances.",
        actionStringToken = "converttometalloceneform",
        priority = 25)
@PublicAPI
@Fixes({
    StructureCheckerErrorType.METALLOCENE_AMBIGUOUS,
    StructureCheckerErrorType.METALLOCENE
})
public class DistanceBasedMetalloceneFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        if(!(result instanceof MetalloceneCheckerResult)){
            return false;
        }

        MetalloceneCheckerResult res = (MetalloceneCheckerResult) result;
        Molecule mol = res.getMolecule();

        List<MolBond> removableBonds = res.getBonds();
        List<List<MolAtom>> fiveLongRings = res.getFiveLongRings();
        List<MolAtom> metalAtoms = res.getMetalAtoms();

        // Ring choices for every metal are made before any structural change, so the selection
        // sees the molecule as reported.
        Map<MolAtom, List<List<MolAtom>>> metalRingMap = new HashMap<>();
        
        for (MolAtom metalAtom : metalAtoms) {
            // Searching for two nearest five length ring for every metal atoms.
            List<List<MolAtom>> neighbourRings = new ArrayList<>();

            List<MolAtom> nearestRing = null;
            List<MolAtom> secondNearestRing = null;

            // A single pass both collects rings bonded to the metal and tracks the nearest and
            // second nearest rings by distance.
            for (List<MolAtom> currentRing : fiveLongRings) {
                // Always add connected rings to list, disconnected rings are considered as two nearest rings.
                boolean foundNeighbour = false;
                for (int i = 0; i < currentRing.size() && !foundNeighbour; i++) {
                    MolAtom molAtom = currentRing.get(i);
                    if (molAtom.getBondTo(metalAtom) != null) {
                        neighbourRings.add(currentRing);
                        foundNeighbour = true;
                    }
                }

                if (nearestRing == null) {
                    nearestRing = currentRing;
                } else if (distance(metalAtom, currentRing) <= distance(metalAtom, nearestRing)) {
                    secondNearestRing = nearestRing;
                    nearestRing = currentRing;
                } else if (secondNearestRing == null
                        || distance(metalAtom, currentRing) < distance(metalAtom, secondNearestRing)) {
                    secondNearestRing = currentRing;
                }
            }

            // Save the neighbour rings of metal atoms in a map.
            List<List<MolAtom>> rings;
            // Example: with three bonded rings the size is neither 2 nor 1, so the two nearest
            // rings by distance are used instead.
            if (neighbourRings.size() == 2) {
                // Use connected rings when available (e.g. ferocene).
                rings = neighbourRings;
            } else if (neighbourRings.size() == 1) {
                // If available, add second nearest ring
                if(!neighbourRings.contains(nearestRing)){
                    neighbourRings.add(nearestRing);
                } else {
                    // The bonded ring is already the nearest, so the second nearest completes the
                    // pair.
                    neighbourRings.add(secondNearestRing);
                }
                rings = neighbourRings;
            } else {
                // In other case use nearest and second nearest ring (e.g different units of phenylferrocene).
                rings = new ArrayList<>();
                rings.add(nearestRing);
                rings.add(secondNearestRing);
            }
            metalRingMap.put(metalAtom, rings);
        }

        // Make structural changes to mark the metallocene associated rings and metal atoms.

        for (MolAtom molAtom : metalRingMap.keySet()) {
            // Each ring gets its own sgroup, so a metal with two rings gains two central atoms and
            // two new bonds.
            for (List<MolAtom> ring : metalRingMap.get(molAtom)) {
                MulticenterSgroup group = new MulticenterSgroup(mol);
                for (MolAtom ringAtom : ring) {
                    // Ring atoms lose their charge. Only bonds with both ends in the ring become
                    // aromatic; bonds leaving the ring keep their type.
                    ringAtom.setCharge(0);
                    group.add(ringAtom);

                    for (int i = 0; i < ringAtom.getBondCount(); i++) {
                        MolBond bond = ringAtom.getBond(i);
                        if (ring.contains(bond.getAtom1()) && ring.contains(bond.getAtom2())) {
                            bond.setType(MolBond.AROMATIC);
                        }
                    }
                }
                // The central atom must exist before the bond to the metal below can reference it.
                group.addCentralAtom();
                mol.addSgroup(group, true);

                // Add bonds between central atoms and metal atoms.
                mol.add(new MolBond(molAtom, group.getCentralAtom(), 9));
            }
            // The metal's charge is cleared only after all of its rings are converted.
            molAtom.setCharge(0);
        }

        // Remove the old cyclopentadienyl organic counterions.
        for(MolBond molBond : removableBonds){
            // Removal uses the bond list taken from the result at the start and runs after all
            // sgroups are built.
            mol.removeBond(molBond);
        }

        return true;
    }

    // Returns the smallest distance from the metal to any ring atom; an empty ring yields
    // Double.MAX_VALUE.
    private static double distance(MolAtom metalAtom, List<MolAtom> l) {
        double distance = Double.MAX_VALUE;
        for (MolAtom molAtom : l) {
            double newDistance = distance(metalAtom, molAtom);
            if (newDistance < distance) {
                distance = newDistance;
            }
        }
        return distance;
    }

    // Straight-line distance from the x, y and z coordinates.
    private static double distance(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        double dz = a1.getZ() - a2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
