/*
 * Exposes topology results for one molecule through a calculator plugin interface: atom, bond and
 * ring counts, ring lists, graph indices, a largest conjugated system and stereo-centre lists.
 * Most values are passed through from a TopologyAnalyser. setParameters turns the requested types,
 * an atom pair, a ring size and an aromatization method into fields. setInputMolecule clones the
 * molecule and builds the analyser state, the double-bond topology and the CIP stereo descriptors,
 * and the getters read all three. getResult maps a type name to one getter, getResultAsString
 * renders the value as text, and getResultDomain sorts types into per-atom and whole-molecule ones
 * so that getResultMolecule and getResultMolecules can attach results as molecule properties or as
 * atom labels.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TopologyAnalyser;
import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.core.util.BondTable;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;
import beldetia.util.StringUtil;

import com.beldetia.calculations.topology.ConjugatedSystem;
import com.beldetia.calculations.topology.DoubleBondsTopology;
import com.beldetia.calculations.topology.MoleculeTopologies;
import com.beldetia.calculations.topology.Utils;
import com.beldetia.common.annotations.PublicAPI;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Plugin for molecular topology analysis.
 *
 */
@PublicAPI
public class TopologyAnalyserPlugin extends CalculatorPlugin
{
  /**
   * Every type name setParameters accepts: each parsed token is passed to checkType along with
   * this array before it is stored. getResult has a branch for every entry here, and it matches
   * names without regard to case, so the mixed-case spelling here and the lowercase stored tokens
   * reach the same branch.
   */
  private static String[] TYPE_RANGE = new String[]
    {
      "aliphaticAtom",
      "aliphaticAtomCount",
      "aliphaticBondCount",
      "aliphaticRingCount",
      "aliphaticRingCountOfSize",
      "aliphaticRings",
      "aliphaticRingsOfSize",
      "aromaticAtom",
      "aromaticAtomCount",
      "aromaticBondCount",
      "aromaticRingCount",
      "aromaticRingCountOfSize",
      "aromaticRings",
      "aromaticRingsOfSize",
      "asymmetricAtom",
      "asymmetricAtomCount",
      "asymmetricAtoms",
      "atomCount",
      "balabanIndex",
      "bondCount",
      "bondType",
      "carboAliphaticRingCount",
      "carboAromaticRingCount",
      "carboRingCount",
      "carboRingCountOfSize",
      "carboRings",
      "carboRingsOfSize",
      "chainAtom",
      "chainAtomCount",
      "chainBond",
      "chainBondCount",
      "chiralCenter",
      "chiralCenterCount",
      "chiralCenters",
      "connected",
      "connectedGraph",
      "cyclomaticNumber",
      "distanceCount",
      "distanceDegree",
      "eccentricity",
      "fragmentCount",
      "fsp3",
      "fusedAliphaticRingCount",
      "fusedAliphaticRingCountOfSize",
      "fusedAliphaticRings",
      "fusedAliphaticRingsOfSize",
      "fusedAromaticRingCount",
      "fusedAromaticRingCountOfSize",
      "fusedAromaticRings",
      "fusedAromaticRingsOfSize",
      "fusedRingCount",
      "hararyIndex",
      "heteroaliphaticRingCount",
      "heteroaliphaticRingCountOfSize",
      "heteroaliphaticRings",
      "heteroaliphaticRingsOfSize",
      "heteroaromaticRingCount",
      "heteroaromaticRingCountOfSize",
      "heteroaromaticRings",
      "heteroaromaticRingsOfSize",
      "heteroRingCount",
      "heteroRingCountOfSize",
      "heteroRings",
      "heteroRingsOfSize",
      "hyperWienerIndex",
      "largestAtomRingSize",
      "largestConjugatedSystemMol",
      "largestConjugatedSystem",
      "largestConjugatedSystemSize",
      "largestRing",
      "largestRingSize",
      "largestRingSystem",
      "largestRingSystemSize",
      "plattIndex",
      "randicIndex",
      "ringAtom",
      "ringAtomCount",
      "ringBond",
      "ringBondCount",
      "ringCount",
      "ringCountOfAtom",
      "ringCountOfSize",
      "rings",
      "ringsOfSize",
      "ringSystemCount",
      "ringSystemCountOfSize",
      "ringSystems",
      "ringSystemsOfSize",
      "rotatableBond",
      "rotatableBondCount",
      "shortestpath",
      "smallestAtomRingSize",
      "smallestRing",
      "smallestRingSize",
      "smallestRingSystem",
      "smallestRingSystemSize",
      "stereoDoubleBondCount",
      "stericEffectIndex",
      "szegedIndex",
      "wienerIndex",
      "wienerPolarity"
    };


  /**
   * Result types used when setParameters finds no type keys; otherwise they are replaced by the
   * lowercased parsed tokens. getResultMolecule and getResultMolecules walk this array in order.
   * The defaults mix whole-molecule types with per-atom ones such as distanceDegree and
   * eccentricity, so both kinds of output molecule are produced from them.
   */
  private Object[] types =
    new Object[] {
        "atomcount",
        "aliphaticatomcount",
        "aromaticatomcount",
        "bondcount",
        "aliphaticbondcount",
        "aromaticbondcount",
        "rotatablebondcount",
        "largestconjugatedsystemmol",
        "largestconjugatedsystem",
        "largestconjugatedsystemsize",
        "fragmentcount",
        "ringcount",
        "aliphaticringcount",
        "aromaticringcount",
        "heteroringcount",
        "heteroaromaticringcount",
        "carboringcount",
        "carboaliphaticringcount",
        "carboaromaticringcount",
        "ringatomcount",
        "ringbondcount",
        "chainatomcount",
        "chainbondcount",
        "smallestringsize",
        "largestringsize",
        "fusedringcount",
        "fusedaliphaticringcount",
        "fusedaromaticringcount",
        "ringsystemcount",
        "largestringsystemsize",
        "smallestringsystemsize",
        "asymmetricatomcount",
        "chiralcentercount",
        "cyclomaticNumber",
        "plattIndex",
        "randicIndex",
        "balabanIndex",
        "distanceDegree",
        "eccentricity",
        "hararyIndex",
        "hyperWienerIndex",
        "szegedIndex",
        "wienerIndex",
        "wienerPolarity",
        "stericEffectIndex" };

    /**
     * getRemark returns this text when types is null or empty. That happens, for example, when the
     * type parameter holds only commas, because StringTokenizer then yields zero tokens.
     */
    private static final String NO_TYPE_SELECTED_REMARK =
      "No calculation type selected in the options dialog.";


  /**
   * The constructor creates the analyser eagerly, so setLicenseEnvironment and
   * setAromatizationMethod can pass values to it before any molecule exists. setInputMolecule
   * later gives it the cloned molecule.
   */
  private TopologyAnalyser topanal = null;
  /**
   * Built from the cloned molecule in setInputMolecule and null until then. The conjugated-system
   * getters need that call first.
   */
  private DoubleBondsTopology doubleBondsTopology;
  /**
   * Computed once per input molecule in setInputMolecule and then filtered on every call to the
   * asymmetric-atom and chiral-centre getters. It is null before the first molecule is set.
   */
  private Collection<CIPStereoDescriptorIface> stereoDescriptors;

  /**
   * True only when the single parameter reads true; handlesMultiFragmentMolecules reports the
   * opposite.
   */
  private boolean single = false;
  /**
   * Zero-based atom pair used by the bond and pair types (bondType, chainBond, ringBond,
   * rotatableBond, connected, shortestpath). Both are -1 until setAtoms runs, and getResult treats
   * any negative value as unset. For example, parsed values 2 and 4 are stored as 1 and 3.
   */
  private int atom1 = -1;
  private int atom2 = -1;
  /**
   * Comes from the size parameter and defaults to 0. getResult uses it as the ring size for the
   * OfSize types (through size(index, size)) and as the distance for distanceCount.
   */
  private int size;
  /**
   * Aromatization code handed to the analyser: 1 for basic, 2 for general, 3 for loose. The
   * starting value 2 matches what a missing arom parameter selects.
   */
  private int aromatizationMethod = 2;
  /**
   * Clone made in setInputMolecule, so the analysis never works on the caller's molecule. The
   * stereo-centre getters read atom bond counts and implicit hydrogen counts from it.
   */
  private Molecule inputMol;


  /**
   * Constructs a topology analyser plugin.
   *
   */
  public TopologyAnalyserPlugin(){
    // Created before any parameters or molecule are set, so the setters that touch topanal never
    // meet a null analyser.
    topanal = new TopologyAnalyser();
  }

  /**
   * After the superclass call, passes the inherited licenseEnvironment field on to the analyser,
   * so both are configured by one call.
   */
  public void setLicenseEnvironment(String env) {
      super.setLicenseEnvironment(env);
      topanal.setLicenseEnvironment(licenseEnvironment);
  }

  public String getProductName() {
      return "Geometry Plugin Group";
  }


  /**
   * Sets calculation parameters.
   */
  public void setParameters(Properties params) throws PluginException{
    // Only the text true, in any case, turns single mode on. A missing key or any other value
    // leaves it false.
    single = "true".equalsIgnoreCase(params.getProperty("single"));

    String chtypes = params.getProperty("type");
    // type is read first, then type1, type2 and so on are appended with commas until the first
    // missing key. For example, type=atomcount, type1=ringcount and no type2 give
    // "atomcount,ringcount". A gap ends the loop, so type3 is never read when type2 is absent.
    String chtypesK = params.getProperty("type1");
    for(int k = 1; chtypesK != null; chtypesK = params.getProperty("type" + ++k)) {
        if(chtypes == null) {
            chtypes = chtypesK;
        } else {
            chtypes = chtypes + "," + chtypesK;
        }
    }

    // With no type keys at all, types keeps its previous contents, which start as the default
    // list.
    if(chtypes != null){
      StringTokenizer st = new StringTokenizer(chtypes, ",");
      // The array is sized from countTokens before the loop. StringTokenizer skips empty tokens
      // between adjacent commas, so every slot is filled.
      types = new Object[st.countTokens()];
      for(int i = 0; st.hasMoreTokens();){
        String token = st.nextToken();
        // Each token is lowercased and passed through removeWhitespace before checkType, so stored
        // names are lowercase. getResult and getResultDomain compare without regard to case, and
        // getTypeString lowercases before it compares, so all three still find their entries.
        token = token.toLowerCase();

        token = removeWhitespace(token);
         
        checkType(token, TYPE_RANGE);

        types[i++] = token;
      }
    }

    // The atoms parameter is optional. When it is present, setAtoms throws unless exactly two
    // integers are parsed from it.
    String atoms = params.getProperty("atoms");
    if(atoms != null){
      setAtoms(atoms);
    }
    
    // A missing size gives 0. A non-numeric value makes Integer.parseInt throw a
    // NumberFormatException rather than a PluginException.
    setSize(Integer.parseInt(params.getProperty("size", "0")));
    
    String pr = params.getProperty("precision");
    setDoublePrecision(pr);
    // arom is mapped by the private String overload. A name it does not recognise leaves the
    // current method unchanged.
    setAromatizationMethod(params.getProperty("arom"));
  }


  private void setAtoms(String atoms) throws PluginException{
    // StringUtil.parseInts extracts the integers from the text. Anything other than exactly two
    // values is rejected with a message that shows the expected form.
    int[] parsed = StringUtil.parseInts(atoms);
    if(parsed.length != 2) {
      throw new PluginException("Invalid atoms format: " +
                                atoms + "\nUse format: <atom1-atom2>, e.g. 2-4");
    }
    // Input atom numbers are one-based and the stored indexes are zero-based. An input of 0
    // therefore stores -1, which getResult reports as atoms not set. The fields keep their values
    // for later calls.
    atom1 = parsed[0] - 1;
    atom2 = parsed[1] - 1;
  }


  private void setSize(int size){
    this.size = size;
  }

  /**
   * @return true if handles multi-fragment molecules
  */
  public boolean handlesMultiFragmentMolecules(){
    return !single;
  }


  /**
   * Runs the inherited checks first, then rejects reactions and molecules with R-groups with a
   * PluginException, because no topology result is defined for them.
   */
  public void checkMolecule(Molecule mol) throws PluginException{
    super.checkMolecule(mol);

    if(mol.isReaction()){
      throw new PluginException("Calculation result is not defined for reactions.");
    }

    if(isRgrouped(mol)) {
        throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }
  }


  /**
   * Order matters. The clone must exist before the analyser, the double-bond topology and the CIP
   * descriptors are built from it. The analyser takes the aromatization method that is current at
   * this moment.
   */
  protected void setInputMolecule(Molecule mol) throws PluginException{
    this.inputMol = mol.cloneMoleculeWithDocument();
    topanal.setMolecule(inputMol, aromatizationMethod);
    doubleBondsTopology = MoleculeTopologies.doubleBonds(inputMol);
    stereoDescriptors = CIPStereoRecognizer.calculateCIPStereoDescriptors(inputMol);
  }
  
  /**
   * Calls findLargestConjugatedSystem on the stored double-bond topology and converts that
   * system's atom indexes to an int array with Ints.toArray.
   */
  public int[] getLargestConjugatedSystem() {
    ConjugatedSystem cs = doubleBondsTopology.findLargestConjugatedSystem();
    return Ints.toArray(cs.atomIndexes());
  }
  
  /**
   * Reports the number of pi-electron pairs of the largest conjugated system, not its atom count.
   */
  public int getLargestConjugatedSystemSize() {
    return doubleBondsTopology.findLargestConjugatedSystem().piElectronPairs();
  }
  
  /**
   * Marks the largest system's atoms through Utils.coloredMolecule on the analyser's molecule,
   * cast to Molecule. getResult returns this molecule for largestConjugatedSystemMol, and
   * getResultAsString renders it with toString.
   */
  public Molecule getColoredLargestConjugatedSystem() {
    ConjugatedSystem cs = doubleBondsTopology.findLargestConjugatedSystem();
    return Utils.coloredMolecule((Molecule)topanal.getMolecule(), cs.atomIndexes());
  }
  
  /**
   * @return number of atoms
   */
  public int getAllAtomCount(){
    return topanal.atomCount();
  }


  /**
   * @return number of aliphatic atoms
   */
  public int getAliphaticAtomCount(){
    return topanal.aliphaticAtomCount();
  }


  /**
   * @return number of aromatic atoms
   */
  public int getAromaticAtomCount(){
    return topanal.aromaticAtomCount();
  }


  /**
   * @return number of bonds
   */
  public int getBondCount(){
    return topanal.bondCount();
  }

  /**
   * @return number of aliphatic bonds
   */
  public int getAliphaticBondCount(){
    return topanal.aliphaticBondCount();
  }

  /**
   * @return number of aromatic bonds
   */
  public int getAromaticBondCount(){
    return topanal.aromaticBondCount();
  }


  /**
   * @return number of fragments
   */
  public int getFragmentCount(){
    return topanal.fragmentCount();
  }


  /**
   * Returns the fraction of sp3 hybridized carbon atoms.
   *
   * @return fraction of sp3 hybridized carbon atoms.
   */
  public double getFsp3(){
    return topanal.getFsp3();
  }


  /**
   * @return number of rings
   */
  public int getRingCount(){
    return topanal.ringCount();
  }

  /**
   * @return number of aliphatic rings
   */
  public int getAliphaticRingCount(){
    return topanal.aliphaticRingCount();
  }

  /**
   * @return number of aliphatic rings of size
   */
  public int getAliphaticRingCount(int size){
    return topanal.aliphaticRingCount(size);
  }

  /**
   * Same call as getAliphaticRingCount(int). getResult uses the int overload.
   */
  @Deprecated
  public int getAliphaticRingCountOfSize(int size){
    return topanal.aliphaticRingCount(size);
  }

  /**
   * @return all aliphatic rings
   */
  public int[][] getAliphaticRings(){
    return topanal.aliphaticRings();
  }

  /**
   * @return aliphatic rings of size
   */
  public int[][] getAliphaticRings(int size){
    return topanal.aliphaticRings(size);
  }

  /**
   * @return number of aromatic rings
   */
  public int getAromaticRingCount(){
    return topanal.aromaticRingCount();
  }

  /**
   * @return number of aromatic rings of size
   */
  public int getAromaticRingCount(int size){
    return topanal.aromaticRingCount(size);
  }

  /**
   * Same call as getAromaticRingCount(int).
   */
  @Deprecated
  public int getAromaticRingCountOfSize(int size){
    return topanal.aromaticRingCount(size);
  }

  /**
   * @return all aromatic rings
   */
  public int[][] getAromaticRings(){
    return topanal.aromaticRings();
  }

  /**
   * @return aromatic rings of size
   */
  public int[][] getAromaticRings(int size){
    return topanal.aromaticRings(size);
  }

  /**
   * @return number of heteroaromatic & heteroaliphatic rings
   */
  public int getHeteroRingCount(){
    return topanal.heteroRingCount();
  }

  /**
   * @return number of heteroaromatic & heteroaliphatic rings of size
   */
  public int getHeteroRingCount(int size){
    return topanal.heteroRingCount(size);
  }

  /**
   * @return all heteroaromatic & heteroaliphatic rings
   */
  public int[][] getHeteroRings(){
    return topanal.heteroRings();
  }

  /**
   * @return heteroaromatic & heteroaliphatic rings of size
   */
  public int[][] getHeteroRings(int size){
    return topanal.heteroRings(size);
  }

  /**
   * @return number of heteroatom aliphatic rings
   */
  public int getHeteroaliphaticRingCount(){
    return topanal.heteroaliphaticRingCount();
  }

  /**
   * @return number of heteroatom aliphatic rings of size
   */
  public int getHeteroaliphaticRingCount(int size){
    return topanal.heteroaliphaticRingCount(size);
  }

  /**
   * @return all heteroaliphatic rings
   */
  public int[][] getHeteroaliphaticRings(){
    return topanal.heteroaliphaticRings();
  }

  /**
   * @return heteroaliphatic rings of size
   */
  public int[][] getHeteroaliphaticRings(int size){
    return topanal.heteroaliphaticRings(size);
  }


  /**
   * @return number of heteroaromatic rings
   */
  public int getHeteroaromaticRingCount(){
    return topanal.heteroaromaticRingCount();
  }

  /**
   * @return number of heteroaromatic rings of size
   */
  public int getHeteroaromaticRingCount(int size){
    return topanal.heteroaromaticRingCount(size);
  }

  /**
   * @return all heteroaromatic rings
   */
  public int[][] getHeteroaromaticRings(){
    return topanal.heteroaromaticRings();
  }

  /**
   * @return heteroaromatic rings of size
   */
  public int[][] getHeteroaromaticRings(int size){
    return topanal.heteroaromaticRings(size);
  }

  /**
   * @return number of carbocyclic rings
   */
  public int getCarboRingCount(){
    return topanal.carboRingCount();
  }

  /**
   * @return number of carbocyclic rings of size
   */
  public int getCarboRingCount(int size){
    return topanal.carboRingCount(size);
  }

  /**
   * @return all carbocyclic rings
   */
  public int[][] getCarboRings(){
    return topanal.carboRings();
  }

  /**
   * @return carbocyclic rings of size
   */
  public int[][] getCarboRings(int size){
    return topanal.carboRings(size);
  }

  /**
   * @return number of carboaliphatic rings
   */
  public int getCarboaliphaticRingCount(){
    return topanal.carboaliphaticRingCount();
  }

  /**
   * @return number of carboaromatic rings
   */
  public int getCarboaromaticRingCount(){
    return topanal.carboaromaticRingCount();
  }

  /**
   * @return number of ring atoms
   */
  public int getRingAtomCount(){
    return topanal.ringAtomCount();
  }


  /**
   * @return number of ring bonds
   */
  public int getRingBondCount(){
    return topanal.ringBondCount();
  }


  /**
   * @return number of chain atoms
   */
  public int getChainAtomCount(){
    return topanal.chainAtomCount();
  }


  /**
   * @return number of chain bonds
   */
  public int getChainBondCount(){
    return topanal.chainBondCount();
  }


  /**
   * @return number of rotatable bonds
   */
  public int getRotatableBondCount(){
    return topanal.rotatableBondCount();
  }


  /**
   * @return smallest ring size
   */
  public int getSmallestRingSize(){
    return topanal.smallestRingSize();
  }


  /**
   * @return largest ring size
   */
  public int getLargestRingSize(){
    return topanal.largestRingSize();
  }


  /**
   * @return number of fused rings
   */
  public int getFusedRingCount(){
    return topanal.fusedRingCount();
  }


  /**
   * @return number of aliphatic fused rings
   */
  public int getFusedAliphaticRingCount(){
    return topanal.fusedAliphaticRingCount();
  }

  /**
   * @return number of aliphatic fused rings of size
   */
  public int getFusedAliphaticRingCount(int size){
    return topanal.fusedAliphaticRingCount(size);
  }

  /**
   * @return all aliphatic fused rings
   */
  public int[][] getFusedAliphaticRings(){
    return topanal.fusedAliphaticRings();
  }

  /**
   * @return aliphatic fused rings of size
   */
  public int[][] getFusedAliphaticRings(int size){
    return topanal.fusedAliphaticRings(size);
  }

  /**
   * @return number of aromatic fused rings
   */
  public int getFusedAromaticRingCount(){
    return topanal.fusedAromaticRingCount();
  }

  /**
   * @return number of aromatic fused rings of size
   */
  public int getFusedAromaticRingCount(int size){
    return topanal.fusedAromaticRingCount(size);
  }

  /**
   * @return all aromatic fused rings
   */
  public int[][] getFusedAromaticRings(){
    return topanal.fusedAromaticRings();
  }

  /**
   * @return aromatic fused rings of size
   */
  public int[][] getFusedAromaticRings(int size){
    return topanal.fusedAromaticRings(size);
  }

  /**
   * @return number of ring systems
   */
  public int getRingSystemCount(){
    return topanal.ringSystemCount();
  }

  /**
   * @return number of ring systems of size
   */
  public int getRingSystemCount(int size){
    return topanal.ringSystemCount(size);
  }

  /**
   * Same call as getRingSystemCount(int).
   */
  @Deprecated
  public int getRingSystemCountOfSize(int size){
    return topanal.ringSystemCount(size);
  }

  /**
   * @return largest ring
   */
  public int[] getLargestRing(){
    return topanal.largestRing();
  }


  /**
   * @return largest ring system
   */
  public int[] getLargestRingSystem(){
    return topanal.largestRingSystem();
  }


  /**
   * @return largest ring system size
   */
  public int getLargestRingSystemSize(){
    return topanal.largestRingSystemSize();
  }



  /**
   * @return smallest ring system size
   */
  public int getSmallestRingSystemSize(){
    return topanal.smallestRingSystemSize();
  }


  /**
   * @param index index of the atom
   * @return true if the atom is an aromatic atom
   */
  public boolean isAromaticAtom(int index){
    // getAtomIndex maps the caller's index, and -1 means there is no usable atom. In that case the
    // answer is false and the analyser is not called. The other per-atom getters follow the same
    // pattern with their own fallback: 0 for the ring sizes, -1 for the counts and distances, NaN
    // for the steric effect index.
    index = getAtomIndex(index);
    return index == -1 ? false : topanal.isAromaticAtom(index);
  }


  /**
   * @param index index of the atom
   * @return true if the atom is an aliphatic atom
   */
  public boolean isAliphaticAtom(int index){
    index = getAtomIndex(index);
    return index == -1 ? false : topanal.isAliphaticAtom(index);
  }


  /**
   * @param index index of the atom
   * @return true if the atom is an chain atom
   */
  public boolean isChainAtom(int index){
    index = getAtomIndex(index);    
    return index == -1 ? false : topanal.isChainAtom(index);
  }


  /**
   * @param index index of the atom
   * @return 	return true if the atom is a ring atom
   */
  public boolean isRingAtom(int index){
    index = getAtomIndex(index);    
    return index == -1 ? false : topanal.isRingAtom(index);
  }


  /**
   * @param index index of the atom
   * @return the smallest ring size containing the atom
   */
  public int getSmallestRingSizeOfAtom(int index){
    index = getAtomIndex(index);
    // An unusable index gives 0 here instead of a call to the analyser.
    return index == -1 ? 0 : topanal.smallestRingSizeOfAtom(index);
  }


  /**
   * @param index index of the atom
   * @return the largest ring size containing the atom
   */
  public int getLargestRingSizeOfAtom(int index){
    index = getAtomIndex(index);
    return index == -1 ? 0 : topanal.largestRingSizeOfAtom(index);
  }


  /**
   * @return number of independent rings
   */
  public int getCyclomaticNumber(){
    return topanal.cyclomaticNumber();
  }

  /**
   * @return number of asymmetric atoms
   */
  public int getAsymmetricAtomCount() {
      // Counts the deduplicated set from getAsymmetricAtoms, so an atom reported by several
      // descriptors is counted once.
      return getAsymmetricAtoms().length;
  }

  /**
   * Returns the indexes of tetrahedral CIP stereo atoms and of axial CIP stereo atoms
   * with more than three ligands.
   *
   * @return indexes of the asymmetric atoms.
   */
  public int[] getAsymmetricAtoms() {
      // Each tetrahedral descriptor contributes the atom of its first stereo-active part. The
      // TreeSet keeps the indexes in ascending order and drops repeats.
      Set<Integer> asymmetricAtoms = stereoDescriptors.stream()
              .filter(desc -> CIPStereoDescriptorIface.CIPType.TETRAHEDRAL.equals(desc.getType()))
              .map(th -> th.getStereoActiveParts()[0].getStereoActiveAtom())
              .collect(Collectors.toCollection(TreeSet::new));
      // Axial descriptors are handled separately because each of their stereo-active parts is
      // tested on its own.
      List<CIPStereoDescriptorIface> axialDescriptors = stereoDescriptors.stream()
              .filter(d -> CIPStereoDescriptorIface.CIPType.AXIAL.equals(d.getType()))
              .collect(Collectors.toList());
      for (CIPStereoDescriptorIface axial : axialDescriptors) {
          for (StereoActivePart sap : axial.getStereoActiveParts()) {
              MolAtom atom = inputMol.getAtom(sap.getStereoActiveAtom());
              // An atom counts when its explicit bonds plus implicit hydrogens exceed three. For
              // example, 3 bonds and 1 implicit H (4) qualifies, but 2 bonds and 1 H (3) does not.
              if (atom.getBondCount() + atom.getImplicitHcount() > 3) {
                  asymmetricAtoms.add(sap.getStereoActiveAtom());
              }
          }
      }
      // Unboxed in ascending order. For example, a tetrahedral atom 3 and a qualifying axial atom
      // 5 give [3, 5].
      return Ints.toArray(asymmetricAtoms);
  }

  /**
   * Checks if an atom is an asymmetric atom.
   *
   * @param index index of the atom.
   * @return true if the atom is an asymmetric atom.
   */
  public boolean isAsymmetricAtom(int index){
      index = getAtomIndex(index);
      // Rebuilds the whole asymmetric-atom array on every call, then searches it for the mapped
      // index. Per-atom output loops therefore repeat the descriptor scan once per atom.
      return index == -1 ? false : Ints.contains(getAsymmetricAtoms(), index);
  }


  /**
   * @return number of chiral centers
   */
  public int getChiralCenterCount() {
      return getChiralCenters().length;
  }

  /**
   * Returns the indexes of chiral centers.
   *
   * @return the indexes of chiral centers.
   */
  public int[] getChiralCenters() {
      // Starts from the same tetrahedral atoms as getAsymmetricAtoms.
      Set<Integer> chiralCenters = stereoDescriptors.stream()
              .filter(desc -> CIPStereoDescriptorIface.CIPType.TETRAHEDRAL.equals(desc.getType()))
              .map(th -> th.getStereoActiveParts()[0].getStereoActiveAtom())
              .collect(Collectors.toCollection(TreeSet::new));
      // Unlike getAsymmetricAtoms, cis/trans descriptors are included together with axial ones.
      // Their stereo-active atoms face the same test of more than three bonds plus implicit
      // hydrogens.
      List<CIPStereoDescriptorIface> descriptors = stereoDescriptors.stream()
              .filter(d -> EnumSet.of(CIPStereoDescriptorIface.CIPType.AXIAL, CIPStereoDescriptorIface.CIPType.CISTRANS).contains(d.getType()))
              .collect(Collectors.toList());
      for (CIPStereoDescriptorIface axial : descriptors) {
          for (StereoActivePart sap : axial.getStereoActiveParts()) {
              MolAtom atom = inputMol.getAtom(sap.getStereoActiveAtom());
              if (atom.getBondCount() + atom.getImplicitHcount() > 3) {
                  chiralCenters.add(sap.getStereoActiveAtom());
              }
          }
      }
      return Ints.toArray(chiralCenters);
  }

  /**
   * Checks if an atom is a chiral center.
   *
   * @param index index of the atom.
   * @return true if the atom is a chiral center.
   */
    public boolean isChiralCenter(int index) {
        index = getAtomIndex(index);
        // Like isAsymmetricAtom, this rebuilds the full chiral-centre list for each query.
        return index == -1 ? false : Ints.contains(getChiralCenters(), index);
    }


  /**
   * @param index index of the atom
   * @return the atom stereo
   */
  public String getStereo(int index){
    // The index goes to the analyser without getAtomIndex mapping, unlike the per-atom boolean
    // getters.
    return topanal.stereo(index);
  }


  /**
   * @param index1 index of the first atom
   * @param index2 index of the second atom
   * @return the bond stereo
   */
  public String getStereo(int index1, int index2){
    // Both indexes go to the analyser as given, without getAtomIndex mapping.
    return topanal.stereo(index1, index2);
  }


  /**
   * @return the number stereo double bonds
   */
  public int getStereoDoubleBondCount() {
    return topanal.stereoDoubleBondCount();
  }


  /**
   * @param index1 the first point
   * @param index2 the second point
   * @return the distance of the points
   */
  public int getShortestPath(int index1, int index2){
    // Both indexes are mapped through getAtomIndex and handed to the analyser as mapped. getResult
    // passes the stored zero-based atom1 and atom2 here.
    index1 = getAtomIndex(index1);
    index2 = getAtomIndex(index2);
    return topanal.shortestPath(index1, index2);
  }


  /**
   * @param index1 index of the first atom
   * @param index2 index of the second atom
   * @return true if the atoms are connected
   */
  public boolean isConnected(int index1, int index2){
    // Pair form of isConnected. The no-argument analyser call in isConnectedGraph tests the whole
    // graph instead.
    index1 = getAtomIndex(index1);
    index2 = getAtomIndex(index2);
    return topanal.isConnected(index1, index2);
  }


  /**
   * @return Platt index
   */
  public int getPlattIndex(){
    return topanal.plattIndex();
  }


  /**
   * @return Randic index
   */
  public double getRandicIndex(){
    return topanal.randicIndex();
  }


  /**
   * @return Balaban index
   */
  public double getBalabanIndex(){
    return topanal.balabanIndex();
  }


  /**
   * @param index the index of the point
   * @return the distance degree of the point, -1 for an invalid index
   */
  public int getDistanceDegree(int index){
    index = getAtomIndex(index);
    return index == -1 ? -1 : topanal.distanceDegree(index);
  }


  /**
   * @param index the index of the point
   * @return the eccentricity of the point, -1 for an invalid index
   */
  public int getEccentricity(int index){
    index = getAtomIndex(index);
    return index == -1 ? -1 : topanal.eccentricity(index);
  }


  /**
   * @return Harary index
   */
  public double getHararyIndex(){
    return topanal.hararyIndex();
  }


  /**
   * @return HyperWiener index
   */
  public int getHyperWienerIndex(){
    return topanal.hyperWienerIndex();
  }



  /**
   * @return Szeged index
   */
  public int getSzegedIndex(){
    return topanal.szegedIndex();
  }


  /**
   * @return Wiener index
   */
  public int getWienerIndex(){
    return topanal.wienerIndex();
  }


  /**
   * @return Wiener polarity index
   */
  public int getWienerPolarity(){
    return topanal.wienerPolarity();
  }


  /**
   * @return steric effect index
   */
  public double getStericEffectIndex(int index){
    index = getAtomIndex(index);
    // The result is a double, so an unusable index is marked with NaN. getResultAsString passes
    // NaN to format like any other double.
    return index == -1 ? Double.NaN : topanal.stericEffectIndex(index);
  }


  /**
   * @param index the index of the bond
   * @return the bond type
   */
  public int getBondType(int index){
    // Takes a bond index, not atoms. getResult obtains that index from getBondIndex(atom1, atom2)
    // and only calls here when a bond exists.
    return topanal.bondType(index);
  }


  /**
   * @param index the index of the point
   * @param distance the distance
   * @return returns the number of atoms with distance far from point
   */
  public int getDistanceCount(int index, int distance){
    index = getAtomIndex(index);
    // getResult passes the size field as the distance. For example, size=2 with atom index 4 asks
    // the analyser for the count at distance 2 from atom 4.
    return index == -1 ? -1 : topanal.distanceCount(index, distance);
  }


  /**
   * @param index the index of the bond
   * @return true if the bond is a ring bond otherwise return false
   */
  public boolean isRingBond(int index){
    // Like isChainBond and isRotatableBond, this takes a bond index straight to the analyser
    // without getAtomIndex mapping.
    return topanal.isRingBond(index);
  }


  /**
   * @param index the index of the bond
   * @return true if the bond is a chain bond otherwise return false
   */
  public boolean isChainBond(int index){
    return topanal.isChainBond(index);
  }


  /**
   * Test if the molecular graph is connected. Graph is connected if all atoms are connected to each other.
   *
   * @return	true if the molecular graph is connected otherwise return false.
   */
  public boolean isConnectedGraph(){
    // Uses the analyser's no-argument isConnected, which is the whole-graph test.
    return topanal.isConnected();
  }


  /**
   * Test if the bond is rotatable.
   *
   * @param index the index of the bond
   * @return true if the bond is rotatable
   */
  public boolean isRotatableBond(int index){
    return topanal.isRotatableBond(index);
  }


  /**
   * @param index the index of the point
   * @return the number of rings connected with the point
   */
  public int getRingCountOfAtom(int index){
    index = getAtomIndex(index);
    return index == -1 ? -1 : topanal.ringCountOfAtom(index);
  }


  /**
   * @param size ring size
   * @return number of rings of size
   */
  public int getRingCount(int size){
    // getResult reaches this through size(index, size), so the ring size can come from either the
    // index or the size field.
    return topanal.ringCount(size);
  }

  @Deprecated
  public int getRingCountOfSize(int size){
    return topanal.ringCount(size);
  }


  /**
   * @return rings
   */
  public int[][] getRings(){
    return topanal.rings();
  }


  /**
   * @param size ring size
   * @return rings of size
   */
  public int[][] getRings(int size){
    return topanal.rings(size);
  }


  /**
   * @return ring systems
   */
  public int[][] getRingSystems(){
    return topanal.ringSystems();
  }


  /**
   * @param size ring system size
   * @return ring systems of size
   */
  public int[][] getRingSystems(int size){
    return topanal.ringSystems(size);
  }


  /**
   * @return smallest ring
   */
  public int[] getSmallestRing(){
    return topanal.smallestRing();
  }


  /**
   * @return smallest ring system
   */
  public int[] getSmallestRingSystem(){
    return topanal.smallestRingSystem();
  }


  public int getBondIndex(int i1, int i2){
    // Looks up the bond in the bond table of the analyser's molecule, which is the clone.
    // getResult treats -1 as no bond between the two atoms. The atom indexes are used as given,
    // without getAtomIndex.
    BondTable btab  = topanal.getMolecule().getBondTable();
    return btab.getBondIndex(i1, i2);
  }



  public void setAromatizationMethod(int aromatizationMethod){
    // When a molecule is already loaded, the analyser is reset with the new method so later
    // results reflect it. Only the analyser is refreshed: the double-bond topology and the stereo
    // descriptors keep what setInputMolecule built.
    if(topanal.getMolecule() != null) {
      topanal.setMolecule(topanal.getMolecule(), aromatizationMethod);
    }
    this.aromatizationMethod = aromatizationMethod;
  }


  /**
   * null or general selects 2, basic selects 1, loose selects 3. Any other name matches no branch
   * and leaves the method as it was.
   */
  private void setAromatizationMethod(String methodName) {
    if(methodName == null || methodName.equalsIgnoreCase("general")) {
      setAromatizationMethod(2);
    } else if(methodName.equalsIgnoreCase("basic")) {
      setAromatizationMethod(1);
    } else if(methodName.equalsIgnoreCase("loose")) {
      setAromatizationMethod(3);
    }
  }

  
  /**
   * Tests the type name against each branch in turn, ignoring case, and returns a boxed value, an
   * int array, a ring array or a molecule. index is the atom index for per-atom types, and through
   * size(index, size) it also serves as a ring size for the OfSize types. Bond and pair types
   * ignore index and use atom1 and atom2.
   */
  public Object getResult(Object type, int index) throws PluginException{
    String typestr = type.toString();
    
    if(typestr.equalsIgnoreCase("aliphaticAtom")) {
      return new Boolean(isAliphaticAtom(index));
    }
    if(typestr.equalsIgnoreCase("aliphaticAtomCount")) {
      return new Integer(getAliphaticAtomCount());
    }
    if(typestr.equalsIgnoreCase("aliphaticBondCount")) {
      return new Integer(getAliphaticBondCount());
    }
    if(typestr.equalsIgnoreCase("aliphaticRingCount")) {
      return new Integer(getAliphaticRingCount());
    }
    if(typestr.equalsIgnoreCase("aliphaticRingCountOfSize")) {
      // For OfSize types, a nonzero index stands in for the ring size when the size field is 0;
      // see size(index, size).
      return new Integer(getAliphaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("aliphaticRings")) {
      return getAliphaticRings();
    }
    if(typestr.equalsIgnoreCase("aliphaticRingsOfSize")) {
      return getAliphaticRings(size(index, size));
    }
    
    if(typestr.equalsIgnoreCase("aromaticAtom")) {
      return new Boolean(isAromaticAtom(index));
    }
    if(typestr.equalsIgnoreCase("aromaticAtomCount")) {
      return new Integer(getAromaticAtomCount());
    }
    if(typestr.equalsIgnoreCase("aromaticBondCount")) {
      return new Integer(getAromaticBondCount());
    }
    if(typestr.equalsIgnoreCase("aromaticRingCount")) {
      return new Integer(getAromaticRingCount());
    }
    if(typestr.equalsIgnoreCase("aromaticRingCountOfSize")) {
      return new Integer(getAromaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("aromaticRings")) {
      return getAromaticRings();
    }
    if(typestr.equalsIgnoreCase("aromaticRingsOfSize")) {
      return getAromaticRings(size(index, size));
    }

    if(typestr.equalsIgnoreCase("asymmetricAtom")) {
      return new Boolean(isAsymmetricAtom(index));
    }
    if(typestr.equalsIgnoreCase("asymmetricAtomCount")) {
      return new Integer(getAsymmetricAtomCount());
    }
    if(typestr.equalsIgnoreCase("asymmetricAtoms")) {
      return getAsymmetricAtoms();
    }
    if(typestr.equalsIgnoreCase("atomCount")) {
      return new Integer(getAllAtomCount());
    }
    if(typestr.equalsIgnoreCase("balabanIndex")) {
      return new Double(getBalabanIndex());
    }
    if(typestr.equalsIgnoreCase("bondCount")) {
      return new Integer(getBondCount());
    }
    if(typestr.equalsIgnoreCase("bondType")) {
      // bondType needs both atoms set. If the atoms are not bonded the result is -1, but if either
      // atom is unset a PluginException is thrown.
      if(atom1 >= 0 && atom2 >= 0){
        index = getBondIndex(atom1, atom2);
        if(index == -1){
          return new Integer(-1);
        } else {
          return new Integer(getBondType(index));
        }
      } else {
        throw new PluginException("Bond atoms are not set:\n" +
                                  "atom1=" + atom1 + ", atom2=" + atom2);
      }
    }
    
    if(typestr.equalsIgnoreCase("carboAliphaticRingCount")){
      return new Integer(getCarboaliphaticRingCount());
    }
    if(typestr.equalsIgnoreCase("carboAromaticRingCount")){
      return new Integer(getCarboaromaticRingCount());
    }
    if(typestr.equalsIgnoreCase("carboRingCount")) {
      return new Integer(getCarboRingCount());
    }
    if(typestr.equalsIgnoreCase("carboRingCountOfSize")) {
      return new Integer(getCarboRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("carboRings")) {
      return getCarboRings();
    }
    if(typestr.equalsIgnoreCase("carboRingsOfSize")) {
      return getCarboRings(size(index, size));
    }

    if(typestr.equalsIgnoreCase("chainAtom")) {
      return new Boolean(isChainAtom(index));
    }
    if(typestr.equalsIgnoreCase("chainAtomCount")) {
      return new Integer(getChainAtomCount());
    }
    if(typestr.equalsIgnoreCase("chainBond")) {
      if(atom1 >= 0 && atom2 >= 0){
        index = getBondIndex(atom1, atom2);
        if(index == -1){
          // A pair with no bond between the atoms reads as not a chain bond.
          return Boolean.FALSE;
        } else {
          return new Boolean(isChainBond(index));
        }
      } else {
        throw new PluginException("Bond atoms are not set:\n" +
                                  "atom1=" + atom1 + ", atom2=" + atom2);
      }
    }
    if(typestr.equalsIgnoreCase("chainBondCount")) {
      return new Integer(getChainBondCount());
    }

    if(typestr.equalsIgnoreCase("chiralCenter")) {
      return new Boolean(isChiralCenter(index));
    }
    if(typestr.equalsIgnoreCase("chiralCenterCount")) {
      return new Integer(getChiralCenterCount());
    }
    if(typestr.equalsIgnoreCase("chiralCenters")) {
      return getChiralCenters();
    }

    if(typestr.equalsIgnoreCase("connected")) {
      if(atom1 >= 0 && atom2 >= 0){
        // connected and shortestpath pass the stored zero-based atoms to the public getters, which
        // map them again through getAtomIndex.
        return new Boolean(isConnected(atom1, atom2));
      } else {
        throw new PluginException("Atoms are not set:\n" +
                                  "atom1=" + atom1 + ", atom2=" + atom2);
      }
    }
    if(typestr.equalsIgnoreCase("connectedGraph")) {
      return new Boolean(isConnectedGraph());
    }
    if(typestr.equalsIgnoreCase("cyclomaticNumber")) {
      return new Integer(getCyclomaticNumber());
    }

    if(typestr.equalsIgnoreCase("distanceCount")) {
      // distanceCount uses index as the atom and the size field as the distance, without going
      // through size(index, size).
      return new Integer(getDistanceCount(index, size));
    }
    if(typestr.equalsIgnoreCase("distanceDegree")) {
      return new Integer(getDistanceDegree(index));
    }
    if(typestr.equalsIgnoreCase("eccentricity")) {
      return new Integer(getEccentricity(index));
    }
    
    if(typestr.equalsIgnoreCase("fragmentCount")) {
      return new Integer(getFragmentCount());
    }
    
    if(typestr.equalsIgnoreCase("fsp3")) {
      return new Double(getFsp3());
    }

    if(typestr.equalsIgnoreCase("fusedAliphaticRingCount")) {
      return new Integer(getFusedAliphaticRingCount());
    }
    if(typestr.equalsIgnoreCase("fusedAliphaticRingCountOfSize")) {
      return new Integer(getFusedAliphaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("fusedAliphaticRings")) {
      return getFusedAliphaticRings();
    }
    if(typestr.equalsIgnoreCase("fusedAliphaticRingsOfSize")) {
      return getFusedAliphaticRings(size(index, size));
    }

    if(typestr.equalsIgnoreCase("fusedAromaticRingCount")) {
      return new Integer(getFusedAromaticRingCount());
    }
    if(typestr.equalsIgnoreCase("fusedAromaticRingCountOfSize")) {
      return new Integer(getFusedAromaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("fusedAromaticRings")) {
      return getFusedAromaticRings();
    }
    if(typestr.equalsIgnoreCase("fusedAromaticRingsOfSize")) {
      return getFusedAromaticRings(size(index, size));
    }

    if(typestr.equalsIgnoreCase("fusedRingCount")) {
      return new Integer(getFusedRingCount());
    }
    if(typestr.equalsIgnoreCase("hararyIndex")) {
      return new Double(getHararyIndex());
    }

    if(typestr.equalsIgnoreCase("heteroaliphaticRingCount")) {
      return new Integer(getHeteroaliphaticRingCount());
    }
    if(typestr.equalsIgnoreCase("heteroaliphaticRingCountOfSize")) {
      return new Integer(getHeteroaliphaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("heteroaliphaticRings")) {
      return getHeteroaliphaticRings();
    }
    if(typestr.equalsIgnoreCase("heteroaliphaticRingsOfSize")) {
      return getHeteroaliphaticRings(size(index, size));
    }
    if(typestr.equalsIgnoreCase("heteroaromaticRingCount")) {
      return new Integer(getHeteroaromaticRingCount());
    }
    if(typestr.equalsIgnoreCase("heteroaromaticRingCountOfSize")) {
      return new Integer(getHeteroaromaticRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("heteroaromaticRings")) {
      return getHeteroaromaticRings();
    }
    if(typestr.equalsIgnoreCase("heteroaromaticRingsOfSize")) {
      return getHeteroaromaticRings(size(index, size));
    }
    if(typestr.equalsIgnoreCase("heteroRingCount")) {
      return new Integer(getHeteroRingCount());
    }
    if(typestr.equalsIgnoreCase("heteroRingCountOfSize")) {
      return new Integer(getHeteroRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("heteroRings")) {
      return getHeteroRings();
    }
    if(typestr.equalsIgnoreCase("heteroRingsOfSize")) {
      return getHeteroRings(size(index, size));
    }
    if(typestr.equalsIgnoreCase("hyperWienerIndex")) {
      return new Integer(getHyperWienerIndex());
    }

    if(typestr.equalsIgnoreCase("largestAtomRingSize")) {
      // largestAtomRingSize and smallestAtomRingSize are per-atom types. The ring and ring-system
      // types around them describe the whole molecule.
      return new Integer(getLargestRingSizeOfAtom(index));
    }

    if(typestr.equalsIgnoreCase("largestRing")){
      return getLargestRing();
    }
    if(typestr.equalsIgnoreCase("largestRingSize")) {
      return new Integer(getLargestRingSize());
    }
    if(typestr.equalsIgnoreCase("largestRingSystem")) {
      return getLargestRingSystem();
    }
    if(typestr.equalsIgnoreCase("largestRingSystemSize")) {
      return new Integer(getLargestRingSystemSize());
    }

    // Returns a molecule object rather than a number, so getResultAsString renders it with
    // toString.
    if(typestr.equalsIgnoreCase("largestConjugatedSystemMol")) {
      return getColoredLargestConjugatedSystem();
    }
    if(typestr.equalsIgnoreCase("largestConjugatedSystem")) {
      return getLargestConjugatedSystem();
    }
    if(typestr.equalsIgnoreCase("largestConjugatedSystemSize")) {
      return new Integer(getLargestConjugatedSystemSize());
    }
    
    if(typestr.equalsIgnoreCase("plattIndex")) {
      return new Integer(getPlattIndex());
    }
    if(typestr.equalsIgnoreCase("randicIndex")) {
      return new Double(getRandicIndex());
    }

    if(typestr.equalsIgnoreCase("ringAtom")) {
      return new Boolean(isRingAtom(index));
    }
    if(typestr.equalsIgnoreCase("ringAtomCount")) {
      return new Integer(getRingAtomCount());
    }
    if(typestr.equalsIgnoreCase("ringBond")) {
      if(atom1 >= 0 && atom2 >= 0){
        index = getBondIndex(atom1, atom2);
        if(index == -1){
          return Boolean.FALSE;
        } else {
          return new Boolean(isRingBond(index));
        }
      } else {
        throw new PluginException("Bond atoms are not set:\n" +
                                  "atom1=" + atom1 +", atom2=" + atom2);
      }
    }

    if(typestr.equalsIgnoreCase("ringBondCount")) {
      return new Integer(getRingBondCount());
    }
    if(typestr.equalsIgnoreCase("ringCount")) {
      return new Integer(getRingCount());
    }
    if(typestr.equalsIgnoreCase("ringCountOfAtom")) {
      return new Integer(getRingCountOfAtom(index));
    }
    if(typestr.equalsIgnoreCase("ringCountOfSize")) {
      return new Integer(getRingCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("rings")) {
      return getRings();
    }
    if(typestr.equalsIgnoreCase("ringsOfSize")) {
      return getRings(size(index, size));
    }
    if(typestr.equalsIgnoreCase("ringSystemCount")) {
      return new Integer(getRingSystemCount());
    }
    if(typestr.equalsIgnoreCase("ringSystemCountOfSize")) {
      return new Integer(getRingSystemCount(size(index, size)));
    }
    if(typestr.equalsIgnoreCase("ringSystems")) {
      return getRingSystems();
    }
    if(typestr.equalsIgnoreCase("ringSystemsOfSize")) {
      return getRingSystems(size(index, size));
    }
    
    if(typestr.equalsIgnoreCase("rotatableBond")) {
      if(atom1 >= 0 && atom2 >= 0){
        index = getBondIndex(atom1, atom2);
        if(index == -1){
          return Boolean.FALSE;
        } else {
          return new Boolean(isRotatableBond(index));
        }
      } else {
        throw new PluginException("Bond atoms are not set:\n" +
                                  "atom1=" + atom1 + ", atom2=" + atom2);
      }
    }
    if(typestr.equalsIgnoreCase("rotatableBondCount")) {
      return new Integer(getRotatableBondCount());
    }

    if(typestr.equalsIgnoreCase("shortestpath")) {
      if(atom1 >= 0 && atom2 >= 0){
        return new Integer(getShortestPath(atom1, atom2));
      } else {
        throw new PluginException("Atoms are not set:\n" +
                                  "atom1=" + atom1 + ", atom2=" + atom2);
      }
    }

    if(typestr.equalsIgnoreCase("smallestAtomRingSize")) {
      return new Integer(getSmallestRingSizeOfAtom(index));
    }
    if(typestr.equalsIgnoreCase("smallestRing")){
      return getSmallestRing();
    }
    if(typestr.equalsIgnoreCase("smallestRingSize")) {
      return new Integer(getSmallestRingSize());
    }
    if(typestr.equalsIgnoreCase("smallestRingSystem")) {
      return getSmallestRingSystem();
    }
    // Written in lowercase. Because the comparison ignores case, it matches the
    // smallestRingSystemSize entry of TYPE_RANGE.
    if(typestr.equalsIgnoreCase("smallestringsystemsize")) {
      return new Integer(getSmallestRingSystemSize());
    }

    if(typestr.equalsIgnoreCase("stereoDoubleBondCount")) {
      return new Integer(getStereoDoubleBondCount());
    }
    if(typestr.equalsIgnoreCase("stericEffectIndex")){
      return new Double(getStericEffectIndex(index));
    }
    
    if(typestr.equalsIgnoreCase("szegedIndex")){
      return new Integer(getSzegedIndex());
    }
    if(typestr.equalsIgnoreCase("wienerIndex")){
      return new Integer(getWienerIndex());
    }
    if(typestr.equalsIgnoreCase("wienerPolarity")){
      return new Integer(getWienerPolarity());
    }
    // Names that have no branch above end here.
    throw new PluginException("Unknown type: " + type);
  }


  /**
   * Chooses the ring size for the OfSize types. A nonzero index replaces a size of 0, so index=6,
   * size=0 gives 6, while index=6, size=5 keeps 5 and index=0, size=0 gives 0. A negative result,
   * such as index=-3 with size 0, throws a PluginException.
   */
  private int size(int index, int size) throws PluginException{
    if(index != 0){
      if(size == 0){
        size = index;
      }
    }
    
    if(size < 0){
      throw new PluginException("Invalid ring size: " + size);
    }
    
    return size;
  }
  


  /**
   * Parses arg into the atom pair, which stays stored afterwards, then evaluates the type with
   * index 0. The check for negative atoms means input numbers below 1 are rejected here.
   */
  public Object getResult(Object type, String arg) throws PluginException{
    setAtoms(arg);
    if(atom1 >=0 && atom2 >=0){
      return getResult(type, 0);
    } else {
      throw new PluginException("Atoms are not set:\n" +
                                "atom1=" + atom1 + ", atom2=" + atom2);
    }
  }


  public String getResultAsString(Object type, int index, Object result) throws PluginException{
    // A null result renders as an empty string.
    if(result == null) {
      return "";
    }
    if(result instanceof Integer){
      // Integer.MAX_VALUE is rendered as positive infinity through format. Other Integer values
      // fall through to toString at the end.
      if(((Integer)result).intValue() == Integer.MAX_VALUE) {
        return format(Double.POSITIVE_INFINITY);
      }
    } else if(result instanceof Double){
      double x = ((Double)result).doubleValue();
      return format(x);
    } else if(result instanceof int[]){
      // Joins the elements with semicolons, so {1, 4, 7} gives 1;4;7 and an empty array gives an
      // empty string.
      StringBuffer s = new StringBuffer();
      int[] array = (int[])result;
      for(int i = 0; i < array.length; i++){
        if(i > 0){
          s.append(";");
        }
        s.append(array[i]);
      }
      return new String(s);
    } else if(result instanceof int[][]){
      // Each inner array (the atoms of a ring, the rings of a ring system) is written in brackets,
      // e.g. "[0;1;2][3;4;5]".
      StringBuffer s = new StringBuffer();
      int[][] arrays = (int[][])result;
      for(int i = 0; i < arrays.length; i++){
        // Each inner array goes through the int[] branch of this same method.
        s.append("[").append(getResultAsString(type, index, arrays[i])).append("]");
      }
      return new String(s);
    }

    // Booleans, Integers other than MAX_VALUE, molecules and any other object are rendered with
    // toString.
    return result.toString();
  }



  public int getResultCount(Object type){
    // Per-atom types yield one result per atom, and whole-molecule types yield exactly one.
    return getResultDomain(type) == 1 ? getAtomCount() : 1;
  }



  /**
   * Returns 1 for types computed once per atom and 2 for types computed once per molecule.
   * Thirteen names are per-atom. Any other string, including an unknown one, counts as
   * whole-molecule.
   */
  public int getResultDomain(Object type){
    String typestr = type.toString();
    if(typestr.equalsIgnoreCase("aromaticAtom") ||
       typestr.equalsIgnoreCase("aliphaticAtom") ||
       typestr.equalsIgnoreCase("chainAtom") ||
       typestr.equalsIgnoreCase("ringAtom") ||
       typestr.equalsIgnoreCase("asymmetricAtom") ||
       typestr.equalsIgnoreCase("chiralCenter") ||
       typestr.equalsIgnoreCase("largestAtomRingSize") || 
       typestr.equalsIgnoreCase("smallestAtomRingSize") || 
       typestr.equalsIgnoreCase("distanceCount") || 
       typestr.equalsIgnoreCase("distanceDegree") || 
       typestr.equalsIgnoreCase("eccentricity") || 
       typestr.equalsIgnoreCase("ringcountofatom") || 
       typestr.equalsIgnoreCase("stericEffectIndex")){
      return 1;
    }
    return 2;
  }


  public Object[] getResultTypes(){
    // Returns the field array itself, so any change a caller makes to it is seen by
    // getResultMolecule and getResultMolecules.
    return types;
  }


  public String getTypeString(Object type){
    // Lowercases the name first, so every comparison below uses lowercase literals.
    String typestr = type.toString().toLowerCase();
    if(typestr.equals("atomcount")){
      return "Atom count";
    }
    if(typestr.equals("aliphaticatomcount")){
      return "Aliphatic atom count";
    }
    if(typestr.equals("aromaticatomcount")){
      return "Aromatic atom count";
    }
    if(typestr.equals("bondcount")){
      return "Bond count";
    }
    if(typestr.equals("aliphaticbondcount")){
      return "Aliphatic bond count";
    }
    if(typestr.equals("aromaticbondcount")){
      return "Aromatic bond count";
    }
    if(typestr.equals("rotatablebondcount")){
      return "Rotatable bond count";
    }
    if(typestr.equals("fragmentcount")){
      return "Fragment count";
    }
    if(typestr.equals("ringcount")){
      return "Ring count";
    }
    if(typestr.equals("aliphaticringcount")){
      return "Aliphatic ring count";
    }
    if(typestr.equals("aliphaticringcountofsize")){
      return "Aliphatic ring count of size";
    }
    if(typestr.equals("aromaticringcount")){
      return "Aromatic ring count";
    }
    if(typestr.equals("aromaticringcountofsize")){
      return "Aromatic ring count of size";
    }
    if(typestr.equals("heteroringcount")){
      return "Hetero ring count";
    }
    if(typestr.equals("heteroaliphaticringcount")){
      return "Heteroaliphatic ring count";
    }
    if(typestr.equals("heteroaromaticringcount")){
      return "Heteroaromatic ring count";
    }
    if(typestr.equals("carboringcount")){
      return "Carbo ring count";
    }
    if(typestr.equals("carboaliphaticringcount")){
      return "Carboaliphatic ring count";
    }
    if(typestr.equals("carboaromaticringcount")){
      return "Carboaromatic ring count";
    }
    if(typestr.equals("ringatomcount")){
      return "Ring atom count";
    }
    if(typestr.equals("ringbondcount")){
      return "Ring bond count";
    }
    if(typestr.equals("chainatomcount")){
      return "Chain atom count";
    }
    if(typestr.equals("chainbondcount")){
      return "Chain bond count";
    }
    if(typestr.equals("smallestringsize")){
      return "Smallest ring size";
    }
    if(typestr.equals("largestringsize")){
      return "Largest ring size";
    }
    if(typestr.equals("fusedringcount")){
      return "Fused ring count";
    }
    if(typestr.equals("fusedaliphaticringcount")){
      return "Fused aliphatic ring count";
    }
    if(typestr.equals("fusedaromaticringcount")){
      return "Fused aromatic ring count";
    }
    if(typestr.equals("ringsystemcount")){
      return "Ring system count";
    }
    if(typestr.equals("ringsystemcountofsize")){
      return "Ring system count of size";
    }
    if(typestr.equals("largestringsystemsize")){
      return "Largest ring system size";
    }
    if(typestr.equals("smallestringsystemsize")){
      return "Smallest ring system size";
    }
    if(typestr.equals("asymmetricatomcount")){
      return "Asymmetric atom count";
    }
    if(typestr.equals("asymmetricatoms")){
      return "Asymmetric atoms";
    }
    if(typestr.equals("chiralcentercount")){
      return "Chiral center count";
    }
    if(typestr.equals("chiralcenters")){
      return "Chiral centers";
    }
    if(typestr.equals("stereodoublebondcount")){
      return "Stereo double bond count";
    }
    if(typestr.equals("cyclomaticnumber")){
      return "Cyclomatic number";
    }
    if(typestr.equals("aromaticatom")){
      return "Aromatic atom";
    }
    if(typestr.equals("chainatom")){
      return "Chain atom";
    }
    if(typestr.equals("ringatom")){
      return "Ring atom";
    }
    if(typestr.equals("asymmetricatom")){
      return "Asymmetric atom";
    }
    if(typestr.equals("chiralcenter")){
      return "Chiral center";
    }
    if(typestr.equals("plattindex")){
      return "Platt index";
    }
    if(typestr.equals("randicindex")){
      return "Randic index";
    }
    if(typestr.equals("balabanindex")){
      return "Balaban index";
    }
    if(typestr.equals("distancedegree")){
      return "Distance degree";
    }
    if(typestr.equals("eccentricity")){
      return "Eccentricity";
    }
    if(typestr.equals("hararyindex")){
      return "Harary index";
    }
    if(typestr.equals("hyperwienerindex")){
      return "Hyper wiener index";
    }
    if(typestr.equals("szegedindex")){
      return "Szeged index";
    }
    if(typestr.equals("wienerindex")){
      return "Wiener index";
    }
    if(typestr.equals("wienerpolarity")){
      return "Wiener polarity";
    }
    if(typestr.equals("stericeffectindex")){
      return "Steric effect index";
    }
    if(typestr.equals("smallestatomringsize")){
      return "Smallest ring size of atom";
    }
    if(typestr.equals("largestatomringsize")){
      return "Largest ring size of atom";
    }
    if(typestr.equals("shortestpath")){
      return "Shortest path";
    }
    if(typestr.equals("connected")){
      return "Connected";
    }
    if(typestr.equals("aliphaticatom")){
      return "Aliphatic atom";
    }
    if(typestr.equals("connectedgraph")){
      return "Connected graph";
    }
    if(typestr.equals("bondtype")){
      return "Bond type";
    }
    if(typestr.equals("distancecount")){
      return "Distance count";
    }
    if(typestr.equals("chainbond")){
      return "Chain bond";
    }
    if(typestr.equals("ringbond")){
      return "Ring bond";
    }
    if(typestr.equals("rotatablebond")){
      return "Rotatable bond";
    }
    if(typestr.equals("ringcountofsize")){
      return "Ring count of size";
    }
    if(typestr.equals("ringcountofatom")){
      return "Ring count of atom";
    }

    // Names without an entry here, such as fsp3 or aliphaticRings, are shown as the type's own
    // text.
    return type.toString();
  }


  /**
   * Returns true without doing any work. The results come from the state built in setInputMolecule
   * and from the getters that getResult calls.
   */
  public boolean run() throws PluginException{
    return true;
  }


  public Molecule getResultMolecule() throws PluginException{
    // Every whole-molecule result is stored as a property on the display molecule, keyed by the
    // type name as stored.
    Molecule mol = getDisplayMolecule();

    for(int t = 0; t < types.length; t++){
      Object type = types[t];

      if(getResultDomain(type) == 2){
        // Index 0 is passed for whole-molecule types, so size(0, size) leaves the size field as
        // the ring size for the OfSize types.
        Object result = getResult(type, 0);
        mol.setProperty(type.toString(),
                        getResultAsString(type, 0, result));
      }
    }

    // Returns null when the molecule ends up with no properties, for example when every selected
    // type is per-atom.
    return mol.getPropertyCount() > 0 ? mol : null;
  }



  public Molecule[] getResultMolecules() throws PluginException{
    ArrayList list = new ArrayList();
    // The molecule-level result, if any, comes first in the list, followed by one molecule for
    // each per-atom type in the order of types.
    Molecule mol = getResultMolecule();
    if(mol != null){
      list.add(mol);
    }

    for(int t = 0; t < types.length; t++){
      Object type = types[t];

      if(getResultDomain(type) == 1){
        mol = getDisplayMolecule();
        // Each per-atom type gets its own display molecule with a property named after the type
        // and empty text. The results go into the atoms' extra labels.
        mol.setProperty(type.toString(), "");
        // Visits atoms from last to first. Every atom goes through getResult, so types such as
        // asymmetricAtom and chiralCenter rebuild their lists once per atom.
        for(int i = mol.getAtomCount() - 1; i >= 0; i--){
          Object result = getResult(type, i);
          String label = getResultAsString(type, i, result);
          mol.getAtom(i).setExtraLabel(label);
        }
        list.add(mol);
      }
    }

    // Returns null rather than an empty array when no molecule was produced.
    if(list.size() == 0){
      return null;
    }

    Molecule[] mols = new Molecule[list.size()];
    list.toArray(mols);
    return mols;
  }



  @Override
  public String getRemark(){
    // A non-null remark appears only when no type is selected; otherwise the result is null.
    return types == null || types.length == 0 ? NO_TYPE_SELECTED_REMARK : null;
  }

  public void standardize(Molecule mol) {
	  // expands the S-groups (superatoms) of the input molecule
	  mol.ungroupSgroups();
  }


}
