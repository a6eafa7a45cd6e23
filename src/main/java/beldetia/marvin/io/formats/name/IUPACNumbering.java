/*
 * Answers numbering requests by handing the molecule to IUPACNumberingGenerator: one method
 * returns its boolean result, the other its string array.
 */
package beldetia.marvin.io.formats.name;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.naming.s2n.IUPACNumberingGenerator;
import beldetia.struc.Molecule;

public class IUPACNumbering implements IUPACNumberingIFace {

  public boolean numberMolecule(Molecule mol, boolean asAlias) {
    return IUPACNumberingGenerator.numberMolecule(mol, asAlias);
  }

  public String[] numberMolecule(Molecule m) {
    return IUPACNumberingGenerator.computeIUPACNumbering(m);
  }
}
