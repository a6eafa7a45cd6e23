package com.beldetia.marvin.editor.molecule.fusion;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculator;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The molecule join engine the editor puts pieces, templates and dragged fragments in with.
 */
class MolJoinTest {

    /** A chain of atoms (atomic numbers) along x from x0, 1.5 apart, at height y. */
    private static Molecule chain(double x0, double y, int... atnos) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            m.add(new MolAtom(atnos[i], x0 + 1.5 * i, y, 0));
            if (i > 0) {
                // Atoms are added in order, so getAtom(i - 1) is the previous atom; every bond is
                // single.
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i), 1));
            }
        }
        return m;
    }

    private static MolJoin join(Molecule host, Molecule guest, MolAtom center) {
        // The tests place guest atoms 0 or about 0.2 from host atoms, inside the stick distance of
        // 0.3; the far case lies 17 away.
        return MolJoin.builder().setHostMolecule(host).setGuestMolecule(guest).setStickDistance(0.3)
                .setMergeDistance(0.1).setRotationCenter(center).createMolJoin();
    }

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles").trim();
    }

    @Test
    void snapMergesTheJoinPointsAndReturnsTheRest() throws Exception {
        Molecule host = chain(0, 0, 6, 6);
        Molecule guest = chain(1.7, 0.1, 7, 8);
        MolAtom n = guest.getAtom(0);
        MolJoin j = join(host, guest, null);
        // N sits 0.22 from the second host carbon (0.2 across, 0.1 up), inside the stick distance,
        // so the two form the one pair, host atom first.
        assertEquals(List.of(host.getAtom(1), n), j.getPrimaryJoinPoints());
        SelectionMolecule rest = j.join(guest, JoinPointsCalculator.SNAP | JoinPointsCalculator.REPLACE);
        assertEquals("CNO", smiles(host));
        assertEquals(1.5, n.getX(), 1e-9);
        assertEquals(1, rest.getAtomCount());
        // SNAP moved N from x 1.7 to 1.5, so the unmerged O moved by the same shift, from 3.2 to
        // 3.0.
        assertEquals(3.0, rest.getAtom(0).getX(), 1e-9);
    }

    @Test
    void replaceRules() throws Exception {
        // without REPLACE the host atom stays and takes the guest atom's bonds
        Molecule host = chain(0, 0, 6, 6);
        Molecule guest = chain(1.5, 0, 7, 8);
        join(host, guest, null).join(guest, 0);
        assertEquals("CCO", smiles(host));
        // an unspecified guest atom only marks the host atom
        host = chain(0, 0, 6, 6);
        guest = chain(1.5, 0, 0, 8);
        join(host, guest, null).join(guest, JoinPointsCalculator.REPLACE);
        assertEquals("CCO", smiles(host));
        // every guest atom merged: nothing is left to move
        host = chain(0, 0, 6, 6, 6);
        guest = chain(1.5, 0, 7, 7);
        assertNull(join(host, guest, null).join(guest, JoinPointsCalculator.REPLACE));
        assertEquals("CNN", smiles(host));
        // an unspecified host atom (the far end of a bond the editor sprouts a ring from) gives
        // way to the guest atom, also without REPLACE
        host = chain(0, 0, 0, 0);
        guest = chain(1.5, 0, 6, 6);
        MolAtom c = guest.getAtom(0);
        join(host, guest, null).join(guest, JoinPointsCalculator.SNAP);
        assertEquals(3, host.getAtomCount());
        // Two host and two guest atoms, less one merged pair, leave 3; the host's first atom now
        // bonds to the guest carbon.
        assertSame(c, host.getAtom(0).getBond(0).getOtherAtom(host.getAtom(0)));
    }

    @Test
    void joinPointOrder() throws Exception {
        Molecule host = chain(0, 0, 6, 6, 6);
        Molecule guest = chain(0.2, 0, 6, 6, 6);
        MolAtom center = guest.getAtom(2);
        List<MolAtom> pri = join(host, guest, center).getPrimaryJoinPoints();
        // Each of the three guest atoms lies 0.2 from a host atom, giving three pairs of two
        // entries; the pair holding the rotation center is expected first.
        assertEquals(6, pri.size());
        assertSame(center, pri.get(1));
        // far apart: no primary join point, the guest is only added
        Molecule far = chain(20, 0, 8);
        MolJoin j = join(host, far, null);
        assertNull(j.getPrimaryJoinPoints());
        assertEquals(1, j.join(far, JoinPointsCalculator.SNAP).getAtomCount());
        assertEquals("CCC.O", smiles(host));
    }
}
