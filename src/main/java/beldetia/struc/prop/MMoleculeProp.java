/*
 * Wraps a non-null molecule as a property. Copies come from the molecule's document when it has
 * one. Serialization stores the molecule as text in the "mrv" format, written and parsed by the
 * handler loaded through MarvinModule.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Extended property for holding molecules.
 */
@PublicAPI
public class MMoleculeProp extends MProp {
    private static final long serialVersionUID = -7687559780023024273L;

    private transient Molecule molecule;


    /**
     * Null is rejected at once, so the other methods use molecule without checking it.
     */
    public MMoleculeProp(Molecule m) {
        if (m == null) {
            throw new NullPointerException("MMoleculeProp cannot be created with null argument");
        }
        this.molecule = m;
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt, flags);
    }


    public Object getPropValue() {
        return molecule;
    }


    public Molecule getMolecule() {
        return molecule;
    }


    public String getPropType() {
        return "Molecule";
    }


    public String getPropXSDType() {
        return "ENTITY";
    }


    public MProp cloneProp() {
        Molecule m = getMolecule();
        if (m != null) {
            MDocument doc = m.getDocument();
            // With a document, the copy is doc.cloneMainMolecule() rather than a copy of this
            // molecule alone; without one, Molecule.clone is used.
            m = (doc != null) ? doc.cloneMainMolecule() : m.clone();
        }
        return new MMoleculeProp(m);
    }


    public Object clone() {
        return cloneProp();
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The handler parses the text written by writeObject back into a molecule.
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        String sval = in.readUTF();
        molecule = handler.parseMolecule(sval);
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(handler.convertToString(this, "mrv"));
    }


    public boolean equals(Object o) {
        if (o instanceof MMoleculeProp) {
            MMoleculeProp p = (MMoleculeProp)o;
            if (molecule.equals(p.molecule)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A constant hash agrees with equals, whatever Molecule.equals compares.
     */
    public int hashCode() {
        return 1;
    }


    /**
     * Gives only the atom and bond counts, each on its own line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Number of atoms: " + molecule.getAtomCount() + "\n");
        sb.append("Number of bonds: " + molecule.getBondCount() + "\n");
        return sb.toString();
    }

}
