/*
 * Sets a bond's flags as an undoable sketch edit, working under the lock of whichever molecule
 * holds the bond. The bond is looked up in the contained molecule, then in the piece. The change
 * is skipped when the bond is null, already has the requested flags, or is registered as an
 * S-group bond. Otherwise its S-group is ungrouped, the flags are written, valence is rechecked
 * and history is recorded.
 */
package beldetia.marvin.sketch.command.bondchanges;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A command to change the flags of a bond.
 */
public class BondChangeFlagsCommand extends DefaultRunnableSketchCommand {

  private final MolBond bond;
  private final int flags;
  /**
   * When false, a successful change is applied without calling doHistorize.
   */
  private final boolean doHistorization;

  public BondChangeFlagsCommand(MolBond bond, int flags, boolean doHistorization) {
    this.bond = bond;
    this.flags = flags;
    this.doHistorization = doHistorization;
  }

  @Override
  public void execute(EditorContext editorContext) {
    Molecule mol = editorContext.getContainedMolecule();

    // A null bond keeps the contained molecule, and the later null check then leaves only the
    // option update below.
    if (bond != null && mol.indexOf(bond) == -1) {
      // the bond is not in the contained molecule, use the piece instead
      mol = editorContext.getPiece();
    }

    synchronized (mol.getLock()) {
      MoleculeGraph umol = mol.getGraphUnion();
      // The options are set on the union graph and are not restored when the command ends.
      if (umol.isValenceCheckEnabled()) {
        // disable local aromatic checking during the valence check
        ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
        builder.setLocalAromaticChecking(false);
        umol.setValenceCheckOptions(builder.build());
      }

      if (bond != null && bond.getFlags() != flags) {
        if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(bond)) {
          // The bond's S-group is dissolved before BondUtil writes the new flags through the
          // editor context.
          SgroupUtilShadow.ungroupSgroupOf(bond, editorContext);
          BondUtil.setBondFlags(bond, flags, editorContext);
          mol.valenceCheck();
          if (doHistorization) {
            doHistorize(editorContext);
          }
        }
      }
    }
  }

}
