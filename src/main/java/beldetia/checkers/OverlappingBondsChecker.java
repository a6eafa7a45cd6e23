/*
 * Marks bonds of a drawing that either cross another bond or come too close to one. The per-bond
 * check scans every other bond, skipping type 9 bonds, the bond itself and those returned by
 * StructureCheckerHelper.createNeighbourBonds. It applies two tests: a segment intersection
 * computed from the parametric line equations, and a minimum endpoint-to-segment distance supplied
 * by distanceAtomBond. As in the overlapping-atom checker, groups are reformatted through
 * SGroupUtil before checking.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;
import java.util.Map;

/**
 * Bonds intersect if the parametric equations of the corresponding 2D lines are
 * solvable and the solutions are inside the interval [0,1]. <p/> Bounding boxes would lead
 * to wrong check if two bonds is like +-\. So the check is by the line segments
 * crossing.
 * 
 */
@CheckerInfo(
    name = "Overlapping Bonds Checker",
    localMenuName = "Overlapping Bonds",
    description = "Detects bonds that are too close to each other",
    noErrorMessage = "No overlapping bond found",
    oneErrorMessage = { "overlapping bond found" },
    moreErrorMessage = { "overlapping bonds found" },
    actionStringToken = "overlappingbonds",
    helpText = "Checker detects overlapping bonds: "
            + "bonds crossing each other or bonds closer to each other "
            + "than the set minimal value"
)
@PublicAPI
public class OverlappingBondsChecker extends BondChecker {

    public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        // Molecules of dimension 0 or 3 are not checked.
        if (queryMol.getDim() == 0 || queryMol.getDim() == 3) {
            return null;
        }
        return super.check1(queryMol);
    }

    @Override
    protected boolean check(Molecule queryMol, MolBond bond) {
        // bonds of type 9 are skipped
        if (bond.getType() == 9) {
            return false;
        }
        // Bonds in this list are skipped in the scan below, so they are never tested against this
        // bond.
        List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(queryMol, bond, false);
        for (int j = 0; j < queryMol.getBondCount(); j++) {
            MolBond bond2 = queryMol.getBond(j);
            if (bond2.getType() != 9 && !bond.equals(bond2) && !neighbourBonds.contains(bond2)) {
                // The first hit ends the scan, so a bond is marked once however many bonds it
                // meets.
                if (isBondCrossing(bond, bond2) || isBondOverlapping(bond, bond2)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBondCrossing(MolBond bond1, MolBond bond2) {
        double x1 = bond1.getAtom1().getX();
        double x2 = bond1.getAtom2().getX();
        double x3 = bond2.getAtom1().getX();
        double x4 = bond2.getAtom2().getX();
        double y1 = bond1.getAtom1().getY();
        double y2 = bond1.getAtom2().getY();
        double y3 = bond2.getAtom1().getY();
        double y4 = bond2.getAtom2().getY();
        // A zero denominator means the segments are parallel or collinear; such pairs return false
        // here and are left to isBondOverlapping.
        double denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (denominator == 0) {
            return false;
        }
        // Example: (0,0)-(2,2) against (0,2)-(2,0) gives denominator −8, ua = −4 / −8 = 0.5 and
        // the intersection point (1,1).
        final double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;
        final double interSectionX = x1 + ua * (x2 - x1);
        final double interSectionY = y1 + ua * (y2 - y1);
        // Instead of testing the line parameters against [0,1], the point is checked against both
        // segments' bounding boxes with inclusive bounds. The point (1,1) above lies in both
        // boxes, so those bonds cross, and a shared endpoint would also count.
        return Math.min(x1, x2) <= interSectionX && Math.max(x1, x2) >= interSectionX && Math.min(y1, y2) <= interSectionY && Math.max(y1, y2) >= interSectionY && Math.min(x3, x4) <= interSectionX && Math.max(x3, x4) >= interSectionX && Math.min(y3, y4) <= interSectionY && Math.max(y3, y4) >= interSectionY;

    }

    private static double distanceAtomBond(MolAtom atom, MolBond bond) {
        double dx = bond.getAtom2().getX() - bond.getAtom1().getX();
        double dy = bond.getAtom2().getY() - bond.getAtom1().getY();
        double dpxx1 = atom.getX() - bond.getAtom1().getX();
        double dpyy1 = atom.getY() - bond.getAtom1().getY();

        // When both bond ends share coordinates, the plain distance to atom1 is returned, which
        // avoids dividing by zero below.
        if (Double.valueOf(dx).equals(0.0) && Double.valueOf(dx).equals(dy)) { // degenerate case of a zero-length bond
            return Math.hypot(dpxx1, dpyy1);
        }

        // Example: atom (1,1) and bond (0,0)-(2,0) give param = 2 / 4 = 0.5, a foot point of (1,0)
        // and a distance of 1.
        double param = (dpxx1 * dx + dpyy1 * dy) / (dx * dx + dy * dy); // finding parameter for the line equations where the inner product of actual segment and the normal is zero

        // Outside [0,1] the nearest point is the closer end of the bond: atom1 for param < 0 and
        // atom2 for param > 1.
        if (param < 0) { // handle end-caps of line segments
            dx = dpxx1;
            dy = dpyy1;
        } else if (param > 1) {
            dx = atom.getX() - bond.getAtom2().getX();
            dy = atom.getY() - bond.getAtom2().getY();
        } else {
            dx = atom.getX() - (bond.getAtom1().getX() + param * dx);
            dy = atom.getY() - (bond.getAtom1().getY() + param * dy);
        }
        return Math.hypot(dx, dy);
    }

    private static boolean isBondOverlapping(MolBond bond1, MolBond bond2) {
        // Starting at the limit means the result is true only if some endpoint of either bond lies
        // strictly closer than 0.616 to the other bond. All four endpoint distances are taken
        // because the closest pair may involve either bond's end.
        double distance = 0.616d;
        distance = Math.min(distance, distanceAtomBond(bond1.getAtom1(), bond2));
        distance = Math.min(distance, distanceAtomBond(bond1.getAtom2(), bond2));
        distance = Math.min(distance, distanceAtomBond(bond2.getAtom1(), bond1));
        distance = Math.min(distance, distanceAtomBond(bond2.getAtom2(), bond1));
        return distance < 0.616d;
    }

    @Override
    protected Molecule expandMolecule(Molecule queryMol, Map<MolAtom, MolAtom> cleanedToOriginalAtoms, Map<MolBond, MolBond> cleanedToOriginalBonds) {
        return SGroupUtil.formatGroupsForModelViewChecking(queryMol, cleanedToOriginalAtoms, cleanedToOriginalBonds);
    }

}
