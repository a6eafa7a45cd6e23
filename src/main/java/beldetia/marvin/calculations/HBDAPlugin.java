/*
 * Computes hydrogen bond donor and acceptor counts for a molecule by delegating to one Interaction
 * object, per atom, for the whole molecule, and optionally as a series over a pH range.
 * setParameters or the setters choose the result types and, when mscalc is on, the pH range. run
 * then fills the pH series arrays and runs the plain calculation, whose error flag decides
 * success. getResult dispatches on the lowercased type name to the count getters, and the
 * formatting, color and getResultMolecule methods turn those results into text, packed label
 * colors and molecule properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * HBondAcc Plugin Class
 */
@PublicAPI
public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin {

  /**
   * Returned by getWarningMessage when every donor/acceptor atom count it sums is zero.
   */
  private static final String WARNING = "No H bond donor/acceptor atoms found.";

  /**
   * Threshold for isNegligibleResult: a pH series counts as negligible only if every value is
   * below it.
   */
  public static final double EPSILON = 0.10d;

  /**
   * Default pH scan from 0 to 14 in steps of 0.5, which gives floor(14/0.5)+1 = 29 points in run.
   */
  private static final double DEF_LOWER = 0.0d;
  private static final double DEF_UPPER = 14d;
  private static final double DEF_STEP = 0.5d;

  /**
   * Single-letter atom labels; getResultsAsString joins both with "|" for atoms that are both
   * acceptor and donor.
   */
  public final static String ACCEPTOR_SIGN = "A";
  public final static String DONOR_SIGN = "D";

  /**
   * Type names accepted in the "type" parameter besides the acceptor, donor, accAll and donAll
   * aliases; any other token is passed to checkType together with this list.
   */
  private static String[] TYPE_RANGE = {
      "don",
      "acc",
      "donsitecount",
      "accsitecount",
      "donorcount",
      "acceptorcount",
      "msdon",
      "msacc",
  };

  /**
   * Requested result types in output order; by default the list has no pH series types.
   * setParameters replaces the whole list when "type" is given, and setMsCalc always replaces it.
   */
  private Object[] types = { "don", "acc",
                             "donsitecount", "accsitecount",
                             "donorcount", "acceptorcount"};

  /**
   * pH scan bounds and step used by run when mscalc is on; setParameters rewrites them only while
   * mscalc is on, so otherwise they keep earlier values.
   */
  private double lower = DEF_LOWER;
  private double upper = DEF_UPPER;
  private double step = DEF_STEP;

  private boolean mscalc = false;
  /**
   * Parallel arrays of equal length filled by run: the pH of each point and the macrostate
   * acceptor and donor site counts there. They stay null until run executes with mscalc on.
   */
  private double[] mspHs = null;
  private double[] msacceptors = null;
  private double[] msdonors = null;

  /**
   * Does every calculation; created once in the constructor and handed each input molecule through
   * setInputMolecule.
   */
  private Interaction interaction = null;

  /**
   * create a Plugin instance
   */
  public HBDAPlugin() {
    interaction = new Interaction();
  }

  public boolean isLicensed() {
    return LicenseHandler.getInstance().
        isLicensed(getProductName(), licenseEnvironment);
  }

  public String getProductName() {
    return "HBDA Plugin";
  }

  public void setParameters(Properties params) throws PluginException {
    super.setParameters(params);

    // mscalc is read before the type list, so accAll and donAll add their series type only if
    // mscalc is already on, either from this property or from an earlier "ms" token in the same
    // list: "msdon,accAll" adds msacc, "accAll,msdon" does not.
    mscalc = 
      "true".equalsIgnoreCase( params.getProperty( "mscalc"));

    String chtypes = params.getProperty("type");

    if (chtypes != null) {
      // Empty tokens are skipped, so "acc,,don" yields two types; tokens in the final branch keep
      // their original case, and later comparisons lowercase them.
      String typeArray[] = chtypes.split(",");
      List<String> typeList = new ArrayList<String>();

      for (int i = 0; i < typeArray.length; i++) {
        String type = typeArray[i];

        if (type.length() != 0) {
          if ("acceptor".equalsIgnoreCase(type)) {
            typeList.add("acc");
          } else if ("donor".equalsIgnoreCase(type)) {
            typeList.add("don");
          } else if ("accAll".equalsIgnoreCase(type)) {
            typeList.add("acc");
            typeList.add("acceptorcount");
            typeList.add("accsitecount");
            if (mscalc) {
              typeList.add("msacc");
            }
          } else if ("donAll".equalsIgnoreCase(type)) {
            typeList.add("don");
            typeList.add("donorcount");
            typeList.add("donsitecount");
            if (mscalc) {
              typeList.add("msdon");
            }
          } else {
            // Any token starting with "ms", in any case, also switches mscalc on.
            checkType(type, TYPE_RANGE);
            if (type.toLowerCase().startsWith("ms")) {
              mscalc = true;
            }
            typeList.add(type);
          }
        }
      }

      // Only a present "type" parameter replaces the current types; otherwise the previous list
      // stays.
      types = typeList.toArray();
    }
    String pr = params.getProperty("precision");
    setDoublePrecision(pr);

    if (mscalc) {
      // Without a pH value, the range comes from lower, upper and step, falling back to the
      // defaults when a property is absent or empty; Double.valueOf throws NumberFormatException
      // on unparsable text.
      if (Double.isNaN(getpH())) {
        String lstr = params.getProperty("lower");
        if (lstr != null && lstr.length() > 0) {
          lower = Double.valueOf(lstr);
        } else {
          lower = DEF_LOWER;
        }
        String ustr = params.getProperty("upper");
        if (ustr != null && ustr.length() > 0) {
          upper = Double.valueOf(ustr);
        } else {
          upper = DEF_UPPER;
        }
        // Reversed bounds are swapped, e.g. lower 10 and upper 2 become a 2 to 10 scan.
        if (upper < lower) {
          double tmp = lower;
          lower = upper;
          upper = tmp;
        }
        String sstr = params.getProperty("step");
        if (sstr != null && sstr.length() > 0) {
          step = Double.valueOf(sstr);
          // A negative step is negated; zero is rejected unless both bounds are equal, in which
          // case run still yields one point.
          if (step < 0) {
            step = -step;
          }
          else if (step == 0 && lower != upper) {
            throw new PluginException("Step size is zero.");
          }
        } else {
          step = DEF_STEP;
        }
      }
      else {
        // With a fixed pH the scan collapses to that single value with step 0.
        lower = getpH();
        upper = getpH();
        step = 0;
      }
    }

    // Both exclusions default to true when the property is absent; any value other than "true" (in
    // any case) turns them off.
    setExcludeSulfur("true".equalsIgnoreCase(
        params.getProperty("excludesulfur", "true")));
    setExcludeHalogens("true".equalsIgnoreCase(
        params.getProperty("excludehalogens", "true")));
  }

  /**
   * Each of the three range setters also calls setMsCalc(true), which replaces the types with the
   * full eight-type list.
   */
  public void setpHLower(double lower) {
    this.lower = lower;
    setMsCalc(true);
  }

  public void setpHUpper(double upper) {
    this.upper = upper;
    setMsCalc(true);
  }

  public void setpHStep(double step) {
    this.step = step;
    setMsCalc(true);
  }


  /**
   * Overwrites types in both branches, discarding any list chosen by setParameters.
   */
  public void setMsCalc(boolean mscalc) {
    this.mscalc = mscalc;
    if (mscalc) {
	    types = new Object[] {
	        "don",
	        "acc",
	        "donsitecount",
	        "accsitecount",
	        "donorcount",
	        "acceptorcount",
	        "msdon",
	        "msacc"
	      };
    }
    else {
      types = new Object[] {
          "don",
          "acc",
          "donsitecount",
          "accsitecount",
          "donorcount",
          "acceptorcount"
        };
    }
  }

  @Override
  protected boolean isMsCalc() {
    return mscalc;
  }

  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (isRgrouped(mol)) {
      throw new PluginException("Calculation result is not defined for molecules " +
      		"with R-groups.");
    }
  }

  protected void setInputMolecule(Molecule mol) throws PluginException {
    interaction.setMolecule(mol);
  }

  public void setExcludeSulfur(boolean exclude) {
    interaction.setExcludeSulfur(exclude);
  }

  public void setExcludeHalogens(boolean exclude) {
    interaction.setExcludeHalogens(exclude);
  }

  public boolean run() throws PluginException {
    checkLicense();

    if (mscalc) {
      // count = floor((upper-lower)/step)+1, e.g. 2 to 4 with step 0.5 gives floor(4)+1 = 5 points
      // at 2, 2.5, 3, 3.5 and 4. With step 0 and equal bounds, 0/0 is NaN, and the int cast of NaN
      // is 0, so a single point results.
      int count = (int) Math.floor((upper - lower) / step);
      count++;
      // The arrays are reused when the point count is unchanged and reallocated together
      // otherwise, which keeps all three the same length.
      if (mspHs == null || mspHs.length != count) {
        mspHs = new double[count];
        msacceptors = new double[count];
        msdonors = new double[count];
      }
      double pH = lower;
      for (int i = 0; i < msacceptors.length; i++) {
        interaction.calcAcceptorDonorCount(pH);
        mspHs[i] = pH;
        msacceptors[i] = interaction.getAcceptorSiteCountOfMacroState();
        msdonors[i] = interaction.getDonorSiteCountOfMacroState();
        // pH advances by repeated addition, so later points can differ from lower + i*step by
        // floating point rounding.
        pH += step;
      }
    }
    // The no-argument calculation runs after any scan, and its critical error flag alone decides
    // the return value and getErrorMessage.
    interaction.calcAcceptorDonorCount();
    return !interaction.getCriticalErrorFlag();
  }

  public String getErrorMessage() {
    if (interaction.getCriticalErrorFlag()) {
      return "Inconsistent molecular structure.";
    } else {
      return "";
    }
  }

  public String getWarningMessage() {
    // Adds the acceptor atom count once per type containing "acc" and the donor atom count once
    // per type containing "don", so "acc" plus "acceptorcount" adds it twice; only whether the sum
    // is zero matters. With no such types the warning is returned as well.
    int count = 0;

    for (int i=0;i<types.length;i++) {
      String typestr = types[i].toString().toLowerCase();

      if (typestr.indexOf("acc")!=-1)
        count += getAcceptorAtomCount();
      if (typestr.indexOf("don")!=-1)
        count += getDonorAtomCount();
    }

    return (count==0)?WARNING:"";
  }

  /**
   * These three getters return copies, so callers cannot change the stored series; they need run
   * to have executed with mscalc on, since the arrays are null before that.
   */
  public double[] getpHs() {
    double[] r = new double[mspHs.length];
    for (int i=0;i<mspHs.length;i++) {
      r[i] = mspHs[i];
    }
    return r;
  }

  public double[] getMsAcceptorCounts() {
    double[] r = new double[msacceptors.length];
    for (int i=0;i<msacceptors.length;i++) {
      r[i] = msacceptors[i];
    }
    return r;
  }
  public double[] getMsDonorCounts() {
    double[] r = new double[msdonors.length];
    for (int i=0;i<msdonors.length;i++) {
      r[i] = msdonors[i];
    }
    return r;
  }

  /**
   * Return atom acceptor count
   * @deprecated use getacceptorSiteCount
   * @param index atom index
   */
  public int getAcceptorCount(int index) {
    return getAcceptorSiteCount(index);
  }

  /**
   * getAtomIndex maps the given index to a position in the per-atom lists; a -1 there is returned
   * as -1, which getResult turns into NAN.
   */
  public int getAcceptorSiteCount(int index) {
    int atomIndex = getAtomIndex(index);
    if (atomIndex == -1) {
      return -1;
    }
    return interaction.getAcceptorSiteCountListOfMicrospecies()[atomIndex];
  }


  /**
   * Return atom donor count
   * @deprecated use getDonorSitesCount
   * @param index atom index
   */
  public int getDonorCount(int index) {
    return getDonorSiteCount(index);
  }

  public int getDonorSiteCount(int index) {
    int atomIndex = getAtomIndex(index);
    if (atomIndex == -1) {
      return -1;
    }
    return interaction.getDonorSiteCountListOfMicrospecies()[atomIndex];
  }

  /**
   * Return molecule acceptor count
   * @deprecated use getAcceptorSiteCount
   */
  public int getAcceptorCount() {
    return getAcceptorSiteCount();
  }

  public int getAcceptorSiteCount() {
    return interaction.getAcceptorSiteCountOfMicrospecies();
  }

  /**
   * Return molecule donor count
   * @deprecated use getDonorSiteCount
   */
  public int getDonorCount() {
    return interaction.getDonorSiteCountOfMicrospecies();
  }

  public int getDonorSiteCount() {
    return interaction.getDonorSiteCountOfMicrospecies();
  }

  /**
   * Return molecule acceptor count
   */
  public int getAcceptorAtomCount() {
    return interaction.getAcceptorAtomCountOfMicrospecies();
  }

  /**
   * Return molecule donor count
   */
  public int getDonorAtomCount() {
    return interaction.getDonorAtomCountOfMicrospecies();
  }

  /**
   * Get result types
   */
  public Object[] getResultTypes() {
    return types;
  }

  /**
   * @deprecated this is no longer used at all
   */
  protected void setGUIMode(boolean guimode) {
    // no-op
  }

  /**
   * Get result domain
   * @param type result type
   * 1: atom; 2: molecule
   */
  public int getResultDomain(Object type) {
    // Series types and types ending in "count" describe the whole molecule (2), e.g.
    // "accsitecount"; "acc", "don" and "accdon" are per atom (1).
    String typestr = type.toString().toLowerCase();
    return (typestr.startsWith("ms") || typestr.endsWith("count")) ? 2 : 1;
  }

  /**
   * Get the number of results for the specified result type
   * @param type result type
   */
  public int getResultCount(Object type) {
    String typestr = type.toString().toLowerCase();
    // Per-atom types yield one result per atom; every other type yields one.
    return (typestr.equals("acc") || typestr.equals("don") || typestr.equals("accdon")) ?
           getAtomCount() : 1;
  }

  /**
   * Returns the specified result
   * @param type result type
   * @param index index, according to the given type
   */
  public Object getResult(Object type, int index)
      throws PluginException {
    String typestr = type.toString().toLowerCase();

    // Series results are two rows: the pH values, then the acceptor or donor counts at each.
    if (typestr.equals("msacc")) {
      return new double[][] {getpHs(), getMsAcceptorCounts()};
    }
    else if (typestr.equals("msdon")) {
      return new double[][] {getpHs(), getMsDonorCounts()};
    }
    else if (typestr.equals("accsitecount")) {
      return new Integer(getAcceptorCount());
    }
    else if (typestr.equals("donsitecount")) {
      return new Integer(getDonorCount());
    }
    else if (typestr.equals("acceptorcount")) {
      return new Integer(getAcceptorAtomCount());
    }
    else if (typestr.equals("donorcount")) {
      return new Integer(getDonorAtomCount());
    }
    else if (typestr.equals("acc")) {
      int a = getAcceptorCount(index);
      if (a==-1) return NAN;
      return new Integer(a);
    }
    else if (typestr.equals("don")) {
      int d = getDonorCount(index);
      if (d==-1) return NAN;
      return new Integer(d);
    }
    else if (typestr.equals("accdon")) {
      int a = getAcceptorCount(index);
      int d = getDonorCount(index);
      // Both counts come from the same mapped atom index, so they are -1 together; otherwise the
      // larger count is returned.
      if (a==-1 && d==-1) return NAN;
      return new Integer(Math.max(a,d));
    }

    throw new PluginException("Unknown type: " + type);
  }

  public String getResultAsString(Object type, int index, Object result)
      throws PluginException {
    // Handles the result shapes getResult produces; double[][] goes to the inherited format with
    // the argument 3.
    if (result instanceof Double) {
      return format(((Double)result).doubleValue());
    }
    else if (result instanceof Integer) {
      return String.valueOf(((Integer)result).intValue());
    }
    else if (result instanceof double[][]) {
      return format((double[][])result, 3);
    }
    throw new PluginException("Result is not a double[][] or a numerical object: " + result);
  }

  public int getResultAsRGB(Object type, int index, Object result)
      throws PluginException {
    String typestr = type.toString().toLowerCase();
    // Any type containing "acc", including "accdon", is red; all others are blue.
    return (typestr.indexOf("acc") != -1) ? 0xff0000 : 0x0000ff;
  }

  public long getResultsAsRGB(Object type, int index, Object result)
      throws PluginException {

    String typestr = type.toString().toLowerCase();
    int atomIndex = getAtomIndex(index);

    if (typestr.equals("accdon")) {
      if (atomIndex == -1) {
        return 0L;
      }

      // getAcceptorCount and getDonorCount map the display index through getAtomIndex themselves.
      int acceptor = getAcceptorCount(index);
      int donor = getDonorCount(index);

      if (acceptor == 0 && donor == 0) {
        return 0L;
      }

      // low 32 bits: color of the first label part, high 32 bits: color of the second
      if (acceptor != 0 && donor != 0) {
        // With both present, the larger count's color goes in the low half: acceptor 2 and donor 1
        // give red low and blue high, matching the "A|D" label, and a tie puts donor blue first,
        // as "D|A".
        return (acceptor > donor ? 0x000000ff00ff0000L : 0x00ff0000000000ffL);
      }

      return acceptor != 0 ? 0xff0000L : 0x0000ffL;
    }
    // For other types the mapped index is passed on, but getResultAsRGB picks the color from the
    // type alone.
    return getResultAsRGB(type, atomIndex, result);
  }

  public String getResultsAsString(Object type, int index, Object result)
      throws PluginException {
    String typestr = type.toString().toLowerCase();

    if (typestr.equals("accdon")) {
      int atomIndex = getAtomIndex(index);
      if (atomIndex == -1) {
        return "";
      }

      int acceptor = getAcceptorCount(index);
      int donor = getDonorCount(index);

      if (acceptor == 0 && donor == 0) {
        return "";
      }

      if (acceptor != 0 && donor != 0) {
        // E.g. acceptor 2 and donor 1 give "A|D"; equal counts give "D|A".
        return (acceptor > donor ? (ACCEPTOR_SIGN + "|" + DONOR_SIGN) :
            (DONOR_SIGN + "|" + ACCEPTOR_SIGN));
      }

      return acceptor != 0 ? ACCEPTOR_SIGN : DONOR_SIGN;
    } else if (typestr.equals("acc") && (result instanceof Integer)) {
      int value = ((Integer) result).intValue();
      // Zero counts produce no label, so only acceptor or donor atoms get marked.
      return (value == 0) ? "" : ACCEPTOR_SIGN;
    } else if (typestr.equals("don") && (result instanceof Integer)) {
      int value = ((Integer) result).intValue();
      return (value == 0) ? "" : DONOR_SIGN;
    }

    // Other types, and acc or don results that are not Integer, fall back to getResultAsString.
    return getResultAsString(type, index, result);
  }

  /**
   * Returns the Type String of the result type
   * @param type result type
   * @return the type as String
   */
  public String getTypeString(Object type) {
    String typestr = type.toString().toLowerCase();

    if (typestr.equals("accsitecount")) {
      return "Acceptor sites";
    }
    else if (typestr.equals("acceptorcount")) {
      return "Acceptor count";
    }
    else if (typestr.equals("msacc")) {
      return "Acc";
    }
    else if (typestr.equals("donsitecount")) {
      return "Donor sites";
    }
    else if (typestr.equals("donorcount")) {
      return "Donor count";
    }
    else if (typestr.equals("msdon")) {
      return "Don";
    }
    // Used for the per-atom types and any unrecognized name.
    return "H bond donor/acceptor sites";
  }

  public boolean isNegligibleResult(Object type, int index, Object result)
      throws PluginException {

    double[] c;
    String typestr = type.toString().toLowerCase();

    // Only pH series results can be negligible; all other types return false before the result is
    // inspected.
    if (!typestr.startsWith("ms")) {
      return false;
    }

    if (result instanceof double[][]) {
      c = ((double[][])result)[1];
    }
    else {
      throw new PluginException("Result is not a double[][] object: " + result);
    }

    // E.g. counts {0.05, 0.0} are negligible and {0.05, 0.2} are not; an empty series counts as
    // negligible.
    for (int i=0;i<c.length;i++) {
      if (c[i] >= EPSILON) {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the result molecule with all properties and highlighting set
   */
  public Molecule getResultMolecule()
  throws PluginException {
    List<String> atomDomains = new ArrayList<String>();
    Molecule mol = getDisplayMolecule();
    for (int t=0; t<types.length; ++t) {
      Object type = types[t];
      // Molecule-level results that are not series become molecule properties keyed by the type
      // name as given; series types are skipped, and per-atom types are only collected here.
      if (getResultDomain(type) == 1) {
        atomDomains.add(type.toString().toLowerCase());
      }
      else {
        String typestr = type.toString().toLowerCase();
        if (! typestr.startsWith("ms")) {
          Object result = getResult(type, 0);
          mol.setProperty(type.toString(), getResultAsString(type, 0, result));
        }
      }
    }

    String atomPropertyKey = "";
    // The key becomes "acc", "don" or "accdon", the last when both per-atom types were requested,
    // so a single label per atom shows both.
    if (atomDomains.indexOf("acc") > -1) {
      atomPropertyKey = "acc";
    }
    if (atomDomains.indexOf("don") > -1) {
      atomPropertyKey += "don";
    }


    for (int i=mol.getAtomCount()-1;i>=0;i--) {
      Object result = getResult(atomPropertyKey, i);
      String label = getResultsAsString(atomPropertyKey, i, result);
      long rgbs = getResultsAsRGB(atomPropertyKey, i, result);

      String atomLabel = mol.getAtom(i).getExtraLabel();
      if (atomLabel != null && atomLabel.length() > 0) {
        // An existing extra label is kept in front: the label becomes "old|new", the old color
        // stays in the low 32 bits and the new color is shifted into the high 32.
        label = atomLabel + "|" + label;
        rgbs = (mol.getAtom(i).getExtraLabelColor()) + (rgbs << 32);
      }
      mol.getAtom(i).setExtraLabel(label);
      mol.getAtom(i).setExtraLabelColor(rgbs);
    }
    return mol;
  }
  
}
