/*
 * Screen options for the statistics check that add a per-direction view of the homology
 * translation setting. The copying constructor takes another options object and then replaces a
 * MARKED broad or narrow setting with ALL or NONE. As a result, getHomologyTranslation never
 * returns MARKED for an options object built that way.
 */
package beldetia.sss.screen.statcheck;

import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenSearchType;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.Molecule;

public class StatOptions extends DefaultMarkushScreenOptions {
  
  
  public enum HomologyTranslationDirection {
    BROAD,
    NARROW
  }


  public StatOptions() {
    super(MarkushScreenSearchType.SUBSTRUCTURE);
  }


  public StatOptions(MarkushScreenSearchType searchType) {
    super(searchType);
  }


  /**
   * The superclass copy must run first, because both conversions read and overwrite the
   * broadTranslation and narrowTranslation values it fills in. Settings other than MARKED are kept
   * as copied.
   */
  public StatOptions(MarkushScreenOptions other, Molecule queryMol) {
    super(other);
    convertBroadTranslationOption(queryMol);
    convertNarrowTranslationOption(queryMol);
  }


  private void convertBroadTranslationOption(Molecule queryMol) {
    if (broadTranslation == HomologyTranslationOption.MARKED) {
      boolean queryHasMarkedAtom = false;
      broadTranslation = queryHasMarkedAtom ? HomologyTranslationOption.ALL : HomologyTranslationOption.NONE;
    }
  }


  private void convertNarrowTranslationOption(Molecule queryMol) {
    if (narrowTranslation == HomologyTranslationOption.MARKED) {
      boolean queryHasMarkedAtom = false;
      narrowTranslation = queryHasMarkedAtom ? HomologyTranslationOption.ALL : HomologyTranslationOption.NONE;
    }
  }


  public final HomologyTranslationOption getHomologyTranslation(HomologyTranslationDirection dir) {
    return dir == HomologyTranslationDirection.BROAD ? broadTranslation : narrowTranslation;
  }

}
