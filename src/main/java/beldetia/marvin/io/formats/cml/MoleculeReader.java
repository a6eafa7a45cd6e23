package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the CML and MRV readers for molecules, reactions and R-group definitions.
 */
class MoleculeReader {

    /** R-logic word: "then" R-group given (its id in bits 16-30). */
    private static final int RLOGIC_THEN = 0x8000;
    /**
     * Keeps 15 bits of an R-group id. Example: id 1 with thenR "2" gives 1 | 0x8000 | (2 << 16) =
     * 0x28001.
     */
    private static final int RLOGIC_ID_MASK = 0x7fff;

    private MoleculeReader() {
    }

    /**
     * The reaction to read into: mol itself, or the root of an R-group molecule (a new reaction
     * is set as root if it has none).
     */
    static RxnMolecule initRxnMolecule(Molecule mol) throws MolFormatException {
        // A reaction is read into as it is.
        if (mol instanceof RxnMolecule) {
            return (RxnMolecule) mol;
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            // An existing reaction root is reused; any other root is replaced by a new reaction.
            if (rg.getRoot() instanceof RxnMolecule) {
                return (RxnMolecule) rg.getRoot();
            }
            RxnMolecule rxn = new RxnMolecule();
            rg.setRoot(rxn);
            return rxn;
        }
        throw new MolFormatException("Cannot read reaction, argument is not a RxnMolecule");
    }

    static void setRxnAttributes(RxnMolecule rxn, int dimension) {
        rxn.setDim(dimension);
    }

    /**
     * The molecule id: the "id" attribute (the one sgroupRef names), else the MRV "molID".
     */
    static String getMolID(String id, String molID) {
        return id != null ? id : molID;
    }

    static BicycloStereoIndexDescriptor readAtomBicycloStereo(String connectionAtom, String[] lowBridge,
            String[] highBridge, String value) throws MolFormatException {
        int stereo;
        // A null value counts as empty and is rejected as invalid.
        String v = value == null ? "" : value.trim();
        if (v.equals("higher")) {
            stereo = BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE;
        } else if (v.equals("lower")) {
            stereo = BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE;
        } else if (v.equals("either")) {
            stereo = BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE;
        } else {
            throw new MolFormatException("Invalid bicyclo stereo value \"" + v + "\"");
        }
        // Checked after the value, so a bad value is reported first.
        if (connectionAtom == null) {
            throw new MolFormatException("Missing connectionAtom in atomBicycloStereo");
        }
        return new BicycloStereoIndexDescriptor(connectionAtom, lowBridge, highBridge, stereo);
    }

    /**
     * Sets the bicyclo stereo read for the atoms, now that all atoms are known.
     */
    static void setBicycloStereoDescriptors(Molecule mol, ParsedData parsedData) throws MolFormatException {
        for (Map.Entry<MolAtom, List<BicycloStereoIndexDescriptor>> e : parsedData.bicycloStereoHash.entrySet()) {
            List<BicycloStereoIndexDescriptor> list = e.getValue();
            // Atoms with a null list keep their stereo unchanged.
            if (list == null) {
                continue;
            }
            BicycloStereoDescriptor[] d = new BicycloStereoDescriptor[list.size()];
            for (int i = 0; i < d.length; ++i) {
                BicycloStereoIndexDescriptor bd = list.get(i);
                MolAtom conn = atom(parsedData, bd.connectionAtom);
                try {
                    // The high bridge is passed before the low one.
                    d[i] = new BicycloStereoDescriptor(conn, bd.stereoValue,
                            atoms(parsedData, bd.highBridge), atoms(parsedData, bd.lowBridge));
                } catch (IllegalArgumentException ex) {
                    // Errors of the descriptor become format errors with the same message.
                    throw new MolFormatException(ex.getMessage(), ex);
                }
            }
            e.getKey().setBicycloStereo(d);
        }
    }

    private static MolAtom atom(ParsedData pd, String id) throws MolFormatException {
        MolAtom a = pd.idAtomHash.get(id);
        if (a == null) {
            // A reference to an atom that was not read fails the whole read.
            throw new MolFormatException("Unknown atom reference \"" + id + "\"");
        }
        return a;
    }

    private static MolAtom[] atoms(ParsedData pd, String[] ids) throws MolFormatException {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (String id : ids) {
            // Null ids are skipped, so the result may be shorter than ids.
            if (id != null) {
                l.add(atom(pd, id));
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    /**
     * Sets the R-logic of an R-group: "then" R-group, rest H and occurrence range.
     */
    static void setRlogic(RgMolecule rgmol, int id, String thenR, String restH, String rlogicRange)
            throws MolFormatException {
        int i = rgmol.findRgroupIndex(id);
        // Logic given for an R-group that is not defined is ignored.
        if (i < 0) {
            return;
        }
        int f = id & RLOGIC_ID_MASK;
        // A bad thenR number throws NumberFormatException, an IllegalArgumentException, so it is
        // reported as an R-logic error before anything is set.
        try {
            if (thenR != null) {
                f |= RLOGIC_THEN | ((Integer.parseInt(thenR.trim()) & RLOGIC_ID_MASK) << 16);
            }
            // Only the exact value "on" sets rest H.
            if ("on".equals(restH)) {
                f |= RgMolecule.RG_RESTH;
            }
            rgmol.setRlogic(i, f);
            if (rlogicRange != null) {
                rgmol.setRlogicRange(i, rlogicRange);
            }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException("Invalid R-logic of R" + id + ": " + ex.getMessage(), ex);
        }
    }

    private static final int[] COMPONENT_TYPES = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS,
        RxnMolecule.PRODUCTS};

    /**
     * The component with molecule index im, where the components of rxn are numbered from count
     * (reactants, agents, then products); null if it is not in rxn.
     */
    static Molecule findInRxn(int count, RxnMolecule rxn, int im) {
        // Example: count 1, two reactants, no agents and one product. im 1 and 2 give the
        // reactants, im 3 gives the product, and im 0 or 4 gives null.
        for (int type : COMPONENT_TYPES) {
            int n = rxn.getComponentCount(type);
            if (im < count + n) {
                // An index below count is not in rxn.
                return im >= count ? rxn.getComponent(type, im - count) : null;
            }
            count += n;
        }
        return null;
    }

    /**
     * The total of reactants, agents and products, where the numbering of findInRxn ends when it
     * starts from 0.
     */
    static int countSubMolecules(RxnMolecule rxn) {
        int n = 0;
        for (int type : COMPONENT_TYPES) {
            n += rxn.getComponentCount(type);
        }
        return n;
    }
}
