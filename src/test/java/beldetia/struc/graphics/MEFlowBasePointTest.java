/*
 * Serializes an electron flow start point bound to the nitrogen of a two-atom molecule, reads it
 * back, and checks that the electron picked by label and index still selects the right stored
 * position.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The start point of an electron flow arrow.
 */
class MEFlowBasePointTest {

    @Test
    void theElectronChosenByLabelAndIndexSurvivesSerialization() throws Exception {
        Molecule m = new Molecule();
        MolAtom n = new MolAtom(7);
        MolAtom c = new MolAtom(6, 1.5, 0, 0);
        m.add(n);
        m.add(c);
        m.add(new MolBond(n, c));
        MEFlowBasePoint p = new MEFlowBasePoint(n, new MPoint(3, 3, 0));
        // Index 1 picks the second entry of whatever array is stored under the label "picked".
        p.setElectronIndex("picked", 1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(p);
        }
        MEFlowBasePoint read = (MEFlowBasePoint) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The positions are stored only after reading, so only the label and index can have
        // crossed the stream.
        read.getAtom().storeTemporaryObject("picked", new DPoint3[] {new DPoint3(0, -1, 0), new DPoint3(0, 1, 0)});

        // A y of 1 matches entry 1, (0, 1, 0); entry 0 would have given -1.
        assertEquals(1, read.getLocation(null).y, 1e-9);
    }
}
