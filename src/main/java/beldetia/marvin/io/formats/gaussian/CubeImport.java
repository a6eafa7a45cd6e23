package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.xyz.XYZImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the molecule of a Gaussian Cube record ({@link CubeRecordReader}): two comment lines,
 * the atom count, three axis lines, then the atoms (atomic number, charge, x, y, z in Bohr).
 * The grid comes as the {@link CubeRecordReader#VDATA_PROPKEY} property of the record.
 */
public class CubeImport extends XYZImport {

    private static final double BOHR_TO_ANGSTROMS_FACTOR = 0.529177;

    @Override
    public boolean readMol(Molecule m) throws IOException {
        if (bondsFromCoords == null) {
            setOptions(null);
        }
        if (readLine() == null) {
            return false;
        }
        if (readLine() == null || readLine() == null) {
            throw new MolFormatException("Atom count line expected in Cube file");
        }
        int na = Math.abs(readInteger());
        for (int i = 0; i < 3; ++i) {
            if (readLine() == null) {
                throw new MolFormatException("Axis line expected in Cube file");
            }
        }
        m.clearForImport("cube");
        m.setDim(3);
        for (int i = 0; i < na; ++i) {
            if (readLine() == null) {
                throw new MolFormatException("File truncated, only " + i + " atoms be read from " + na);
            }
            int atno = readInteger();
            readCoordinate(); // nuclear charge
            double x = readCoordinate() * BOHR_TO_ANGSTROMS_FACTOR;
            double y = readCoordinate() * BOHR_TO_ANGSTROMS_FACTOR;
            double z = readCoordinate() * BOHR_TO_ANGSTROMS_FACTOR;
            MolAtom a = m.reuseAtom(atno, i);
            a.setXYZ(x, y, z);
        }
        m.endReuse(na);
        bondsFromCoords.calc(m);
        return true;
    }
}
