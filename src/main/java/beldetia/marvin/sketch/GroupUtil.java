/*
 * Geometry and numbering helpers for group editing. The main path adds a Markush bond to a
 * multicenter S-group: it ensures a central atom, bonds it to a newly added atom, runs the valence
 * check and, when the central atom then has one bond, places the new atom on one of six candidate
 * directions around the center. Directions that cross S-group bonds and have more S-group atoms
 * nearby are preferred, and the atom is then rotated away from any coinciding bond of another
 * multicenter group over the same atoms. The remaining public methods renumber attachment point
 * orders and ligand orders so that moving one entry shifts the entries in between.
 */
package beldetia.marvin.sketch;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

public class GroupUtil {

    public static void addMarkushBond(MulticenterSgroup msg) {
        if (msg.getCentralAtom() == null) {
            msg.addCentralAtom();
        }
        // The recalculated center is the pivot for every candidate direction below.
        DPoint3 center = msg.recalcCentralAtom();

        createMarkushBond(msg);
        // Placement runs only when the central atom has exactly one bond, the one just created, so
        // its other end is the new atom.
        if (msg.getCentralAtom().getBondCount() == 1) {
            MolAtom otherAtom = msg.getCentralAtom().getBond(0).getOtherAtom(msg.getCentralAtom());

            float directions[][] = new float[6][];
            
            // candidate positions are placed on a circle around the central atom
            final float radius = 2.31f;
            DPoint3 other = new DPoint3(center.x, center.y+radius, center.z);
            
            for (int i=0; i<msg.getAtomCount(); ++i) {
                MolAtom atom = msg.getAtom(i);
                double phi = GeomUtil.calculateAngle(other, center, atom.getLocation());
                // If an S-group atom gives an angle within π/9 of π with the start point, the
                // start point is advanced by getNextDirection with a π/6 step before the
                // candidates are generated.
                if (Math.abs(phi - Math.PI) < Math.PI / 9.0) {
                    float other_comp[] = GeomUtil.getNextDirection(center, other, 1 , 1, Math.PI / 6);
                    other.x = other_comp[0];
                    other.y = other_comp[1];
                }
            }
            
            // this part determines the most crowded crossing direction
            int max = 0;
            int maxInd = -1;
            
            for (int i = 0; i < directions.length; ++i) {
                directions[i] = GeomUtil.getNextDirection(center, other, i, 1, Math.PI / 3);
                if (isCrossingBond(msg, directions[i])) {
                    // Only crossing candidates are scored, and since max starts at 0 with a strict
                    // comparison, a candidate wins only with at least one S-group atom within the
                    // radius; ties keep the lower index.
                    int count = nearAtomCount(new DPoint3(directions[i][0], directions[i][1], center.z), msg.getSgroupGraph().getAtomArray(), radius);
                    if (count > max) {
                        max = count;
                        maxInd = i;
                    }
                }
            }
            
            // Also reached when every crossing candidate had no nearby atoms.
            if (maxInd == -1) { // we didn't find any intersecting direction, just take the first one
                maxInd = 0;
            }
            otherAtom.setXYZ(directions[maxInd][0], directions[maxInd][1], center.z);
            other = otherAtom.getLocation();
            
            // this part determines the cw or acw order 
            float cw[] = GeomUtil.getNextDirection(center, other, 1, 1, Math.PI / 3);
            // Neighbouring directions one π/3 step either way decide which way the later
            // candidates are ordered.
            float acw[] = GeomUtil.getNextDirection(center, other, 1, -1, Math.PI / 3);
            
            int direction = 1;
            boolean cw_intersects = isCrossingBond(msg, cw);
            boolean acw_intersects = isCrossingBond(msg, acw);
            int cw_count = nearAtomCount(new DPoint3(cw[0], cw[1], center.z), msg.getSgroupGraph().getAtomArray(), radius);
            int acw_count = nearAtomCount(new DPoint3(acw[0], acw[1], center.z), msg.getSgroupGraph().getAtomArray(), radius);
            // When both or neither neighbour crosses, the less crowded side decides: cw count 2
            // against acw count 3 gives -1. Equal counts fall back to atoms of the whole parent
            // molecule, where a larger cw count gives -1.
            if ((acw_intersects && cw_intersects) || (!acw_intersects && !cw_intersects)) {
                direction = (cw_count < acw_count) ? -1 : 1;
                if (cw_count == acw_count) { // equal crowding inside the S group: consider the atoms of the whole molecule
                    int cwc = nearAtomCount(new DPoint3(cw[0], cw[1], center.z), msg.getParentMolecule().getAtomArray(), radius);
                    int acwc = nearAtomCount(new DPoint3(acw[0], acw[1], center.z), msg.getParentMolecule().getAtomArray(), radius);
                    direction = (cwc > acwc) ? -1 : 1;
                }
            } else if (acw_intersects) {
                direction = -1;
            }
            
            directions = getSortedDirection(msg, center, other, direction);
                        
            // simple rotation block to avoid identical overlapping bonds
            int i = 0;
            // At most six moves: the atom steps through the sorted candidates while its bond still
            // coincides with another group's bond, and stays at the last one tried if all
            // coincide.
            while (i < directions.length && findNearBond(msg, msg.getCentralAtom().getBond(0))) {
                otherAtom.setXYZ(directions[i][0], directions[i][1], center.z);
                i++;
            }
        }
    }

    private static float[][] getSortedDirection(MulticenterSgroup msg, DPoint3 center, DPoint3 other, int direction) {
        float[][] directions = new float[6][];
        ArrayList<float []> directions1 = new ArrayList<float[]>();
        ArrayList<float []> directions2 = new ArrayList<float[]>();
        
        // The loop stops as soon as no coinciding bond exists, leaving unused slots null; the
        // caller's loop tests the same condition before reading any entry.
        for (int i = 0; i < directions.length && findNearBond(msg, msg.getCentralAtom().getBond(0)); i++) {
            float[] dir = GeomUtil.getNextDirection(center, other, i, direction, Math.PI / 3);
            if(isCrossingBond(msg, dir)) {
                directions1.add(dir);
            } else {
                directions2.add(dir);
            }
        }
        // Crossing directions come first, then the rest, each list in generation order.
        directions1.addAll(directions2);
        directions1.toArray(directions);
        return directions;
    }

    private static boolean isCrossingBond(MulticenterSgroup msg, float[] p) {
        DPoint3 p1 = msg.getCentralAtom().getLocation();
        DPoint3 p2 = new DPoint3(p[0], p[1], p1.z);
        MolBond[] bonds = GeomUtil.getCrossingBonds(msg.getSgroupGraph().getBondArray(), p1, p2, true);
        return bonds.length > 0;
    } 
    
    private static boolean findNearBond(MulticenterSgroup msg, MolBond bond) {
        Molecule mol = msg.getParentMolecule();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getSgroupType() == SgroupType.MULTICENTER) {
                MulticenterSgroup mc = (MulticenterSgroup)mol.getSgroup(i);
                if (msg != mc && containsSameAtoms(msg, mc)) {
                    MolBond cbond = mc.getCentralAtom().getBond(0);
                    // Bonds match in either orientation when both pairs of end atoms lie within
                    // 1e-3 of each other.
                    if ((isNear(bond.getAtom1(), cbond.getAtom1()) && isNear(bond.getAtom2(), cbond.getAtom2())) ||
                        (isNear(bond.getAtom1(), cbond.getAtom2()) && isNear(bond.getAtom2(), cbond.getAtom1()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static boolean isNear(MolAtom atom1, MolAtom atom2) {
        // Locations closer than 1e-3 count as the same point.
        return atom1.getLocation().distance(atom2.getLocation()) < 1e-3;
    }
    
    private static boolean containsSameAtoms(MulticenterSgroup sgroup1, MulticenterSgroup sgroup2) {
        SelectionMolecule graph1 = sgroup1.getSgroupGraph();
        SelectionMolecule graph2 = sgroup2.getSgroupGraph();
        
        // Equal size plus every atom of the first graph found in the second means the same atom
        // set.
        if (graph1.getAtomCount() != graph2.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < graph1.getAtomCount(); i++) {
            if (graph2.indexOf(graph1.getAtom(i)) == -1) {
                return false;
            }
        }
        return true;
    }
    
    private static int nearAtomCount(DPoint3 point, MolAtom atomArray[], float radius) {
        int count = 0;

        for (int i = atomArray.length - 1; i >= 0; i--) {
            // Strictly inside the radius; the loop direction does not affect the count.
            if (atomArray[i].getLocation().distance(point) < radius) {
                count++;
            }
        }
        return count;
    }
    
    private static void createMarkushBond(MulticenterSgroup msg) {
        Molecule parent = msg.getParentMolecule();
        // The new atom and bond are added to the parent molecule, not to the S-group itself.
        MolAtom otherAtom = new MolAtom(6);
        MolBond bond = createBond("markush", msg.getCentralAtom(), otherAtom);
        parent.add(otherAtom);
        parent.add(bond);
        // The options are replaced only when valence checking is enabled, but the check below runs
        // either way.
        if (parent.isValenceCheckEnabled()) {
            parent.setValenceCheckOptions(new ValenceCheckOptions.Builder().setLocalAromaticChecking(false)
                    .setTraditionalNitrogenAllowed(true).build());
        }
        parent.valenceCheck();

    }

    private static MolBond createBond(String type, MolAtom a1, MolAtom a2) {
        MolBond bond;
        // Only "multicenter" passes a third argument, 9, to the constructor; "markush" and any
        // other type build the same two-argument bond.
        if (type.equals("multicenter")) {
            bond = new MolBond(a1, a2, 9);
        } else
            if (type.equals("markush")) {
                bond = new MolBond(a1, a2);
            } else {
                bond = new MolBond(a1, a2);
            }
        return bond;

    }


    private static void modifyOrders(int from, int to, int value, MoleculeGraph graph) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom atom = graph.getAtom(i);
            int order = atom.getRgroupAttachmentPointOrder();
            // Only atoms with atomic number 138 and an order in the inclusive range from..to are
            // shifted by value.
            if (atom.getAtno() == 138) {
                if (order >= from && order <= to) {
                    atom.setRgroupAttachmentPointOrder(order + value);
                }
            }
        }
    }

    
    public static void changeAttachmentPointOrder(MolAtom atom, int order) {
        // Order 0 removes the atom from its parent when it has one, instead of renumbering.
        if (order == 0) {
            MoleculeGraph molecule = atom.getParent();
            if (molecule != null) {
                molecule.removeAtom(atom);
            }
        } else {
            int oldOrder = atom.getRgroupAttachmentPointOrder();
            // Moving 1 to 3 decrements orders 2 and 3 to 1 and 2 and then sets the atom to 3;
            // moving 3 to 1 increments orders 1 and 2 and then sets the atom to 1. The moved atom
            // is inside the range too, but its value is overwritten right after.
            modifyOrders(oldOrder < order ? oldOrder : order, oldOrder < order ? order : oldOrder,
                         oldOrder < order ? -1 : 1, atom.getParent());
            atom.setRgroupAttachmentPointOrder(order);
        }
    }


    
    public static void changeLigandOrder(MolBond bond, MolAtom atom, int order) {
        // Non-positive orders are ignored.
        if (order > 0) {
            MolAtom ligand = bond.getOtherAtom(atom);
            int oldOrder = atom.getLigandOrder(ligand);
            modifyLigandOrders(oldOrder < order ? oldOrder : order,
                               oldOrder < order ? order : oldOrder,
                               oldOrder < order ? -1 : 1, atom);
            atom.setLigandOrder(order, ligand);
        }
    }

    private static void modifyLigandOrders(int from, int to, int value, MolAtom atom) {
        // Decrementing shifts orders in from exclusive to to inclusive, so moving a ligand from 1
        // to 3 turns 2 and 3 into 1 and 2. Incrementing shifts from inclusive to to exclusive, so
        // moving 3 to 1 turns 1 and 2 into 2 and 3. Either way the shift applies only while the
        // atom's own atomic number is 134.
        if (value < 0) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                int order = atom.getLigandOrder(atom.getLigand(i));
                if (atom.getAtno() == 134 && order > from && order <= to) {
                    atom.setLigandOrder(order + value, atom.getLigand(i));
                }
            }
        } else {
            for (int i = atom.getBondCount() - 1; i > 0; i--) {
                int order = atom.getLigandOrder(atom.getLigand(i));
                if (atom.getAtno() == 134 && order >= from && order < to) {
                    atom.setLigandOrder(order + value, atom.getLigand(i));
                }
            }
        }

    }
}
