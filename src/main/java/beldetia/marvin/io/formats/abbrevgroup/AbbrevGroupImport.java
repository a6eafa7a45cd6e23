package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads abbreviated group definitions, one a line: the name, the SMILES (or SMARTS) of the
 * group and optional fields, separated by tabs. Numeric fields are the (1-based) indexes of the
 * attachment atoms in attachment point order (the first atom if none is given); leftName= and
 * rightName= give the names written when the group is attached on its left or right. The group
 * becomes a contracted superatom S-group.
 */
public class AbbrevGroupImport extends SmilesImport {

    @Override
    public Molecule createMol() {
        return new Molecule();
    }

    @Override
    protected void readMol(String line, Molecule mol, boolean smarts) throws MolFormatException {
        // Fields are tab-separated; trimming drops leading tabs. For example "Ph\tc1ccccc1\t1"
        // gives the name Ph, the SMILES and attachment atom 1.
        String[] f = line.trim().split("\t");
        if (f.length < 2) {
            throw new MolFormatException("Abbreviated group name and structure expected: " + line);
        }
        mol.clearForImport("abbrevgroup");
        parse(f[1].trim(), mol, smarts);
        if (mol.getAtomCount() == 0) {
            throw new MolFormatException("Empty abbreviated group: " + line);
        }
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.setSubscript(f[0]);
        // Every atom of the parsed structure belongs to the group.
        for (MolAtom a : mol.getAtomArray()) {
            sg.add(a);
        }
        mol.addSgroup(sg, true);
        List<MolAtom> attach = new ArrayList<MolAtom>();
        String left = null;
        String right = null;
        // Fields that match none of these forms are ignored.
        for (int i = 2; i < f.length; ++i) {
            String s = f[i].trim();
            if (s.startsWith("leftName=")) {
                left = s.substring(9);
            } else if (s.startsWith("rightName=")) {
                right = s.substring(10);
            } else if (s.matches("\\d+")) {
                // 1-based in the input: the field "3" is atom index 2.
                int k = Integer.parseInt(s) - 1;
                if (k >= mol.getAtomCount()) {
                    throw new MolFormatException("No attachment atom " + s + " in " + line);
                }
                attach.add(mol.getAtom(k));
            }
        }
        // Without numeric fields the first atom is the only attachment point.
        if (attach.isEmpty()) {
            attach.add(mol.getAtom(0));
        }
        for (int i = 0; i < attach.size(); ++i) {
            // Attachment point numbers run from 1 in field order.
            sg.addAttachmentPoint(attach.get(i), i + 1);
        }
        // A name that is not given defaults to the group name.
        sg.getSuperAtom().setRightName(right != null ? right : f[0]);
        sg.getSuperAtom().setLeftName(left != null ? left : f[0]);
        mol.setName(f[0]);
        // Contracted last, after the attachment points and names are set.
        sg.contract(2);
    }
}
