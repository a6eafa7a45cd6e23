package beldetia.marvin.io.formats.cml;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.NoStructure;

/**
 * Reads the "NoStructure" markers of MRV documents (an empty reaction component shown as "No
 * Structure").
 */
class NoStructureMRVImporter {

    private NoStructureMRVImporter() {
    }

    /**
     * Adds a NoStructure marker at the given place, bound to the molecule molId ("m1", "m2" ...)
     * if it is an empty component.
     */
    static void importNoStructure(MDocument doc, DPoint3 location, String molId, boolean isSelected) {
        NoStructure ns = null;
        if (molId != null && molId.startsWith("m")) {
            try {
                // "m3" gives 2; the digits after "m" are one-based. "m" alone or "mx" throws
                // NumberFormatException and falls back to a free marker.
                MoleculeGraph m = DocumentReader.findMol(doc, Integer.parseInt(molId.substring(1)) - 1);
                // Only an empty molecule other than the main one becomes the marker. Otherwise the
                // marker is placed at location.
                if (m instanceof Molecule && m.isEmpty() && m != doc.getMainMoleculeGraph()) {
                    ns = NoStructure.createInDocumentFrom((Molecule) m, doc);
                }
            } catch (NumberFormatException ex) {
                // no molecule reference
            }
        }
        if (ns == null) {
            ns = NoStructure.createInDocumentAt(location, doc);
        }
        ns.setSelected(isSelected);
    }
}
