/*
 * Turns a validated CDX chemical property into a data Sgroup on a Molecule. The constructor
 * detaches the text display, classifies the basis as atom, bond or group context, and derives a
 * coordinate scale from the document's BondLength. Classifying a bond also stores it in
 * bondBasisObjects, which later decides which atoms join the group. createAndAddDataSgroup maps
 * basis ids to MolAtoms through the caller's id map, copies the display text and name, sets
 * absolute placement when requested, and adds the Sgroup to the parent.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DataSgroupObject extends ChemicalPropertyObject {

    /**
     * Filled only by isBond, with at most one entry; when non-empty, the group's atoms are that
     * bond's B and E ends.
     */
    private List<CDXObject> bondBasisObjects = new ArrayList<CDXObject>();
    private int contextId;
    private double coordScale;

    DataSgroupObject(CDXObject cdxObject) {
        super(cdxObject);

        // Detached from the CDX tree after validation; getData still reads its Text through this
        // reference.
        displayObject.removeFromTree();

        int[] basisIds = getBasisIds();
        contextId = guessContextId(basisIds);

        coordScale = createCoordScale();
    }

    @Override
    void checkPreconditions(CDXObject chemicalPropertyObject) {
        super.checkPreconditions(chemicalPropertyObject);

        // 32774: CDX text object
        if (displayObject.Type() != 32774) {
            throw new IllegalArgumentException(
                    "No text display for this chemical property object");
        }

        // Only the types -1, 0 and 23 are accepted for a data Sgroup; any other value is rejected.
        if (chemicalPropertyType != -1 && chemicalPropertyType != 0 && chemicalPropertyType != 23) {
            throw new IllegalArgumentException(
                    "Chemical property type value does not match expected for data sgroup");
        }
    }

    private double createCoordScale() {
        // Defaults to 30 pt in CDX units. The scale maps one bond length to 1.54, so 1966080 units
        // become 1.54. A non-numeric BondLength string makes parseDouble throw.
        double cdxBondLength = 1966080.0;
        CDXObject root = chemicalPropertyObject.getRoot();
        if (root.hasProp("BondLength")) {
            cdxBondLength = Double.parseDouble((String) root.Prop("BondLength"));
        }
        return 1.54 / cdxBondLength;
    }

    DataSgroup createAndAddDataSgroup(Molecule parent, Map<String, Object> objectMap) {
        List<MolAtom> atoms = getMolAtoms(objectMap);

        DataSgroup dataSgroup = new DataSgroup(parent);
        dataSgroup.setContext(contextId);

        for (MolAtom atom : atoms) {
            dataSgroup.add(atom);
        }

        dataSgroup.setData(getData());
        dataSgroup.setFieldName(getNameProperty());
        // character string field type
        dataSgroup.setFieldType(3);

        // Only absolute placement gets an explicit position; otherwise the position is left unset.
        boolean absolute = isAbsolute();
        dataSgroup.setAbsolutePlacement(absolute);
        if (absolute) {
            dataSgroup.setAbsoluteXY(getPosition());
        }

        parent.addSgroup(dataSgroup, true);
        return dataSgroup;
    }

    private List<MolAtom> getMolAtoms(Map<String, Object> objectMap) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();

        int[] basisIds;
        if (bondBasisObjects.isEmpty()) {
            basisIds = getBasisIds();
        } else {
            // Two ids per bond: its begin node B followed by its end node E.
            basisIds = new int[2 * bondBasisObjects.size()];
            int idx = 0;
            for (CDXObject b : bondBasisObjects) {
                basisIds[idx++] = b.getPropertyAsInt("B");
                basisIds[idx++] = b.getPropertyAsInt("E");
            }
        }

        // Ids missing from the map, or mapped to something other than a MolAtom, are skipped
        // silently, so the group may end up with no atoms.
        for (int basisId : basisIds) {
            Object o = objectMap.get(Integer.toString(basisId));
            if (o instanceof MolAtom) {
                atoms.add((MolAtom) o);
            }
        }
        return atoms;
    }

    private String getData() {
        return displayObject.getPropertyAsString("Text");
    }

    private boolean isAbsolute() {
        return "absolute".equals(chemicalPropertyObject.getPropertyAsString("PositioningType"));
    }

    private DPoint3 getPosition() {
        float[] p = chemicalPropertyObject.getPropertyAsFloatArray("PositioningOffset");
        // With the default scale, an offset of (65536, 131072) becomes (0.0513, -0.1027); y is
        // negated to flip the axis direction.
        return new DPoint3(scale(p[0]), -scale(p[1]), 0);
    }

    private double scale(float coord) {
        return coordScale * coord;
    }

    // context ids: 0 atom, 1 bond, 5 group
    private int guessContextId(int[] basisIds) {
        // Order matters: the atom test runs before the bond test. isGroup accepts any input, so
        // everything that is not a single atom node or single bond gets context 5.
        if (isAtom(basisIds)) {
            return 0;
        } else if (isBond(basisIds)) {
            return 1;
        } else if (isGroup(basisIds)) {
            return 5;
        } else {
            throw new IllegalArgumentException(
                    "Context cannot be determined from basis object ids");
        }
    }

    private boolean isAtom(int[] basisIds) {
        if (basisIds.length != 1) {
            return false;
        }

        CDXObject basis = findBasisObject(basisIds[0]);
        // 32772: CDX node object
        if (basis != null && basis.Type() == 32772) {
            int nodeType = basis.getPropertyAsInt("NodeType");
            // Node types up to 4 count as an atom; other nodes fail the bond test too and end up
            // with group context.
            return nodeType <= 4;
        }
        return false;
    }

    private boolean isBond(int[] basisIds) {
        if (basisIds.length != 1) {
            return false;
        }

        CDXObject basis = findBasisObject(basisIds[0]);
        // 32773: CDX bond object
        if (basis != null && basis.Type() == 32773) {
            // Side effect: the bond is remembered here so getMolAtoms can use its end nodes.
            bondBasisObjects.add(basis);
            return true;
        }
        return false;
    }

    private boolean isGroup(int[] basisIds) {
        // any other basis is treated as a group
        return true;
    }
}
