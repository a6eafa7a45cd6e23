/*
 * Builds molecules atom by atom with mol, ring and join, then checks the structure model's derived
 * results: formulas, masses, implicit hydrogen counts, valence errors, smallest ring sets,
 * aromatization, transforms, Sgroup handling, StaticMolecule copies and serialization. mol runs
 * valenceCheck once at the end, so hydrogen counts are in place before the first assertion. Tests
 * that change charges, radicals or bonds afterwards either rerun valenceCheck or ask for a
 * recomputed count. A bond descriptor holds two atom indices and a type: 1, 2 and 3 are bond
 * orders, and 4 is the aromatic type that bondTypes strings compare against.
 */
package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.util.EFlowPlacementValidators;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;
import beldetia.util.iterator.IteratorFactory;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The structure model built through its public API: Molecule, MolAtom, MolBond.
 */
class StructureModelTest {

    /** Atoms of the given atomic numbers, bonds as {atom1, atom2, type}; valence checked. */
    private static Molecule mol(int[] atno, int[]... bonds) {
        // Atoms are all added first so that bond descriptors can refer to them by index. An index
        // outside the atom array throws.
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atno.length];
        for (int i = 0; i < atno.length; i++) {
            a[i] = new MolAtom(atno[i]);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        // Runs after all bonds are in, so each implicit hydrogen count reflects the atom's final
        // neighbours.
        m.valenceCheck();
        return m;
    }

    /** Ring of n atoms from index off, bond types repeating the given pattern. */
    private static int[][] ring(int n, int off, int... types) {
        // Bond i joins off+i to off+(i+1)%n, so the last bond closes the ring back to off. Types
        // cycle: ring(6, 0, 2, 1) gives 2,1,2,1,2,1, and with no types every bond is single.
        int[][] r = new int[n][];
        for (int i = 0; i < n; i++) {
            r[i] = new int[] {off + i, off + (i + 1) % n, types.length > 0 ? types[i % types.length] : 1};
        }
        return r;
    }

    private static int[][] join(int[][]... parts) {
        // Concatenates descriptor arrays in order, so bond indices follow the order listed.
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(int[][]::new);
    }

    /** A generic Sgroup of the atoms, added to the molecule. */
    private static Sgroup sgroup(Molecule m, MolAtom... atoms) {
        // The atoms go into the Sgroup before it is added to the molecule.
        Sgroup sg = new Sgroup(m, Sgroup.ST_GENERIC);
        for (MolAtom a : atoms) {
            sg.add(a);
        }
        m.addSgroup(sg, true);
        return sg;
    }

    private static int[] carbons(int n) {
        int[] z = new int[n];
        Arrays.fill(z, 6);
        return z;
    }

    private static int[] hCounts(Molecule m) {
        // Implicit hydrogen count of each atom, in atom order.
        return Arrays.stream(m.getAtomArray()).mapToInt(MolAtom::getImplicitHcount).toArray();
    }

    private static int[] ringSizes(Molecule m) {
        // Sorted, so the result does not depend on the order in which the ring set is found.
        return Arrays.stream(m.getSSSR()).mapToInt(r -> r.length).sorted().toArray();
    }

    private static String bondTypes(Molecule m) {
        // Concatenates each bond's type in bond order, for example "444444121" for aromatized
        // benzoic acid.
        StringBuilder s = new StringBuilder();
        for (MolBond b : m.getBondArray()) {
            s.append(b.getType());
        }
        return s.toString();
    }

    @Test
    void ethanolAndBenzoicAcid() {
        // C-C-O: the hydrogen counts 3, 2, 1 are carbon valence 4 and oxygen valence 2 minus the
        // bond orders.
        Molecule ethanol = mol(new int[] {6, 6, 8}, new int[] {0, 1, 1}, new int[] {1, 2, 1});
        assertEquals("C2H6O", ethanol.getFormula());
        assertEquals(46.069, ethanol.getMass(), 0.01);
        assertEquals(3, ethanol.getAtomCount());
        assertEquals(2, ethanol.getBondCount());
        assertArrayEquals(new int[] {3, 2, 1}, hCounts(ethanol));
        assertEquals(0, ethanol.getSSSR().length);

        // Kekule benzene ring with a carboxyl group on atom 0
        Molecule acid = mol(new int[] {6, 6, 6, 6, 6, 6, 6, 8, 8},
                join(ring(6, 0, 2, 1), new int[][] {{0, 6, 1}, {6, 7, 2}, {6, 8, 1}}));
        // Ring carbons 1 to 5 carry one H each and the hydroxyl oxygen (atom 8) one. Atom 0 and
        // the carboxyl carbon have none: C7H6O2.
        assertEquals("C7H6O2", acid.getFormula());
        assertEquals(122.12, acid.getMass(), 0.01);
        assertEquals(122.0368, acid.getExactMass(), 0.001);
        assertEquals(9, acid.getBondCount());
        assertEquals(1, acid.getFragCount());
        assertArrayEquals(new int[] {6}, ringSizes(acid));
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 0, 0, 1}, hCounts(acid));
        assertFalse(acid.hasValenceError());
        acid.aromatize();
        // The six ring bonds become type 4, the carboxyl bonds stay 1, 2, 1, and the formula is
        // unchanged.
        assertEquals("444444121", bondTypes(acid));
        assertEquals("C7H6O2", acid.getFormula());
        // dearomatize returns true and gives the ring an alternating pattern that starts with a
        // double bond.
        assertTrue(acid.dearomatize());
        assertEquals("212121121", bondTypes(acid));

        Molecule both = new Molecule();
        // Fusing the clones gives two disconnected fragments whose formulas add up: C2H6O + C7H6O2
        // = C9H12O3.
        both.fuse(ethanol.cloneMolecule());
        both.fuse(acid.cloneMolecule());
        assertEquals(2, both.getFragCount());
        assertEquals("C9H12O3", both.getFormula());
    }

    @Test
    void valenceErrorsFollowChargeAndBonds() {
        // Neutral oxygen with three single bonds exceeds its valence of 2. A +1 charge allows
        // three bonds, and valenceCheck is rerun before the error clears.
        Molecule oxonium = mol(new int[] {8, 6, 6, 6}, new int[] {0, 1, 1}, new int[] {0, 2, 1}, new int[] {0, 3, 1});
        assertTrue(oxonium.getAtom(0).hasValenceError());
        oxonium.getAtom(0).setCharge(1);
        oxonium.valenceCheck();
        assertFalse(oxonium.hasValenceError());

        Molecule ammonium = mol(new int[] {7, 6, 6, 6, 6},
                new int[] {0, 1, 1}, new int[] {0, 2, 1}, new int[] {0, 3, 1}, new int[] {0, 4, 1});
        // The same holds for nitrogen with four single bonds.
        assertTrue(ammonium.hasValenceError());
        ammonium.getAtom(0).setCharge(1);
        ammonium.valenceCheck();
        assertFalse(ammonium.hasValenceError());

        // pentavalent carbon; removing a bond of checked atoms rechecks them
        Molecule cf5 = mol(new int[] {6, 9, 9, 9, 9, 9},
                new int[] {0, 1, 1}, new int[] {0, 2, 1}, new int[] {0, 3, 1}, new int[] {0, 4, 1}, new int[] {0, 5, 1});
        assertTrue(cf5.getAtom(0).hasValenceError());
        assertEquals(0, cf5.getAtom(0).getImplicitHcount());
        // Bond 4 is C0-F5. Removing it leaves carbon with four bonds and fluorine 5 with none, so
        // the fluorine gets one implicit H.
        cf5.removeBond(cf5.getBond(4));
        assertFalse(cf5.hasValenceError());
        assertEquals(1, cf5.getAtom(5).getImplicitHcount());

        // hypervalent main group atoms are allowed
        assertFalse(mol(new int[] {15, 9, 9, 9, 9, 9}, new int[] {0, 1, 1}, new int[] {0, 2, 1},
                new int[] {0, 3, 1}, new int[] {0, 4, 1}, new int[] {0, 5, 1}).hasValenceError());
        // Sulfur with two double bonds to O and two single bonds to C (total 6) is also accepted.
        assertFalse(mol(new int[] {16, 8, 8, 6, 6}, new int[] {0, 1, 2}, new int[] {0, 2, 2},
                new int[] {0, 3, 1}, new int[] {0, 4, 1}).hasValenceError());
    }

    @Test
    void implicitHydrogenCounts() {
        // A lone N+ takes four hydrogens: H4N.
        Molecule m = mol(new int[] {7});
        m.getAtom(0).setCharge(1);
        m.valenceCheck();
        assertEquals("H4N", m.getFormula());

        // Negative oxygen has valence 1, which its C bond already uses, so no H is expected.
        Molecule methoxide = mol(new int[] {8, 6}, new int[] {0, 1, 1});
        methoxide.getAtom(0).setCharge(-1);
        // a change marks the atom stale; the count is recomputed on request
        assertEquals(0, methoxide.getAtom(0).getImplicitHCount(true));

        Molecule radical = mol(new int[] {6, 6}, new int[] {0, 1, 1});
        radical.getAtom(0).setRadical(MolAtom.RAD1);
        radical.getAtom(1).setRadical(MolAtom.RAD2);
        radical.valenceCheck();
        // RAD1 on C0 leaves 2 H, and RAD2 on C1 leaves 1 H, where each carbon would otherwise have
        // 3.
        assertArrayEquals(new int[] {2, 1}, hCounts(radical));

        // A triple bond leaves each carbon one H, a lone boron gets 3, and sulfur bonded to two
        // carbons gets 0 while each methyl gets 3.
        assertArrayEquals(new int[] {1, 1}, hCounts(mol(new int[] {6, 6}, new int[] {0, 1, 3})));
        assertArrayEquals(new int[] {3}, hCounts(mol(new int[] {5})));
        assertArrayEquals(new int[] {0, 3, 3}, hCounts(mol(new int[] {16, 6, 6}, new int[] {0, 1, 1}, new int[] {0, 2, 1})));

        // a bond order change of checked atoms rechecks them; with the check off counts stay
        Molecule ethene = mol(new int[] {6, 6, 6}, new int[] {0, 1, 1});
        ethene.getBond(0).setType(2);
        // Changing the order from 1 to 2 updates both ends (2 and 2) without a new valenceCheck.
        // Atom 2 is still a lone carbon with 4.
        assertArrayEquals(new int[] {2, 2, 4}, hCounts(ethene));
        ethene.setValenceCheckEnabled(false);
        ethene.add(new MolBond(ethene.getAtom(1), ethene.getAtom(2), 1));
        // With checking off, the new bond leaves the counts as they were. After it is turned back
        // on, a recomputed count gives atom 1 its 1 H (a double bond plus a single bond).
        assertArrayEquals(new int[] {2, 2, 4}, hCounts(ethene));
        ethene.setValenceCheckEnabled(true);
        assertEquals(1, ethene.getAtom(1).getImplicitHCount(true));
    }

    @Test
    void ringPerception() {
        // naphthalene: two fused six-rings
        Molecule naphthalene = mol(carbons(10),
                join(ring(6, 0, 2, 1), new int[][] {{5, 6, 1}, {6, 7, 2}, {7, 8, 1}, {8, 9, 2}, {9, 0, 1}}));
        assertArrayEquals(new int[] {6, 6}, ringSizes(naphthalene));
        assertEquals("C10H8", naphthalene.getFormula());
        // norbornane: bridged, the smallest set has two five-rings
        Molecule norbornane = mol(carbons(7), join(ring(6, 0), new int[][] {{0, 6, 1}, {6, 3, 1}}));
        assertArrayEquals(new int[] {5, 5}, ringSizes(norbornane));
        // Bond 6 is the bridge bond 0-6, and it counts as a ring bond.
        assertTrue(norbornane.isRingBond(6));
        // cubane: five four-rings, not six
        assertArrayEquals(new int[] {4, 4, 4, 4, 4},
                ringSizes(mol(carbons(8), join(ring(4, 0), ring(4, 4), new int[][] {{0, 4, 1}, {1, 5, 1}, {2, 6, 1}, {3, 7, 1}}))));
        // adamantane
        assertArrayEquals(new int[] {6, 6, 6}, ringSizes(mol(carbons(10), new int[] {0, 1, 1}, new int[] {1, 2, 1},
                new int[] {2, 3, 1}, new int[] {3, 4, 1}, new int[] {4, 5, 1}, new int[] {5, 0, 1}, new int[] {0, 7, 1},
                new int[] {7, 6, 1}, new int[] {6, 8, 1}, new int[] {8, 2, 1}, new int[] {6, 9, 1}, new int[] {9, 4, 1})));
        // bicyclo[2.1.0]pentane and a spiro centre
        assertArrayEquals(new int[] {3, 4}, ringSizes(mol(carbons(5), new int[] {0, 1, 1}, new int[] {1, 2, 1},
                new int[] {2, 0, 1}, new int[] {2, 3, 1}, new int[] {3, 4, 1}, new int[] {4, 0, 1})));
        // Two five-rings that share only atom 4, the spiro centre.
        assertArrayEquals(new int[] {5, 5}, ringSizes(mol(carbons(9), join(ring(5, 0),
                new int[][] {{4, 5, 1}, {5, 6, 1}, {6, 7, 1}, {7, 8, 1}, {8, 4, 1}}))));
        // a side chain is no ring
        Molecule ethylcyclohexane = mol(carbons(8), join(ring(6, 0), new int[][] {{0, 6, 1}, {6, 7, 1}}));
        // Smallest ring size per atom: ring atoms 0 to 5 report 6, and chain atoms 6 and 7 report
        // 0.
        assertArrayEquals(new int[] {6, 6, 6, 6, 6, 6, 0, 0}, ethylcyclohexane.getSmallestRingSizeForIdx());
        // Bond 6 is the chain bond 0-6, while bond 0 lies in the ring.
        assertFalse(ethylcyclohexane.isRingBond(6));
        assertTrue(ethylcyclohexane.isRingBond(0));
    }

    @Test
    void aromatizationNeedsHuckelRings() {
        int[] pyridine = carbons(6);
        // Atom 0 of each ring is replaced by the heteroatom (N or S).
        pyridine[0] = 7;
        int[] pyrrole = carbons(5);
        pyrrole[0] = 7;
        int[] thiophene = carbons(5);
        thiophene[0] = 16;
        // Pyridine gets an alternating 2,1 ring. The five-rings get 1,2,1,2,1, which puts single
        // bonds on both sides of the heteroatom at atom 0.
        Molecule[] aromatic = {mol(pyridine, ring(6, 0, 2, 1)), mol(pyrrole, ring(5, 0, 1, 2, 1, 2, 1)),
            mol(thiophene, ring(5, 0, 1, 2, 1, 2, 1))};
        for (Molecule m : aromatic) {
            m.aromatize();
            // Every bond must become type 4. The formula is passed as the failure message, naming
            // the ring that failed.
            assertEquals("4".repeat(m.getBondCount()), bondTypes(m), m.getFormula());
        }
        // The ring NH keeps its hydrogen after aromatization: C4H5N.
        assertEquals("C4H5N", aromatic[1].getFormula());
        // cyclooctatetraene and cyclohexadiene stay as drawn
        Molecule cot = mol(carbons(8), ring(8, 0, 2, 1));
        cot.aromatize();
        // Four alternating double bonds in an eight-ring are left as drawn.
        assertEquals("21212121", bondTypes(cot));
        Molecule diene = mol(carbons(6), new int[] {0, 1, 2}, new int[] {1, 2, 1}, new int[] {2, 3, 2},
                new int[] {3, 4, 1}, new int[] {4, 5, 1}, new int[] {5, 0, 1});
        diene.aromatize();
        // Two double bonds in a ring that is not fully conjugated are left as drawn.
        assertEquals("212111", bondTypes(diene));
        // benzene drawn with aromatic bonds gets its hydrogens
        assertEquals("C6H6", mol(carbons(6), ring(6, 0, 4)).getFormula());
    }

    @Test
    void transformMovesAtomsAboutTheCentre() {
        Molecule m = mol(new int[] {6, 8}, new int[] {0, 1, 1});
        m.getAtom(0).setLocation(new DPoint3(1, 0, 0));
        m.getAtom(1).setLocation(new DPoint3(2, 0, 0));
        // Marks the bond as wedge up in the STEREO1 bits, which are read again after the flip.
        m.getBond(0).setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        CTransform3D t = new CTransform3D();
        t.setRotationCenter(new DPoint3(1, 0, 0));
        // A rotation by pi/2 about the z axis through (1,0,0): atom 0 sits on the centre and
        // stays, while atom 1 moves from (2,0,0) to (1,1,0).
        t.setRotation(0, 0, 1, Math.PI / 2);
        m.transform(t);
        assertEquals(0, m.getAtom(0).getLocation().distance(new DPoint3(1, 0, 0)), 1e-9);
        assertEquals(0, m.getAtom(1).getLocation().distance(new DPoint3(1, 1, 0)), 1e-9);
        // invert gives the reverse rotation about the same centre, returning atom 1 to (2,0,0).
        t.invert();
        m.transform(t);
        assertEquals(0, m.getAtom(1).getLocation().distance(new DPoint3(2, 0, 0)), 1e-9);
        // turning the z axis over swaps wedge up and down
        CTransform3D flip = new CTransform3D();
        flip.setRotation(1, 0, 0, Math.PI);
        m.transform(flip);
        // After the flip the molecule reports 3 dimensions, and the bond length stays 1 because
        // rotations keep distances.
        assertEquals(3, m.getDim());
        assertEquals(MolBond.DOWN, m.getBond(0).getFlags() & MolBond.STEREO1_MASK);
        assertEquals(1, m.getBond(0).getLength(), 1e-9);
    }

    /** In 3D a carbon with one hydrogen has a local parity, one with two hydrogens none. */
    @Test
    void localParityNeedsAtMostOneHydrogen() throws Exception {
        // In OC(F)CC, atom 1 carries O, F, C and one H, while atom 3 carries two H. Explicit
        // hydrogens and 3D cleaning supply the coordinates that parity is read from.
        Molecule m = beldetia.formats.MolImporter.importMol("OC(F)CC");
        m.hydrogenize(true);
        m.clean(3, null);
        assertTrue(m.getLocalParity(1) != 0);
        assertEquals(0, m.getLocalParity(3));
    }

    @Test
    void implicitizingHydrogensKeepsTheHydrogenAtAnSgroupEnd() {
        // H-C-C-C-H with the last two carbons in an sgroup: the first hydrogen goes, the end one stays
        Molecule m = mol(new int[] {1, 6, 6, 6, 1},
                new int[] {0, 1, 1}, new int[] {1, 2, 1}, new int[] {2, 3, 1}, new int[] {3, 4, 1});
        sgroup(m, m.getAtom(2), m.getAtom(3));
        m.implicitizeHydrogens(0);
        // One hydrogen is removed, going from 5 atoms to 4. The former atom 4 hydrogen now sits at
        // index 3.
        assertEquals(4, m.getAtomCount());
        assertEquals(1, m.getAtom(3).getAtno());
    }

    @Test
    void aMoleculeStillTransformsAfterItsHydrogenCoordinatesPropIsRemoved() {
        Molecule m = mol(new int[] {6, 8}, new int[] {0, 1, 1});
        // The prop is built with an empty map bound to m, set under a key, then removed by value.
        // The transform still runs with the prop gone, and the property list ends empty.
        MHCoords3DProp h = new MHCoords3DProp(new HashMap<>(), m);
        m.properties().set("hcoords", h);
        m.properties().remove(h);
        m.transform(new CTransform3D());
        assertEquals(0, m.properties().size());
    }

    @Test
    void movingACopiedMoleculeLeavesTheOriginalsHydrogenCoordinates() {
        Molecule m = mol(new int[] {6, 8}, new int[] {0, 1, 1});
        // The assertions read x = 1 for the first point of atom 0 from this prop.
        m.properties().set("mrv_H_3d_coordinates", new MHCoords3DProp("0 1 1 0 0"));
        Molecule copy = m.cloneMolecule();
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(5, 0, 0);
        // A shift of 5 along x moves the copy's point from 1 to 6 while the original's stays at 1,
        // so the clone holds its own prop.
        copy.transform(shift);
        assertEquals(1, ((MHCoords3DProp) m.properties().get("mrv_H_3d_coordinates")).getPoints(0)[0].x, 1e-9);
        assertEquals(6, ((MHCoords3DProp) copy.properties().get("mrv_H_3d_coordinates")).getPoints(0)[0].x, 1e-9);
    }

    @Test
    void aStaticMoleculeGivesBackTheRgroupIdItWasGiven() {
        StaticMolecule s = new StaticMolecule(mol(new int[] {6, 6}, new int[] {0, 1, 1}));
        s.setRgroupId(1, 2);
        assertEquals(2, s.getRgroupId(1));
    }

    @Test
    void aRemovedAtomLeavesEverySgroup() {
        Molecule m = mol(new int[] {6, 6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1}, new int[] {2, 3, 1});
        MolAtom a = m.getAtom(0);
        Sgroup first = sgroup(m, a, m.getAtom(1));
        sgroup(m, m.getAtom(2));
        // a parent and its child holding only the removed atom go together
        Sgroup child = sgroup(m, a);
        sgroup(m, a).addChildSgroup(child);
        // The Sgroups are first {0,1}, one {2}, child {0}, and a parent {0} holding child.
        // Removing atom 0 empties child and its parent, and both go, leaving 2. first shrinks to
        // one atom.
        m.removeAtom(a);
        assertEquals(2, m.getSgroupCount());
        assertFalse(first.contains(a));
        assertEquals(1, first.getAtomCount());
    }

    @Test
    void aCopyOfAReadMoleculeKeepsItsCompoundId() throws Exception {
        // Both an imported and a hand-built molecule keep the id given by setId through
        // cloneMolecule.
        Molecule m = MolImporter.importMol("CCO");
        m.setId("CPD-1");
        assertEquals("CPD-1", m.cloneMolecule().getId());
        Molecule plain = mol(new int[] {6, 8}, new int[] {0, 1, 1});
        plain.setId("CPD-2");
        assertEquals("CPD-2", plain.cloneMolecule().getId());
    }

    /** A reaction without an arrow copies into another reaction, which gets the default arrow. */
    @Test
    void aReactionWithoutAnArrowCopiesWithoutCloning() {
        RxnMolecule r = new RxnMolecule();
        r.addComponent(mol(new int[] {6, 8}, new int[] {0, 1, 1}), RxnMolecule.REACTANTS);
        r.addComponent(mol(new int[] {6, 8}, new int[] {0, 1, 2}), RxnMolecule.PRODUCTS);
        RxnMolecule copy = new RxnMolecule();
        // No arrow was set on r. The copy receives one reactant and one product, and its arrow
        // type is 0.
        r.clonelesscopy(copy);
        assertEquals(1, copy.getReactantCount());
        assertEquals(1, copy.getProductCount());
        assertEquals(0, copy.getReactionArrowType());
    }

    /** Swapping two atoms of a selection moves their neighbours in its connection table. */
    @Test
    void swappingTwoAtomsOfASelectionMovesTheirNeighbours() {
        Molecule m = mol(new int[] {6, 6, 8}, new int[] {0, 1, 1}, new int[] {1, 2, 1});
        SelectionMolecule s = new SelectionMolecule();
        for (MolAtom a : m.getAtomArray()) {
            s.add(a, true);
        }
        // Row 2 of the connection table lists atom 2's neighbours: atom 1 before the swap, and
        // atom 0 after atoms 0 and 1 trade indices.
        assertArrayEquals(new int[] {1}, s.getCtab()[2]);
        s.swapAtoms(0, 1);
        assertArrayEquals(new int[] {0}, s.getCtab()[2]);
    }

    /** A static molecule takes a new atom and its bond into the slot a removed atom left. */
    @Test
    void aStaticMoleculeBondsANewAtomInTheSlotOfARemovedOne() {
        StaticMolecule s = new StaticMolecule(mol(new int[] {6, 6, 8}, new int[] {0, 1, 1}, new int[] {1, 2, 1}));
        // Removing atom 2 frees index 2, and the new nitrogen takes it. addBond(1, 2, 1) then
        // links it to atom 1, bringing the bond count back to 2.
        s.removeAtom(2);
        s.addAtom(7);
        s.addBond(1, 2, 1);
        assertEquals(2, s.getBondCount());
        assertEquals(1, s.getNeighbor(2, 0));
    }

    /** A static copy leaves out a multicenter atom; the atoms after it keep their bonds and parity. */
    @Test
    void aStaticCopyLeavesOutAMulticenterAtomWithoutShiftingTheRest() throws Exception {
        // Atom 0 is the atom that the static copy leaves out. The imported C[C@H](N)O atoms follow
        // as indices 1 to 4.
        Molecule m = mol(new int[] {137});
        m.fuse(MolImporter.importMol("C[C@H](N)O"));
        // 2D coordinates give the stereo carbon a parity to compare.
        m.clean(2, null);
        StaticMolecule s = new StaticMolecule(m);
        assertEquals(3, s.getBondCount());
        // The stereo carbon, index 2 in m, is index 1 in s. Its neighbours are 0, 2 and 3, which
        // are its C, N and O shifted down by one.
        assertArrayEquals(new int[] {0, 2, 3}, new int[] {s.getNeighbor(1, 0), s.getNeighbor(1, 1), s.getNeighbor(1, 2)});
        assertEquals(m.getParity(2), s.getParity(1));
        assertTrue(s.getParity(1) != 0);
    }

    @Test
    void aStaticCopyGivesNoNeighborForABondToAMulticenterAtom() {
        // Two bonded carbons, then atom 2 bonded only to atom 3. In the static copy, atom 2
        // therefore lists no neighbours.
        Molecule m = mol(new int[] {6, 6, 26, 137}, new int[] {0, 1, 1}, new int[] {2, 3, 1});
        StaticMolecule s = new StaticMolecule(m);
        assertEquals(0, s.getNeighborCount(2));
    }

    @Test
    void aMultipleGroupExpandsAgainAfterItsMultiplierGrows() {
        Molecule m = mol(new int[] {6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1});
        MultipleSgroup sg = new MultipleSgroup(m, false);
        m.addSgroup(sg, true);
        // Atom 1 alone is the repeating unit.
        m.setSgroupParent(m.getAtom(1), sg, true);
        sg.setSubscript("2");
        assertTrue(sg.expand(0));
        // Subscript 2 adds one copy of atom 1: 3 atoms become 4.
        assertEquals(4, m.getAtomCount());
        assertTrue(sg.contract(0));
        sg.setMultiplier(3);
        assertTrue(sg.expand(0));
        // After contracting, multiplier 3 expands to 5 atoms, a chain with formula C5H12, so the
        // new multiplier is used.
        assertEquals(5, m.getAtomCount());
        assertEquals("C5H12", m.getFormula());
    }

    @Test
    void aContractedSuperatomWithThreeBondsOnOneAtomGetsAnAttachmentPointPerBond() {
        Molecule m = new Molecule();
        SuperatomSgroup sg = new SuperatomSgroup(m, false);
        sg.setSubscript("X");
        m.add(sg.getSuperAtom());
        for (int i = 0; i < 3; i++) {
            MolAtom c = new MolAtom(6);
            m.add(c);
            m.add(new MolBond(sg.getSuperAtom(), c, 1));
        }
        SelectionMolecule graph = new SelectionMolecule();
        MolAtom n = new MolAtom(7);
        n.setAttach(3);
        graph.add(n);
        sg.setSgroupGraph(graph);
        // Superatom X has three single bonds to carbons, and its graph is a single N marked with
        // attach 3. Each bond gets its own attachment point, and expansion bonds N to all three
        // carbons.
        assertEquals(3, sg.getAttachmentPointCount());
        assertTrue(sg.expand(0));
        assertEquals(3, n.getBondCount());
    }

    /** An atom merges into the abbreviated group it is bonded to; the bond between them goes. */
    @Test
    void anAtomMergesIntoTheAbbreviatedGroupItIsBondedTo() throws Exception {
        // A two-carbon chain on ring atom 2 of a Kekule six-ring. Atoms 2 to 7 become the Ph
        // superatom, attached through atom 2.
        Molecule m = mol(carbons(8), join(new int[][] {{0, 1, 1}, {1, 2, 1}}, ring(6, 2, 2, 1)));
        m.clean(2, null);
        MolAtom ch2 = m.getAtom(1);
        SuperatomSgroup ph = new SuperatomSgroup(m);
        for (int i = 2; i < 8; i++) {
            ph.add(m.getAtom(i));
        }
        ph.setSubscript("Ph");
        m.addSgroup(ph, true);
        ph.calculateAttachmentPoints();
        m.contractSgroups();
        assertTrue(MergeUtil.isMergePossible(ch2, ph.getSuperAtom()));
        // Merging the CH2 (atom 1) into Ph removes the bond between them, and the molecule exports
        // as CC1=CC=CC=C1.
        MergeUtil.mergeAtoms(ch2, ph.getSuperAtom(), false);
        assertEquals("CC1=CC=CC=C1", MolExporter.exportToFormat(m, "smiles").trim());
    }

    @Test
    void neighboursThroughAMulticenterBondSkipExcludedAtoms() {
        // Fe and a C=C pair, with no bond yet between Fe and either carbon.
        Molecule m = mol(new int[] {26, 6, 6}, new int[] {1, 2, 2});
        MolAtom fe = m.getAtom(0);
        MolAtom c1 = m.getAtom(1);
        MolAtom c2 = m.getAtom(2);
        // an eta-2 ligand: Fe bound by a coordinate bond to the centre of the C=C bond
        MulticenterSgroup sg = new MulticenterSgroup(m);
        sg.add(c1);
        sg.add(c2);
        m.addSgroup(sg, true);
        // Creates the group's central atom, which the coordinate bond (type 9) from Fe then
        // attaches to.
        sg.addCentralAtom();
        m.add(new MolBond(fe, sg.getCentralAtom(), 9));
        int replace = IteratorFactory.REPLACE_COORDINATE_BONDS;
        // With coordinate bonds replaced, Fe's neighbours are the two carbons behind the central
        // atom, not the central atom itself.
        assertEquals(2, new IteratorFactory(m, IteratorFactory.INCLUDE_ALL_ATOMS, replace).numberOfNeighbours(fe));
        IteratorFactory withoutC2 = new IteratorFactory(m, IteratorFactory.INCLUDE_ALL_ATOMS, replace) {
            @Override
            public boolean isExcludedAtom(MolAtom atom) {
                return atom == c2;
            }
        };
        // Excluding c2 leaves one neighbour, and the iterator yields exactly c1 and then stops.
        assertEquals(1, withoutC2.numberOfNeighbours(fe));
        IteratorFactory.AtomNeighbourIterator it = withoutC2.createAtomNeighbourIterator(fe);
        assertSame(c1, it.next());
        assertFalse(it.hasNext());
    }

    @Test
    void electronFlowFromABondOfAnRgroupDefinitionReachesEveryRootAtomFromBothEnds() {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(mol(new int[] {6, 6, 8}, new int[] {0, 1, 1}, new int[] {1, 2, 1}));
        Molecule definition = mol(new int[] {6, 6}, new int[] {0, 1, 1});
        rg.addRgroup(1, definition);
        // The root is C-C-O and R1 is defined by a one-bond C-C. Six pairs are expected: each of
        // the 3 root atoms, reached from either end of the bond (3 × 2).
        assertEquals(6, EFlowPlacementValidators.getValidSinkAtomPairs(rg, definition.getBond(0)).length);
    }

    /** Bond orders guessed from 3D lengths on XYZ import: C#C at 1.20, C=O at 1.16, C-H stays single. */
    @Test
    void xyzImportGuessesBondOrdersFromLengths() throws Exception {
        // In xyz:b input, C-C at 1.20 gives a triple bond and C-H at 1.06 a single one: types 1,
        // 3, 1.
        Molecule acetylene = MolImporter.importMol("4\nacetylene\nC 0 0 0.6\nC 0 0 -0.6\nH 0 0 1.66\nH 0 0 -1.66\n", "xyz:b");
        assertEquals("131", bondTypes(acetylene));
        // C-O at 1.16 on both sides gives two double bonds.
        Molecule co2 = MolImporter.importMol("3\ncarbon dioxide\nC 0 0 0\nO 0 0 1.16\nO 0 0 -1.16\n", "xyz:b");
        assertEquals("22", bondTypes(co2));
    }

    /** A highlighted Sgroup bracket, and one outside the document, survive a serialization round trip. */
    @Test
    void aDocumentWithAHighlightedBracketReadsBack() throws Exception {
        Molecule m = mol(carbons(2), new int[] {0, 1, 1});
        Sgroup sg = sgroup(m, m.getAtom(0), m.getAtom(1));
        // The bracket is added to the Sgroup and then highlighted, along with a second bracket
        // that belongs to no Sgroup. After Java serialization, the Sgroup's bracket must still be
        // highlighted in the document read back.
        sg.addBracket(new MBracket(new MPoint(0, 0), new MPoint(0, 1)));
        MDocument doc = new MDocument(m);
        doc.highlight(sg.getBrackets().get(0));
        doc.highlight(new MBracket(new MPoint(5, 0), new MPoint(5, 1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(doc);
        }
        MDocument back = (MDocument) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Sgroup sgBack = ((Molecule) back.getMainMoleculeGraph()).getSgroup(0);
        assertTrue(back.isHighlighted(sgBack.getBrackets().get(0)));
    }

    /** Axial descriptors compare through a map from this one's atoms to the other's, here a rotation (not its own inverse). */
    @Test
    void axialDescriptorsCompareThroughAMapFromThisToTheOther() {
        // map[i] is the index in the other descriptor that atom i corresponds to: 0→1, 1→2 and so
        // on, up to 6→0. d's indices 1, 0, 3, 4, 2, 5, 6 map to mapped's 2, 1, 4, 5, 3, 6, 0, so d
        // equals mapped. Reading the same map from mapped to d does not line up.
        int[] map = {1, 2, 3, 4, 5, 6, 0};
        AxialStereoIUPACDescriptor d = new AxialStereoIUPACDescriptor(AxialStereoIUPACValue.P, 1,
                new StereoActivePart(0, new int[] {3, 4}), new StereoActivePart(2, new int[] {5, 6}));
        AxialStereoIUPACDescriptor mapped = new AxialStereoIUPACDescriptor(AxialStereoIUPACValue.P, 2,
                new StereoActivePart(1, new int[] {4, 5}), new StereoActivePart(3, new int[] {6, 0}));
        assertTrue(d.equalsTo(mapped, map));
        assertFalse(mapped.equalsTo(d, map));
    }
}
