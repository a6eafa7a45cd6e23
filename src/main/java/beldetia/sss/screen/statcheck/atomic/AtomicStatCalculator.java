/*
 * Computes atom-count statistics for one selected part of a Markush structure. setMarkush must be
 * called first, because it builds the ring classifier over the whole molecule. calculate maps each
 * selected atom back to its original index and asks whether the atom can be in a ring, can be
 * outside one, or both. Each atom is then offered to the single-atom handler, then to the homology
 * handler, and is otherwise rejected. The changer tells the shared StatCalculator code which
 * counter method to use.
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.markush.CalculatorDataProvider;
import beldetia.markush.MarkushDataProvider;
import beldetia.markush.PropertyCalculator;
import beldetia.sss.screen.markush.TransformableMarkush;
import beldetia.sss.screen.statcheck.SingleAtomCalculator;
import beldetia.sss.screen.statcheck.StatCalculator;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

class AtomicStatCalculator implements PropertyCalculator<AtomicStatStorage> {
  
  
  /**
   * Mandatory occurrences go through increase, while optional ones only call increaseMax on the
   * component.
   */
  class AtomicStatComponentChanger implements StatCalculator.ComponentChanger<AtomicStatComponentStorage> {

    @Override
    public void increase(AtomicStatComponentStorage component, int atNo) {
      component.increase(atNo);
    }


    @Override
    public void increaseOptionally(AtomicStatComponentStorage component, int atNo) {
      component.increaseMax(atNo);
    }
  }
  
  
  private RingMembershipUtil ringClassifier;
  private final boolean includeH;
  
  
  public AtomicStatCalculator(boolean includeH) {
    this.includeH = includeH;
  }
  
  
  public void setMarkush(TransformableMarkush markush) {
    // Each call replaces the classifier, so calculate always works against the most recently set
    // Markush.
    ringClassifier = new RingMembershipUtil(markush.getMolecule(), true, true);
  }
  

  @Override
  public AtomicStatStorage calculate(CalculatorDataProvider cdp) {
    MoleculeGraph mol = cdp.getCalcSelection();
    int[] atomMap = MarkushDataProvider.getAtomIndexMap(mol);
    AtomicStatStorage st = new AtomicStatStorage();
    AtomicStatComponentChanger changer = new AtomicStatComponentChanger();
    
    for (int i=0; i<mol.getAtomCount(); i++) {
      MolAtom atom = mol.getAtom(i);
      
      if (SingleAtomCalculator.isSkippableSpecialAtom(atom)) {
        continue;
      }
      
      int origIdx = atomMap[i];
      // An undetermined answer can make both isCyc and isAcyc true for the same atom.
      TernaryBoolean tb = ringClassifier.isRingAtom(atom, origIdx);
      boolean isCyc = tb.canBeTrue();
      boolean isAcyc = tb.canBeFalse();
      boolean generatedByHgConversion =
              HomologyConversionUtil.hasConvertedProperty(atom);
  
      // Handlers are tried in order, and the first one that accepts the atom ends its processing.
      // An atom that no handler takes, and that is not ignored below, raises
      // IllegalArgumentException.
      if (StatCalculator.addSingleAtomStat(st, atom, isAcyc, isCyc,
              generatedByHgConversion, changer)) {
        continue;
      }
      
      if (calcHomologyStat(st, atom, isAcyc, isCyc)) {
        continue;
      }
      
      // atoms with this special atomic number are ignored
      if (atom.getAtno() == 136) {
        continue;
      }
      
      throw new IllegalArgumentException(
              "Unhandled atom type. Atno: " + atom.getAtno() +
              ", symbol: " + atom.getSymbol() +
              ", alias: " + atom.getAliasstr());
    }
    
    // This runs after the loop so that any hydrogen counts gathered above are reset to exactly 0
    // in all seven components when hydrogens are excluded.
    if (!includeH) {
      st.getAcycNonHG().setRange(1, 0, 0);
      st.getAcyc().setRange(1, 0, 0);
      st.getCycNonHG().setRange(1, 0, 0);
      st.getCycContext().setRange(1, 0, 0);
      st.getCyc().setRange(1, 0, 0);
      st.getTotalNonHG().setRange(1, 0, 0);
      st.getTotal().setRange(1, 0, 0);
    }
    
    return st;
  }
  
  
  private static boolean calcHomologyStat(
          AtomicStatStorage st, MolAtom atom, boolean isAcyc, boolean isCyc) {
    // Only homology aliases recognised by HomologyUtil are handled here; returning false lets
    // calculate go on to its remaining checks.
    if (!HomologyUtil.isHandledHomology(atom.getAliasstr())) {
      return false;
    }
    
    AtomicStatComponentStorage hgStat =
            HomologyAtomicStatCalculator.calculateStatistics(atom);
    
    StatCalculator.addHomologyStatistics(
            st, atom, isAcyc, isCyc, hgStat);
    return true;
  }
}
