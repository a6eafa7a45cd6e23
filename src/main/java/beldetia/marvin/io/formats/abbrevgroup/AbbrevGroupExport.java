/*
 * Turns a molecule into one tab-separated abbreviated group definition line, the form that
 * AbbrevGroupImport reads. convert works on a clone and expands the clone's first superatom
 * S-group. It writes the SMILES through the inherited toSmiles, then looks up each attachment atom
 * in the atom order that the SMILES writer reports.
 */
package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * Writes abbreviated group definitions ({@link AbbrevGroupImport}): the name of the first
 * superatom S-group (or of the molecule), the SMILES, the indexes of the attachment atoms and
 * the left name where it differs.
 */
public class AbbrevGroupExport extends SmilesExport {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = mol.clone();
        SuperatomSgroup sg = null;
        // The loop stops at the first superatom S-group; any later ones are not used.
        for (int i = 0; i < m.getSgroupCount() && sg == null; ++i) {
            Sgroup s = m.getSgroup(i);
            sg = s instanceof SuperatomSgroup ? (SuperatomSgroup) s : null;
        }
        // The group is expanded so that the SMILES holds its atoms rather than the superatom.
        if (sg != null && !sg.isExpanded()) {
            sg.expand(0);
        }
        String name = sg != null ? sg.getSubscript() : mol.getName();
        if (name == null || name.length() == 0) {
            throw new MolExportException("No name for the abbreviated group");
        }
        StringBuilder sb = new StringBuilder(name).append('\t').append(toSmiles(m));
        List<MolAtom> order = getWrittenAtoms();
        if (sg != null && order != null) {
            // Each attachment point adds the 1-based place of its atom among the written atoms. An
            // atom written third gives 3; an atom that is not written gives 0, because indexOf
            // returns -1.
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                sb.append('\t').append(order.indexOf(ap.getAtom()) + 1);
            }
            String left = sg.getSuperAtom().getLeftName();
            if (left != null && !left.equals(name)) {
                sb.append("\tleftName=").append(left);
            }
        }
        return sb.append('\n').toString();
    }
}
