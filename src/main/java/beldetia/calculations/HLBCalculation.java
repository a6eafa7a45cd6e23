/*
 * Estimates hydrophilic-lipophilic balance values for a molecule by three routes: a Griffin mass
 * ratio, a Davies sum of per-atom group numbers, and their 0.4/0.6 blend. It can also give a
 * required-HLB estimate from predicted logP and average Thole polarizability. calculateHLBValues
 * must run after a molecule is set. It first recomputes aromaticity, builds ring and polar-group
 * data and runs a sugar-ring perception that fills the per-atom arrays sr, st, gt and sr_i and the
 * per-ring array rt. The Griffin and Davies passes both read these arrays and share the ugi
 * per-group flags, which mark polar groups already counted so that a flagged group contributes
 * once. Results are kept in fields and read back through the getters.
 */
package beldetia.calculations;

import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HLBCalculation  {


protected PolarGroups pg;
protected TholePolarizability tp;
protected LogPPredictorImpl lpc;

/**
 * Molecule being scored; calculateHLBValues changes its aromaticity in place, and every per-atom
 * array below is sized by its atom count.
 */
Molecule mol;
Molecule oMol;
/**
 * Scratch mass of the current atom in calcGriffinHLB: the atom mass plus one per implicit
 * hydrogen.
 */
double aMass;
double HLBValueGriffin; 
double HLBValueDavies;
double HLBValuecxn;
double RequiredHLBValue;
/**
 * Set by the Davies pass when some atom matches no group number; it is reset at the start of each
 * Davies sum.
 */
boolean UNKNOWN;
boolean molChargeState;
/**
 * One flag per polar group, indexed by the group index from PolarGroups; true means the group was
 * already counted.
 */
boolean[] ugi;

boolean rhlb=false;

private RingAnalyzer rings;

/**
 * Ring under examination in setSugarType: its size (5 or 6), its ring index and its atom indices,
 * which getSugarType(int[],int) reads later.
 */
int actRSize;
int actRindx;
int[] actR;
/**
 * Set by isOHonAlpha when a side-chain atom carries an OH or OR and a further neighbour with no
 * polar code does too; getSugarType reads the value left by the last such call to choose the
 * sorbitan type.
 */
boolean sorbatType;
boolean  sucroseType;
int[] sr;//Ring Class  polyols
int[] st;//Sugar Type  polyols
int[] gt;//GlucosideOH in polyols
int[] sr_i;//index of the sugar ring the atom belongs to
int[] rt;//sugar type of each ring

/**
 * Index of the sugar-ring atom next to the glycosidic oxygen that setPolySugar is working on.
 */
int actAtomIndx;
/**
 * Per-category counts that countSugarTypes fills from rt.
 */
int sorbitan;
int glucos;
int fructos;
int polyglucos;
int sucrose;
int polysaccharid;
int maltoside;

 /**
  * Codes for sugar type (st, rt) and OH/OR role (gt); they are also the case labels in the sugar
  * switches, so their values must stay distinct.
  */
 final int sorb=11;
 final int gluc=12;
 final int fruc=13;
 final int glucO=14;
 final int directOR=15;
 final int directOH=16;
 final int alphaOH=17;
 final int alphaOR=18;
 final int betaOH=19;
 final int betaOR=20;
 final int malto=21;
 final int pgluco=22;
 final int gluco_fruc=23;
 final int glucoX=24;

/**
 * Griffin corrections that isLipofilAtom accumulates; calcGriffinHLB resets them at its start.
 */
double thioGlucoseInc;
double OGlucoseInc;
double sorbitanInc;


  public HLBCalculation() {
    super();
  }

  public HLBCalculation(Molecule mol) {
      this.mol = mol;
  }

  public void setMolecule(Molecule mol){
      this.mol = mol;
  }

  /**
   * Only when this is set to true does calculateHLBValues compute the required HLB; otherwise that
   * value is NaN.
   */
  public void setRHLBvalueCalculationFlag(boolean r){
      rhlb=r;
  }

  public boolean isRHLBValueCalculated(){
      return rhlb;
  }

  private void setGriffinHLBValue(double v){
      HLBValueGriffin = v;
  }

  public double getGriffinHLBValue(){
      return HLBValueGriffin;
  }

  public double getHLBValueCxn(){
      return HLBValuecxn;
  }

  private void setHLBValueCxn(double v){
      HLBValuecxn = v;
  }

  private void setRequiredHLBValue(double v){
      RequiredHLBValue = v;
  }

  public double getRequiredHLBValue(){
      return RequiredHLBValue;
  }

  /**
   * Computes s = 100·logP / average polarizability component. For s between 9 and 31 inclusive, it
   * averages a linear, a quadratic and a logarithmic fit; outside that range it uses the linear
   * fit alone. For s = 20: lin 13.836, quad 14.900, log 14.172, result about 14.303.
   */
  private void calcRequiredHLB(Molecule m){
      if (!isRHLBValueCalculated()){
	  setRequiredHLBValue(Double.NaN);
	  return;
      }
      // The predictor and polarizability objects are rebuilt on every call and kept in fields.
      lpc = new LogPPredictorImpl();
      double logP = lpc.predict(m);
      tp = new TholePolarizability();
      tp.setMolecule(m);
      tp.calcPolTensor();
      double tpc = tp.getAveragePolComp();
      double s = 100.0 * (logP / tpc);
      double lin = 0.2663 * s + 8.51;
      double quad = -0.0236 * s * s + 1.2 * s + 0.3401; 
      double log = 5.2233 * ln(s) - 1.4756;
      double sum = 0.0;
      if (s >= 9.0 && s <= 31.0){
	  sum = (1.0 / 3.0) * (lin + quad + log);
      }else if (s < 9.0 || s > 31.0){
	  sum = lin;
      }
      setRequiredHLBValue(sum);
  }

  private double ln(double t){
      return Math.log(t);
  }

  //Griffin
  private void calcGriffinHLB(){
      // Atoms classed lipophilic add to lMass and all others to hMass. z1 = 20·hMass/total, so 30
      // hydrophilic and 90 lipophilic gives 5.0, and the sugar corrections are added on top. An
      // empty molecule gives 0/0, which is NaN.
      double hMass = 0.;
      double lMass = 0.;
      // isLipofilAtom adds to these three while it classifies atoms, so they must be zeroed first.
      thioGlucoseInc = 0.0;
      OGlucoseInc = 0.0;
      sorbitanInc = 0.0;
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  MolAtom a = mol.getAtom(i);
	  // Each implicit hydrogen counts as mass 1.
	  aMass = a.getMass() + a.getImplicitHcount();
	  // isLipofilAtom also flags ester groups in ugi as a side effect.
	  if (isLipofilAtom(i, a)){
	      lMass += aMass;
	  }else{
	      hMass += aMass;
	  }
      }
      //Griffin
      double z1 = 20.0 * hMass / (hMass + lMass);
      double z2 = thioGlucoseInc;
      double z3 = OGlucoseInc;
      double z4 = sorbitanInc;
      setGriffinHLBValue(z1 + z2 + z3 + z4);
  }

  /**
   * Entry point; a molecule must be set. Any charged atom skips Griffin (NaN) and makes the
   * blended value equal to Davies. Otherwise the blend is 0.4·Griffin + 0.6·Davies, so 5 and 10
   * give 8.0.
   */
  public void calculateHLBValues(){
      setInitValues();
      boolean mixAble=false;
      if (!getMolChargeState()){
	  calcGriffinHLB();
	  mixAble=true;
      }else{
	  setGriffinHLBValue(Double.NaN);
      }
      // Davies runs after Griffin and shares the ugi flags, so the flags set while the Griffin
      // masses were summed are cleared first.
      for (int i = 0 ; i < ugi.length ; i++){
	  ugi[i]=false;
      }
      calcDavisHLB();
      if (mixAble){
	  setHLBValueCxn(0.4 * getGriffinHLBValue() + 0.6 * getDaviesHLBValue());
      }else{
	  setHLBValueCxn(getDaviesHLBValue());
      }
      //required HLB value
      calcRequiredHLB(mol);
  }

  /**
   * Order matters: rings must exist before PolarGroups is built, and polar groups must exist
   * before ugi is sized and sugar perception reads group codes. Every per-atom sugar array starts
   * at -1, meaning not assigned.
   */
  private void setInitValues(){
      mol.dearomatize();
      mol.aromatize(2);
      getRings(mol);
      setPolGroups();
      setMolChargeState(false);
      ugi = new boolean[pg.getGCount()];
      for (int i = 0 ; i < ugi.length ; i++){
	  ugi[i]=false;
      }
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  if (mol.getAtom(i).getCharge() != 0){
	      setMolChargeState(true);
	  }
      }
      sr = new int[mol.getAtomCount()];
      sr_i = new int[mol.getAtomCount()];
      st = new int[mol.getAtomCount()];
      gt = new int[mol.getAtomCount()];
      rt = new int[mol.getAtomCount()];
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  sr[i] = -1;
	  sr_i[i] = -1;
	  st[i] = -1;
	  gt[i] = - 1;
	  rt[i]= -1;
      }
      sorbatType = false;
      // Each atom is tried as a ring oxygen; the first ring to claim an atom keeps it.
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  setSugarType(i);
      }
      // Uses the gt marks set by the loop above, so it must come after it.
      countSugarTypes();
  }

  private void setMolChargeState(boolean w){
      molChargeState = w;
  }

  private boolean getMolChargeState(){
      return molChargeState;
  }

  /**
   * Halogens are lipophilic. Sulfur claimed by a sugar ring with type 1000 or 2 is lipophilic and
   * may add thioglucoside or sorbitan corrections. Sugar oxygen only adds corrections and stays
   * hydrophilic. Carbon defers to isLipofilCarbon, and every other case is hydrophilic.
   */
  private boolean isLipofilAtom(int ai, MolAtom a){
      int pc = a.getAtno();
      a.getImplicitHcount();
      if (isHalogen(pc)){
	  return true;
      }
      // sr_i != -1 limits the corrections to atoms claimed by a sugar ring.
      if (pc == 16 && sr_i[ai] != -1){ //SulPhur
	  int t = pg.getPrincipalType(ai);
	  if (t == 1000){
	      // isR_glucO_R reads the first two bonds, so the atom needs at least two. An open-chain
	      // link joining two ring atoms on a maltoside-typed ring adds 0.8.
	      if (!rings.isInRing()[ai] && isR_glucO_R(ai)){
		  if (rt[sr_i[ai]] == malto && gt[ai] == glucO){
		      thioGlucoseInc += 0.8;
		  }
	      }else if (!rings.isInRing()[ai] && rt[sr_i[ai]] == gluc && gt[ai] == glucO){
		  thioGlucoseInc += - 0.75;
	      }
	      return true;
	  }else if (t == 2){
	      // The flag set here keeps later atoms of the same ester group from adding the sorbitan
	      // correction again.
	      if (!rings.isInRing()[ai] && !isUsedGroup(ai)){
		  if (isSorbitanEster(ai)){
		      sorbitanInc += - 1.1;
		  }
		  sesUgiFlag(ai);
	      }
	      return true;
	  }
      }else if (pc == 8 && sr_i[ai] != -1){ //Oxygene
	  int t = pg.getPrincipalType(ai);
	  if (t == 1000){
	      if (!rings.isInRing()[ai] && isR_glucO_R(ai)){
		  if (rt[sr_i[ai]] == malto && gt[ai] == glucO){
		      OGlucoseInc += 0.85;
		  }
	      }else if (!rings.isInRing()[ai]){
		  if (rt[sr_i[ai]] == gluc && gt[ai] == glucO){
		      OGlucoseInc += - 0.55;
		  }else if (rt[sr_i[ai]] == sorb){
		      sorbitanInc += 0.0;
		  }
	      }
	  }else if (t == 900){
	      // An OH directly on a sorbitan ring lowers the Griffin value by 1.1.
	      if (rt[sr_i[ai]] == sorb && gt[ai] == directOH){
		  sorbitanInc += - 1.1;
	      }
	  }else if (t == 2){
	      if (!rings.isInRing()[ai] && !isUsedGroup(ai)){
		  if (isSorbitanEster(ai)){
		      sorbitanInc += - 1.1;
		  }
		  sesUgiFlag(ai);
	      }
	  }
      }
      if (pc == 6){
	  if (isLipofilCarbon(a)){
	      return true;
	  }
      }
      return false;
  }

  /**
   * A carbon counts as lipophilic only if every bonded neighbour is carbon, or is sulfur that is
   * singly bonded, has at most two bonds and is not of principal type 1000 or 900. Any bonded
   * oxygen makes it hydrophilic whatever its type.
   */
  private boolean isLipofilCarbon(MolAtom a){
      for (int i = 0 ; i < a.getBondCount() ; i++){
	  MolBond b = a.getBond(i);
	  MolAtom aa = b.getOtherAtom(a);
	  int pc = aa.getAtno();
	  if (pc == 8){//Oxygene
	      int t = pg.getPrincipalType(mol.indexOf(aa));
	      if (b.getType() != 2){
		  if (t == 1000){
		      return false;
		  }else if (t == 900){
		      return false;
		  }else{
		      return false;
		  }
	      }else{
		  return false;
	      }
	  }else if (pc == 16){//Sulfur
	      if (b.getType() == 2 || aa.getBondCount() > 2){
		  return false;
	      }
	      int t = pg.getPrincipalType(mol.indexOf(aa));
	      if (t == 1000){
		  return false;
	      }else if (t == 900){
		  return false;
	      }
	  }else if (pc != 6){
	      return false;
	  }
      }
      return true;
  }

  /**
   * Group-type variant used by the Davies default branch: a carbon counts only when its principal
   * type is -1, 1840, 2000 or 2100.
   */
  private boolean isLipofilCarbon(int ai,int t){
      MolAtom a = mol.getAtom(ai);
      int pc = a.getAtno();
      if (pc != 6){
	  return false;
      }
      if (t == -1 || t == 1840 
	  || t == 2000 || t == 2100){
 
      }else{
	  return false;
      }
      return true;
  }

  /**
   * Returns true as soon as any bonded neighbour is not carbon.
   */
  private boolean isXnbExist(int ai, int type){
      MolAtom a = mol.getAtom(ai);
      for (int i = 0 ; i < a.getBondCount() ; i++){
	  MolBond b = a.getBond(i);
	  MolAtom aa = b.getOtherAtom(a);
	  int pc = aa.getAtno();
	  if (pc != 6){
	      return true;
	  }
      }
      return false;
  }

  private boolean isHalogen(int pc){
      if (pc == 9 || pc == 17 || pc == 35 || pc == 53 || pc == 85){
	  return true;
      }
      return false;
  }

  /**
   * Needs rings set first, since they are passed to PolarGroups before groups are perceived.
   */
  private void setPolGroups(){
      pg = new PolarGroups(mol);
      pg.setRings(rings);
      pg.setGroups();
  }

  private void getRings(Molecule m){
      rings = new RingAnalyzer(m, 2);
  }

  //Davies

  private void setDaviesHLBValue(double r){
      HLBValueDavies = r;
  }

  public double getDaviesHLBValue(){
      return HLBValueDavies;
  }

  private void calcDavisHLB(){
      setDaviesHLBValue(getSumOfDaviesGroupNumbers());
  }

  /**
   * Sums the group number of every atom and adds 7. A total below zero becomes 1.0: a sum of -10
   * gives -3 and so 1.0, while a sum of -5 gives 2.0.
   */
  private double getSumOfDaviesGroupNumbers(){
      double sum = 0.0;
      UNKNOWN = false;
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  int t = pg.getPrincipalType(i);
	  double tt = calcDaviesGroupNumber(t, i);
	  sum += tt;
      }
      // negative totals are clamped to 1
      if ((sum + 7.0) < 0.0){
	  return 1.0;
      }
      return sum + 7.0;
  }

  /**
   * Atoms of a group already counted return 0, so a multi-atom group is scored once, by whichever
   * of its atoms comes first. Types 900, 950 and 1000 set no flag and score per atom. Anionic
   * forms of types 2 and 300 score higher than neutral ones.
   */
  private double calcDaviesGroupNumber(int type, int ai){
      if (isUsedGroup(ai)){
          return 0.0;
      }

      switch (type){
	  case 2: sesUgiFlag(ai);
	      // getGroupChargeState < 0 means some atom of the group carries a negative charge.
	      if (pg.getGroupType(ai) == 19){
		  if (getGroupChargeState(ai) < 0){
		      return 38.7;
		  }
		  return 6.8;
	      }else if (pg.getGroupType(ai) == 20){
		  if (getGroupChargeState(ai) < 0){
		      return 21.1;
		  }
		  return 4.6;
	      }else if(isSorbitanEster(ai)){
		  return 6.8;
	      }
	      return 2.4;
	  case 100: sesUgiFlag(ai);
	      return 2.1;
	  case 200: sesUgiFlag(ai);
	      return 9.4;
	  case 300: sesUgiFlag(ai);
	      if (pg.getGroupProperty()[ai] == 19){
		  if (getGroupChargeState(ai) < 0){
		      return 38.7;
		  }
		  return 6.8;
	      }else if (getGroupChargeState(ai) < 0){
		  if (pg.getGroupProperty()[ai] == 700){
		      return 11.0;
		  }
		  return 21.1;
	      }
	      // Neutral type-300 groups are scored by the element of the atom's first bonded
	      // neighbour: phosphorus 4.6, sulfur 6.8, anything else 2.1.
	      int bpc = getPc(ai);
	      if (bpc == 15){
		  return 4.6;
	      }else if (bpc == 16){
		  return 6.8;
	      }else{
		  return 2.1;
	      }
	  case 500:
	      sesUgiFlag(ai);
	      if (isAra(ai)){
		  return 2.1;//aromatic
	      }
	      return 9.4;
	  case 900: //OH
	      // An OH on a sorbitan-typed atom scores 0.5 instead of 1.9.
	      if (getSugarType(ai).contentEquals("sorb")){
		  return 0.5;
	      }
	      return 1.9;
	  case 950:
	      return 9.4;
	  case 1000:
	      return 1.3;
	  case 1300:
	      sesUgiFlag(ai);
	      return 2.1;
	  case 1500:
	      sesUgiFlag(ai);
	      return 9.4;
	  case 1600:
	      sesUgiFlag(ai);
	      return 9.4;
	  case 1700:
	      sesUgiFlag(ai);
	      return 2.1;
          case 2000: case 2100: 
	      sesUgiFlag(ai);
	      return -0.876;
	  // For the remaining types, a quaternary ammonium nitrogen scores 9.4. An accepted carbon
	  // scores -0.28 if it has an aromatic bond and -0.475 otherwise. Anything else scores 0 and
	  // sets UNKNOWN.
	  default://Quatern Amins
	      if (isQuatAmine(ai)){
 	          return 9.4;
	      }else if(isLipofilCarbon(ai,type)){
		  if (isAra(ai)){
		      return - 0.28;
		  }else{
		      return - 0.475;
		  }
	      }
	      UNKNOWN = true;
      }
      return 0.0;
  }

  /**
   * True when any bond of the atom is aromatic.
   */
  private boolean isAra(int ai){
      MolAtom a = mol.getAtom(ai);
      if (a.hasAromaticBond()){
	  return true;
      }
      return false;
  }

  /**
   * Only an oxygen with code 1000 or 2 inside a 5- or 6-membered smallest aliphatic ring starts a
   * sugar check. isOHonRing counts each ring atom's substituents into t: [0] direct OH, [1] direct
   * open-chain OR, [2] side-chain OR hits, [3] side-chain OH hits. getSugarType then classifies
   * the ring.
   */
  private void setSugarType(int ai){
      int y;
      if (pg.getCarboxy()[ai] == 1000 || pg.getCarboxy()[ai] == 2){
	  MolAtom a = mol.getAtom(ai);
	  int pc = a.getAtno();
	  if (pc == 8){
	      if (rings.isInRing()[ai]){
		  y = rings.getSmallestRingIndex(ai);
		  int[] ya = rings.getAliphaticRing(y);
		  actRSize = -1;
		  actRindx = -1;
		  if (ya.length == 5 || ya.length == 6) {
		      actRSize = ya.length;
		      actRindx = y;
		      actR = ya;
		      // isOHonRing and its helpers write gt marks as they go, so a copy is kept to undo
		      // them if the ring is rejected.
		      int[] tempGt = new int[gt.length];
		      for (int i = 0 ; i < gt.length ; i++){
			  tempGt[i] = gt[i];
		      }
		      int[] z = new int[4];
		      int[] t = new int[4];
		      for (int i = 0 ; i < ya.length ; i++){
			  int ra = ya[i];
			  z = isOHonRing(ra,ai);
			  for (int j = 0 ; j < 4 ; j++){
			      t[j]+=z[j];
			  }
		      }
		      // This local shadows the st field; it holds the ring class, not a sugar type.
		      int st=getSugarType(t,ai);
		      // not a sugar ring: restore the OH/OR marks
		      if (st == -1){
			  for (int i = 0 ; i < gt.length ; i++){
			      gt[i] = tempGt[i];
			  }
		      }
		  }
	      }
	  }
      }
  }

  /**
   * Glycosidic oxygens first promote rings to linked types, then rt is tallied; unassigned entries
   * (-1) match no case.
   */
  private void countSugarTypes(){
      sorbitan=0;
      glucos=0;
      fructos=0;
      polyglucos=0;
      sucrose=0;
      polysaccharid=0;
      maltoside=0;
      for (int i = 0 ; i < gt.length ; i++){
	  if (gt[i] == glucO){
	      setPolySugar(i);
	  }
      }
      for (int i = 0 ; i < rt.length ; i++){
	  switch(rt[i]){
	      case sorb:sorbitan++;
		  break;
	      case gluc:glucos++;
		  break;
	      case fruc:fructos++;
		  break;
	      case malto:maltoside++;
		  break;
	      case pgluco:polyglucos++;
		  break;
	      case gluco_fruc:sucrose++;
		  break;
	      case glucoX:polysaccharid++;
		  break;
	  }
      }
  }

  /**
   * Looks at the two atoms on the glycosidic oxygen's first two bonds, so the oxygen needs at
   * least two bonds. If both atoms have a sugar type, both rings get a linked type: two glucoses
   * give malto, other equal pairs pgluco, glucose with fructose in either order gluco_fruc, and
   * any other pair glucoX. If only one atom has a type, its ring takes that monosaccharide type.
   */
  private void setPolySugar(int go){
      MolAtom a=mol.getAtom(go);
      MolBond b1=a.getBond(0);
      MolBond b2=a.getBond(1);
      MolAtom a1=b1.getOtherAtom(a);
      MolAtom a2=b2.getOtherAtom(a);
      int z1=mol.indexOf(a1);
      int z2=mol.indexOf(a2);
      if (st[z1]!=-1){
	  actAtomIndx=z1;
	  if (st[z2]!=-1){
	      if (st[z1]==st[z2]){
		  if (st[z1]==gluc && st[z2]==gluc){
		      rt[sr_i[z1]]=malto;
		      rt[sr_i[z2]]=malto;
		  }else{
		      rt[sr_i[z1]]=pgluco;
		      rt[sr_i[z2]]=pgluco;
		  }
	      }else{
		  if (st[z2]==gluc && st[z1]==fruc){
		      rt[sr_i[z1]]=gluco_fruc;
		      rt[sr_i[z2]]=gluco_fruc;
		  }else if (st[z1]==gluc && st[z2]==fruc){
		      rt[sr_i[z1]]=gluco_fruc;
		      rt[sr_i[z2]]=gluco_fruc;
		  }else{
		      rt[sr_i[z1]]=glucoX;
		      rt[sr_i[z2]]=glucoX;
		  }
	      }
	      return;
	  }
      }else{
	  if (st[z2]!=-1){
	      actAtomIndx=z2;
	  }else{
	      return;
	  }
      }
      // isMono keeps a linked type set by an earlier glycosidic oxygen from being overwritten.
      if (isMono(sr_i[actAtomIndx])){
	  switch(st[actAtomIndx]){
	      case sorb:rt[sr_i[actAtomIndx]]=sorb;
		  break;
	      case gluc:rt[sr_i[actAtomIndx]]=gluc;
		  break;
	      case fruc:rt[sr_i[actAtomIndx]]=fruc;
		  break;
	  }
      }
  }

  /**
   * False only for the four linked types malto, pgluco, gluco_fruc and glucoX.
   */
  private boolean isMono(int rindx){
      if (rt[rindx]!=gluco_fruc
	  && rt[rindx]!=malto
	  && rt[rindx]!=pgluco
	  && rt[rindx]!=glucoX){
	  return true;
      }
      return false;
  }

  /**
   * True when the atoms on the first two bonds are both ring atoms.
   */
  private boolean isR_glucO_R(int go){
      MolAtom a=mol.getAtom(go);
      MolBond b1=a.getBond(0);
      MolBond b2=a.getBond(1);
      MolAtom a1=b1.getOtherAtom(a);
      MolAtom a2=b2.getOtherAtom(a);
      int z1=mol.indexOf(a1);
      int z2=mol.indexOf(a2);
      if (rings.isInRing()[z1] && rings.isInRing()[z2]){
	  return true;
      }
      return false;
  }

  /**
   * Maps substituent counts to a ring class t. A value from the first chain is overwritten when
   * the second chain matches. For example, {2,0,0,2} first gives 5140 and then 514. {3,1,0,1}
   * first gives 63101 and then 5150, or 600 when the reference oxygen's code is 2.
   */
  private int getSugarType(int[] type, int ref){
      int t = -1;
      // classify the ring by its counts of direct and side chain OH/OR groups
      if (type[0] == 2 && type[3] == 2){
	  t = 5140;
      }else if(type[1] == 2 && type[2] == 2){
	  t = 5141;
      }else if (type[0] == 3 && type[1] == 1 
	  && type[3] == 1 && type[2] == 0){
	  t = 63101;
      }
      if (type[0] + type[1] == 2 && type[2] + type[3] == 2){
	  t = 514;
      }else if (type[0] == 3 && type[3] == 1){
	  if (pg.getCarboxy()[ref] == 2){
	      t = 600;
	  }else{
	      t = 5150;
	  }
      }else if (type[0] + type[1] == 3 && type[2] + type[3] == 1){
	  t = 515;
      }else if (type[0] == 4 && type[3] == 1){
	  t = 60;
      }else if (type[0] + type[1] == 4 && type[2] + type[3] == 1){
	  t = 6;
      }else if (type[0] == 3 && type[3] == 1 && pg.getCarboxy()[ref] == 2){
	  t = 600;
      }else if (type[0] + type[1] == 3 && type[2] + type[3] == 1 && pg.getCarboxy()[ref] == 2){
	  t = 601;
      }else if (type[0] + type[1] >= 2 && type[2] + type[3] >= 1){
	  t = 56;
      }
      // A sorbitan hit sets the sugar type to sorb even for an unclassified ring. Otherwise a
      // classified 6-ring is gluc, and a 5-ring with 3 direct and 2 side-chain hits is fruc.
      int xx = -1;
      if (! sorbatType){
	  if (t != -1){
	      if (actRSize == 6){
		  xx = gluc;
	      }else if (actRSize == 5 && type[2] + type[3] == 2 && type[0] + type[1] == 3){
		  xx = fruc;
	      }
	  }
      }else{
	  xx = sorb;
      }
      // Ring atoms already claimed by an earlier ring keep their values.
      for (int i = 0 ; i < actR.length ; i++){
	  if (sr[actR[i]] == -1){
	      sr[actR[i]] = t;
	  }
	  if (st[actR[i]] == -1){
	      st[actR[i]] = xx;
	      sr_i[actR[i]] = actRindx;
	  }
      }
      // Every OH/OR atom marked so far that no ring owns gets this ring's type and index. rt is
      // indexed by ring index although it is sized by atom count.
      if (t != -1){
	  for (int i = 0 ; i < mol.getAtomCount() ; i++){
	      if (gt[i] != -1){
		  if (st[i] == -1){
		      st[i] = xx;
		      sr_i[i] = actRindx;
		  }
	      }
	  }
	  rt[actRindx] = xx;
      }
      return t;
  }

  /**
   * Text name of the sugar type, or "-" when there is none; calcDaviesGroupNumber and
   * isSorbitanEster test it for "sorb".
   */
  private String getSugarType(int ai){
      String z = "-";
      switch(st[ai]){
	  case sorb:z = "sorb";
	      break;
	  case gluc:z = "gluc";
	      break;
	  case fruc:z = "fruc";
	      break;
      }
      return z;
  }

  private String getSugarOHType(int ai){
      String zz = "-";
      switch(gt[ai]){
	  case glucO:zz = "glucO";
	      break;
	  case directOR:zz = "directOR";
	      break;
	  case directOH:zz = "directOH";
	      break;
	  case alphaOH:zz = "alphaOH";
	      break;
	  case alphaOR:zz = "alphaOR";
	      break;
	  case betaOH:zz = "betaOH";
	      break;
	  case betaOR:zz = "betaOR";
	      break;
      }
      return zz;
  }

  private int getSugarClass(int ai){
      return sr[ai];
  }

  /**
   * Writes per-atom sugar assignments and the category counts to standard error.
   */
  private void print(){
      String z = "-";
      String zz = "-";
      for (int i = 0 ; i < mol.getAtomCount() ; i++){
	  z = getSugarType(i);
	  zz = getSugarOHType(i);
	  int c = getSugarClass(i);
	  if (!z.equals("-")){
	      System.err.println("atom= "+i+" class  "+c+" type "+z+" OH/OR  "+zz);
	  }
	  z = "-";
	  zz = "-";
      }
      System.err.println("sorbitan "+sorbitan);
      System.err.println("glucose "+glucos);
      System.err.println("fructose "+fructos);
      System.err.println("sucrose "+sucrose);
      System.err.println("maltoside "+maltoside);
      System.err.println("polyglucose "+polyglucos);
      System.err.println("polysaccharid "+polysaccharid);
  }

  /**
   * Scans the neighbours of ring atom ra, skipping the ring oxygen ref. Code 900 counts as direct
   * OH. Code 1000 or 2 outside a ring counts as direct OR, and the first such OR on a ring atom
   * singly bonded to ref is marked glycosidic. Neighbours with code -1 are followed outward by
   * isOHonAlpha, and each nonzero entry of its result adds one to [3] for OH or [2] for OR.
   */
  private int[] isOHonRing(int ra, int ref){
      MolAtom a = mol.getAtom(ra);
      int x = a.getBondCount();
      int t = -1;
      int gc = 0;
      int[] type = new int[4];
      for (int i = 0 ; i < 4 ; i++){
	  type[i] = 0;
      }
      for (int i = 0 ; i < x ; i++){
	  MolBond b = a.getBond(i);
	  MolAtom aa = b.getOtherAtom(a);
	  int z1 = mol.indexOf(aa);
	  if (z1 != ref){
	      t = pg.getCarboxy()[z1];
	      if (t == 900){//OH
		  type[0]++;
		  gt[z1] = directOH;
	      }else if(t == 1000 || t == 2){//OR 
		  if (! rings.isInRing()[z1]){
		      type[1]++;
		      if (getBondType(ref,ra) == 1 && gc == 0){
			  gt[z1] = glucO;//glucoside
			  gc++;
		      }else if (gt[z1] != glucO){
			  gt[z1] = directOR;
		      }
		  }
	      }else if (t == -1){
		  int[] ic = isOHonAlpha(z1, ra);
		  if (ic[3] != 0){
		      type[2]++;
		  }
		  if (ic[2] != 0){
		      type[3]++;
		  }
		  if (ic[1] != 0){
		      type[2]++;
		  }
		  if (ic[0] != 0){
		      type[3]++;
		  }
	      }
	  }
      }
      return type;
  }

  /**
   * Returns 0 when the atoms are not bonded.
   */
  private int getBondType(int atom1, int atom2){
      MolAtom a1 = mol.getAtom(atom1);
      MolAtom a2 = mol.getAtom(atom2);
      MolBond b = a1.getBondTo(a2);
      if (b == null){
	  return 0;
      }
      return b.getType();
  }

  /**
   * Atomic number of the neighbour on the atom's first bond; the atom needs at least one bond.
   */
  private int getPc(int ai){
      MolAtom a = mol.getAtom(ai);
      MolBond b = a.getBond(0);
      MolAtom aa =  b.getOtherAtom(a);
      int pc = aa.getAtno();
      return pc;
  }

  /**
   * Returns [0] OH and [1] open-chain OR on the side atom away from ref. [2] marks a beta OH and
   * [3] a beta OR, found through the last neighbour with code -1, and only once an OH or OR was
   * seen. A side atom in a ring returns all zeros before sorbatType is reset.
   */
  private int[] isOHonAlpha(int side,int ref){
      int[] ttype = new int[4];
      for (int i = 0 ; i < 4 ; i++){
	  ttype[i] = 0;
      }
      if (rings.isInRing()[side]){
	  return ttype;
      }
      MolAtom a = mol.getAtom(side);
      int x = a.getBondCount();
      int t = -1;
      int cnb =-1;
      int[] onb;
      int tt = -1;
      sorbatType = false;
      for (int i = 0 ; i < x ; i++){
	  MolBond b = a.getBond(i);
	  MolAtom aa = b.getOtherAtom(a);
	  int z1 = mol.indexOf(aa);
	  if (z1 != ref){
	      t = pg.getCarboxy()[z1];
	      if (t == 900){//OH
		  tt = t;
		  ttype[0]++;
		  gt[z1] = alphaOH;
	      }else if(t == 1000 || t == 2){//OR
		  if (! rings.isInRing()[z1]){
		      tt = t;
		      ttype[1]++;
		      gt[z1] = alphaOR;
		  }
	      }else if (t == -1){
		  cnb = z1;
	      }
	  }
      }
      if (tt != -1 && cnb != -1){
	  onb = isOHonBeta(cnb, side);
	  if (onb[0] != 0){
	      sorbatType = true;
	      ttype[2]++;
	  }else if (onb[1] != 0){
	      sorbatType = true;
	      ttype[3]++;
	  }
      }
      return ttype;
  }

  /**
   * Counts OH and open-chain OR on the atom away from ref and marks them betaOH or betaOR.
   */
  private int[] isOHonBeta(int ai, int ref){
      MolAtom k = mol.getAtom(ai);
      int x = k.getBondCount();
      int t = -1;
      int tt = -1;
      int[] tttype = new int[2];
      for (int i = 0 ; i < 2 ; i++){
	  tttype[i] = 0;
      }
      for (int i = 0 ; i < x ; i++){
	  MolBond b = k.getBond(i);
	  MolAtom aa = b.getOtherAtom(k);
	  int z1 = mol.indexOf(aa);
	  if (z1 != ref){
	      t = pg.getCarboxy()[z1];
	      if (t == 900){//OH
		  tt = t;
		  tttype[0]++;
		  gt[z1] = betaOH;
	      }else if(t == 1000 || t == 2){//OR
		  if (! rings.isInRing()[z1]){
		      tt = t;
		      tttype[1]++;
		      gt[z1] = betaOR;
		  }
	      }
	  }
      }
      return tttype;
  }

  /**
   * A nitrogen with four bonds and charge +1.
   */
  private boolean isQuatAmine(int ai){
      MolAtom a = mol.getAtom(ai);
      int pc = a.getAtno();
      if (pc == 7 && a.getBondCount() == 4 && a.getCharge() == 1){
	  return true;
      }
      return false;
  }

  /**
   * The atom must belong to a group; an index of -1 would be out of range.
   */
  private void sesUgiFlag(int ai){
      int gindx  = pg.getGroupIndex()[ai];
      ugi[gindx] = true;
  }

  /**
   * True when any atom of the same group lies in a sorbitan-typed sugar.
   */
  private boolean isSorbitanEster(int ester_ai){
      int gindx = pg.getGroupIndex()[ester_ai];
      if (gindx == -1){
	  return false;
      }
      int[] g = pg.getThisGroup(gindx);
      for (int i = 0 ; i < g.length ;i++){
	  if (getSugarType(g[i]).equals("sorb")){
	      return true;
	  }
      }
      return false;
  }

  /**
   * Atoms outside any group are never treated as used.
   */
  private boolean isUsedGroup(int ai){
      int gindx = pg.getGroupIndex()[ai];
      if (gindx == -1){
	  return false;
      }
      if (ugi[gindx]){
	  return true;
      }
      return false;
  }

/**
 * A negative atom anywhere in the group returns -1 at once, even after a positive one. Otherwise
 * it returns +1 if any atom is positive, else 0. Like sesUgiFlag, it needs a valid group index.
 */
private int getGroupChargeState(int ai){
    boolean cation = false;
    int ga = -1;
    MolAtom a = null ;
    int gindx = pg.getGroupIndex()[ai];
    int[] g = pg.getThisGroup(gindx);
    for (int i = 0 ; i < g.length ;i++){
	ga = g[i];
	a = mol.getAtom(ga);
	if (a.getCharge() < 0){
	    return -1;
	}else if (a.getCharge() > 0){
	    cation = true;
	}
    }
    if (cation){
	return +1;
    }else{
	return 0;
    }
}

}
