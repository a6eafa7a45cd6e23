/*
 * Lays out terminal hydrogens in 2D around their heavy atoms. clean first marks every atom
 * carrying a one-bond hydrogen and the set of fixed atoms, then picks one reference bond per atom
 * from the ring list or from its bonds. For each marked atom, in ascending index order, bonds
 * between fixed atoms that reach into a circle around it block angular sectors measured from the
 * reference bond. A SectorHandler then picks free angles, the hydrogens are moved onto them and
 * join the fixed set, so atoms processed later avoid them.
 */
package beldetia.calculations.clean.hydrogenclean;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.stereo.EZConfiguration;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HydrogenCleaner {
    /**
     * 2·sin(π/5) ≈ 1.1756 is the chord of a 72° arc on a unit circle; with 1e-4 added and
     * multiplied by the hydrogen bond length, it gives the collision-circle radius.
     */
    private static final double COLLISION_INTOLERANCE = Math.sin(Math.PI / 5) * 2 + 1e-4;

    public static void clean(MoleculeGraph molecule, double bondToTerminalHLength) {
        BitSet[] atomSets = collectAtomsWithNonFixedExplicitHydrogensAndFixedAtoms(molecule);
        // An atom with no non-hydrogen bond maps to null, and calcReferenceAngle then uses angle
        // 0.
        Map<MolAtom, MolBond> atomAndRingBond = collectRingBondsForAtoms(molecule, molecule.getCSSR());

        for (int i = atomSets[0].nextSetBit(0); i >= 0; i = atomSets[0].nextSetBit(i + 1)) {
            arrangeHydrogens(molecule, i, atomSets[1], atomAndRingBond.get(molecule.getAtom(i)), bondToTerminalHLength);
        }
    }

    // array[0] - atoms with non-fixed explicit hydrogens
    // array[1] - fixed atoms (every atom except terminal hydrogens)
    private static BitSet[] collectAtomsWithNonFixedExplicitHydrogensAndFixedAtoms(MoleculeGraph m) {
        BitSet atomsWithExplH = new BitSet();
        BitSet fixedAtoms = new BitSet();
        MolAtom atom;
        for (int i = 0; i < m.getAtomCount(); i++) {
            atom = m.getAtom(i);
            // A hydrogen with exactly one bond marks its neighbour for processing and stays out of
            // the fixed set, so its current position is ignored when sectors are built.
            if (atom.getAtno() == 1 && atom.getBondCount() == 1) {
                atomsWithExplH.set(m.indexOf(atom.getLigand(0)));
            } else {
                fixedAtoms.set(i);
            }
        }
        return new BitSet[] { atomsWithExplH, fixedAtoms };
    }

    private static Map<MolAtom, MolBond> collectRingBondsForAtoms(MoleculeGraph mol, int[][] cssr) {
        Map<MolAtom, MolBond> result = new HashMap<MolAtom, MolBond>();
        MolAtom atom;
        MolBond ringBond;
        Set<MolAtom> checkedAtoms = new HashSet<MolAtom>();

        // Each ring atom keeps the bond from the first ring that lists it, unless a later ring
        // yields a double bond, which replaces it.
        for (int[] ring : cssr) {
            for (int atomIndex : ring) {
                atom = mol.getAtom(atomIndex);
                ringBond = getRingBond(atom, mol, ring);

                checkedAtoms.add(atom);

                if (result.get(atom) == null || ringBond.getType() == BondType.DOUBLE.ordinal()) {
                    result.put(atom, ringBond);
                }
            }
        }

        // Non-ring atoms prefer a double bond to a non-hydrogen neighbour, otherwise the last bond
        // to a non-hydrogen; an atom whose neighbours are all hydrogens gets null.
        for (MolAtom a : mol.getAtomArray()) {
            if (!checkedAtoms.contains(a)) {
                checkedAtoms.add(a);
                MolBond bondToNotHydrogen = null;
                MolBond doubleBond = null;

                for (MolBond bond : a.getBondArray()) {
                    if (bond.getOtherAtom(a).getAtno() != 1) {
                        bondToNotHydrogen = bond;
                        if (bond.getType() == 2) {
                            doubleBond = bond;
                            break;
                        }
                    }
                }

                result.put(a, (doubleBond != null) ? doubleBond : bondToNotHydrogen);
            }
        }

        return result;
    }

    /**
     * Returns the bond from atom to the first ring member it is bonded to, since the loop stops at
     * the first hit, or null when there is none.
     */
    private static MolBond getRingBond(MolAtom atom, MoleculeGraph mol, int[] ring) {
        MolBond bond, ringBond = null;

        for (int atomIndex : ring) {
            bond = atom.getBondTo(mol.getAtom(atomIndex));
            if (bond != null && (ringBond == null || bond.getType() == BondType.DOUBLE.ordinal())) {
                ringBond = bond;
                break;
            }
        }

        return ringBond;
    }

    private static void arrangeHydrogens(MoleculeGraph molecule, int atomIndex, BitSet fixedAtoms,
                                         MolBond referenceBond, double bondToTerminalHLength) {
        MolAtom atom = molecule.getAtom(atomIndex);
        // The reference bond's direction is angle zero: blocked sectors and the handler's angles
        // are relative to it, and the reference angle is added back when placing.
        double referenceAngle = calcReferenceAngle(atom, referenceBond);
        SectorHandler handler = createHandlerWithInvalidatedSectors(molecule, atom, fixedAtoms, referenceAngle,
                bondToTerminalHLength);
        double[] angles = calcAngles(molecule, atom, referenceBond, handler);

        int c = 0;
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == 1) {
                // c walks the angles in ligand order; each placed hydrogen joins the fixed atoms,
                // so later atoms treat it as an obstacle.
                placeHydrogen(atom, ligand, angles[c++] + referenceAngle, bondToTerminalHLength);
                fixedAtoms.set(molecule.indexOf(ligand));
            }
        }

        // Throws when the number of hydrogen ligands differs from the number of computed angles.
        if (c != angles.length) {
            throw new RuntimeException("Not enough Hydrogens are cleaned");
        }
    }

    private static SectorHandler createHandlerWithInvalidatedSectors(MoleculeGraph molecule,
                                                                     MolAtom referenceAtom,
                                                                     BitSet fixedAtoms,
                                                                     double referenceAngle,
                                                                     double bondToTerminalHLength) {
        SectorHandler handler = new SectorHandler();
        // With a bond length of 1.0 the radius is about 1.1757.
        Circle circle = new Circle(referenceAtom.getLocation(), COLLISION_INTOLERANCE * bondToTerminalHLength);

        for (MolBond bond : molecule.getBondArray()) {
            // Only bonds with both ends fixed count, so bonds to not-yet-placed terminal hydrogens
            // are not obstacles.
            if (fixedAtoms.get(molecule.indexOf(bond.getAtom1())) && fixedAtoms.get(molecule.indexOf(bond.getAtom2()))) {
                Segment bondSegment = new Segment(bond.getAtom1().getLocation(), bond.getAtom2().getLocation());

                Sector sector = Intersector.calculateIntersection(circle, bondSegment);
                if (sector != null) {
                    // Shifting by referenceAngle moves the blocked sector into the handler's
                    // frame. For example, a sector from 0.2 to 0.5 with a reference angle of 0.3
                    // becomes 2π−0.1 to 0.2, a sector of size 0.3 that wraps through zero.
                    double start = sector.getStart() - referenceAngle;
                    double end = sector.getEnd() - referenceAngle;
                    handler.invalidate(new Sector(normalize(start), normalize(end)));
                }
            }
        }

        return handler;
    }

    private static double[] calcAngles(MoleculeGraph molecule, MolAtom atom, MolBond referenceBond,
                                       SectorHandler handler) {
        // Fixed special layouts take precedence over the handler's search.
        double[] angles = checkForSpecialAngles(atom, referenceBond, handler);
        if (angles != null) {
            return angles;
        }

        int numberOfHydrogens = atom.getExplicitHcount();
        MolAtom stereoLigand = getStereoLigand(molecule, atom, referenceBond);
        if (stereoLigand != null) {
            MolAtom doubleBondOtherAtom = referenceBond.getOtherAtom(atom);
            //---- determine vector of double bond in a plane described by the stereo ligand and the atom
            DPoint3 dbVector = DPoint3.subtract(atom.getLocation(), doubleBondOtherAtom.getLocation());
            DPoint3 stereoLigandVector = DPoint3.subtract(stereoLigand.getLocation(), atom.getLocation());
            DPoint3 cross = DPoint3.cross(dbVector, stereoLigandVector);

            // The sign of the cross product's z component tells which side of the double-bond axis
            // the stereo ligand lies on; hydrogens are then limited to 0..π or π..2π relative to
            // the reference bond.
            if (cross.z > 0) {
                angles = handler.getOptimalAngles(numberOfHydrogens, 0, Math.PI);
            } else {
                angles = handler.getOptimalAngles(numberOfHydrogens, Math.PI, Math.PI * 2);
            }
        } else {
            angles = handler.getOptimalAngles(numberOfHydrogens);
        }

        return angles;
    }

    private static double[] checkForSpecialAngles(MolAtom atom, MolBond referenceBond, SectorHandler handler) {
        double[] angles = null;
        int numberOfHydrogens = atom.getExplicitHcount();

        // Two hydrogens on a two-bond atom with nothing blocked go at 30° and 150°. One hydrogen
        // on a two-bond atom with a non-triple reference bond and exactly one blocked sector goes
        // at 120°.
        if (numberOfHydrogens == 2 && atom.getBondCount() == 2 && handler.invalidSectors.size() == 0) {
            angles = new double[2];
            angles[0] = Math.PI / 6;
            angles[1] = Math.PI * 5 / 6;
        } else if (numberOfHydrogens == 1 && atom.getBondCount() == 2 && referenceBond.getType() != 3 &&
                handler.invalidSectors.size() == 1) {
            angles = new double[1];
            angles[0] = Math.PI * 2 / 3;
        }

        return angles;
    }

    /**
     * A stereo ligand exists only when the reference bond is a double bond whose EZ configuration
     * is not NONE; it is the first ligand that is neither the double-bond partner nor a hydrogen.
     */
    private static MolAtom getStereoLigand(MoleculeGraph molecule, MolAtom referenceAtom, MolBond referenceBond) {
        MolAtom stereoLigand = null;
        if (referenceBond != null && referenceBond.getType() == 2 && molecule.getEZStereo(referenceBond) != EZConfiguration.NONE) {
            MolAtom doubleBondOtherAtom = referenceBond.getOtherAtom(referenceAtom);
            for (MolAtom ligand : referenceAtom.getLigands()) {
                if (ligand != doubleBondOtherAtom && ligand.getAtno() != 1) {
                    stereoLigand = ligand;
                    break;
                }
            }
        }

        return stereoLigand;
    }

    /**
     * Polar placement: an angle of π/2 with length 1 puts the hydrogen at (x, y+1); z is zeroed to
     * keep the layout flat.
     */
    private static void placeHydrogen(MolAtom atom, MolAtom hydrogen, double angle, double bondToTerminalHLength) {
        hydrogen.setX(atom.getX() + bondToTerminalHLength * Math.cos(angle));
        hydrogen.setY(atom.getY() + bondToTerminalHLength * Math.sin(angle));
        hydrogen.setZ(0);
    }

    /**
     * Shifts by at most one 2π, mapping inputs from −2π to 4π into [0, 2π], the range the Sector
     * constructor accepts.
     */
    private static double normalize(double angle) {
        if (angle > 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }

        if (angle < 0) {
            angle += 2 * Math.PI;
        }

        return angle;
    }

    /**
     * Without a reference bond the frame is the x axis; otherwise it is the direction from the
     * atom to the bond's other endpoint, obtained through angle2D.
     */
    private static double calcReferenceAngle(MolAtom atom, MolBond bond) {
        if (bond == null) {
            return 0.0;
        }

        MolAtom reference = bond.getOtherAtom(atom);
        return atom.getLocation().angle2D(reference.getX(), reference.getY());
    }
}
