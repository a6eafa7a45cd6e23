package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.Molecule;

/**
 * Per-atom pKa increment state. Arrays such as cHtab, pkaAcidType, pkaBasicType, isInRing, sAra
 * and delocAble are indexed by atom. A cHtab entry at or above mol.getAtomCount() is an implicit
 * hydrogen, so heavy-atom lookups skip it before indexing per-atom arrays.
 */
class IntrinsicIonization
{
  protected int atomCount;
  protected int[] sphere;
  protected int[][] pkaAcidType = (int[][])null;
  protected int[][] pkaBasicType = (int[][])null;
  protected int[] pkaActiveAtoms = null;
  protected double[] mpk0 = null;
  protected int[] pKaType = null;
  protected int pkaAtomCount;
  protected int sphereSize;
  private int aliAminCount;
  int hAraCount;
  double heteroInc;
  double apol_C;
  double sp2Inc;
  Charge charge;
  Molecule mol;
  int[][] cHtab;
  private PolarGroups pg;
  int[][] aAtoms;
  int[] sAra;
  int[] delocAble;
  boolean[] isInRing;
  int[][] nonAring;
  public double[] cyanoInc;
  boolean onlyCarbon;
  
  private boolean isDelocAbleSideExist(int ri, int nh)
  {
    for (int i = 0; i < this.nonAring[ri].length; i++)
    {
      int ra = this.nonAring[ri][i];
      for (int j = 0; j < this.cHtab[ra].length; j++)
      {
        int nb = this.cHtab[ra][j];
        if (!isTheSameRing(ri, nb)) {
          if (getAtno(nb) == 6) {
            if ((this.pg.getCarboxy()[nb] == 1) && 
              (!isNbAtoms(nh, ra))) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  private boolean isNbAtoms(int nh, int ra)
  {
    int c = 0;
    for (int i = 0; i < this.cHtab[ra].length; i++)
    {
      int nb = this.cHtab[ra][i];
      if ((nb < this.mol.getAtomCount()) && 
        (nb == nh)) {
        c++;
      }
    }
    if (c != 0) {
      return true;
    }
    return false;
  }
  
  private int isSemiAraJoined(int ai, int rInd)
  {
    int gi = this.pg.getGroupIndex()[ai];
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.pg.getGroupIndex()[nb] == gi))
      {
        int uu = isSemiAraNbExist(nb, gi, rInd);
        if (uu != -1) {
          return uu;
        }
      }
    }
    return -1;
  }
  
  private int isSemiAraNbExist(int ai, int gi, int rIndx)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.isInRing[nb]) && 
        (this.pg.getGroupIndex()[nb] != gi))
      {
        int ind = this.charge.getRings().getSmallestExclusiveRingIndex(nb, rIndx);
        // Only semi-aromatic codes 100 and 200 qualify. The exclusive ring index is returned so
        // callers can skip rIndx.
        int hh = this.charge.isSemiAromaticRing(ind);
        if ((hh == 100) || (hh == 200)) {
          return ind;
        }
      }
    }
    return -1;
  }
  
  /**
   * True unless more than one heavy neighbour carries carboxy code 200.
   */
  private boolean isTerminalCONH2(int ai)
  {
    int c = 0;
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.pg.getCarboxy()[nb] == 200)) {
        c++;
      }
    }
    if (c > 1) {
      return false;
    }
    return true;
  }
  
  private int findNonAring(int rIdx, int bAroma, int aIndx)
  {
    int raIdx = this.charge.getRings().findSmallestAraRing(bAroma);
    // The two rings share a bond, so the fused ring has both sizes minus the two shared atoms,
    // e.g. 6 + 5 - 2 = 9. The first ring of that size holding both bAroma and aIndx is returned.
    int rSize = this.aAtoms[raIdx].length + this.nonAring[rIdx].length - 2;
    for (int i = 0; i < this.nonAring.length; i++)
    {
      int c = 0;
      if (this.nonAring[i].length == rSize)
      {
        for (int j = 0; j < this.nonAring[i].length; j++)
        {
          int ra = this.nonAring[i][j];
          if (ra == bAroma) {
            c++;
          } else if (ra == aIndx) {
            c++;
          }
        }
        if (c == 2) {
          return i;
        }
      }
    }
    return -1;
  }
  
  private int isSemiAraNHR(int ai)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.sAra[nb] == 1)) {
        return nb;
      }
    }
    return -1;
  }
  
  private int isAliPyridone(int atom)
  {
    if ((this.pkaBasicType[atom][0] == 1000) && (this.pkaBasicType[atom][1] == 25) && (this.isInRing[atom]))
    {
      int ri = this.charge.getRings().getSmallestRingIndex(atom);
      int a = isKetoRing(ri);
      if (a == 1) {
        return 1;
      }
      if (a == 2) {
        return 2;
      }
    }
    return -1;
  }
  
  private int isAraPyridone(int atom)
  {
    if ((this.pkaBasicType[atom][0] == 1) && (this.isInRing[atom]))
    {
      int ri = this.charge.getRings().getSmallestRingIndex(atom);
      int a = isKetoRing(ri);
      if (a == 1) {
        return 1;
      }
      if (a == 2) {
        return 2;
      }
    }
    return -1;
  }
  
  /**
   * Needs at least two ring atoms with carboxy code -1.
   */
  private boolean isPolRing(int rIndex)
  {
    int polCount = 0;
    for (int i = 0; i < this.nonAring[rIndex].length; i++)
    {
      int ra = this.nonAring[rIndex][i];
      if (this.pg.getCarboxy()[ra] == -1) {
        polCount++;
      }
    }
    if (polCount >= 2) {
      return true;
    }
    return false;
  }
  
  /**
   * pkaAcidType[atom][6] holds the carbon whose other heavy neighbours are tested. A neighbour's
   * smallest ring must differ from rInd and be fully delocalisable.
   */
  private boolean isCondensed(int atom, int rInd)
  {
    int carbon = this.pkaAcidType[atom][6];
    for (int i = 0; i < this.cHtab[carbon].length; i++)
    {
      int nb = this.cHtab[carbon][i];
      if ((nb < this.mol.getAtomCount()) && (nb != atom))
      {
        int ri = this.charge.getRings().getSmallestRingIndex(nb);
        if ((ri != rInd) && 
          (isDelocAbleRing(ri))) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * -1 means no ring. The ring counts only when every atom is marked delocAble.
   */
  protected boolean isDelocAbleRing(int rIndex)
  {
    if (rIndex == -1) {
      return false;
    }
    int r = 0;
    for (int i = 0; i < this.nonAring[rIndex].length; i++) {
      if (this.delocAble[this.nonAring[rIndex][i]] == 1) {
        r++;
      }
    }
    if (r == this.nonAring[rIndex].length) {
      return true;
    }
    return false;
  }
  
  private boolean isPolarizedRing(int rIndex)
  {
    if (isDelocAbleRing(rIndex)) {
      for (int i = 0; i < this.nonAring[rIndex].length; i++)
      {
        int tt = this.pg.getCarboxy()[this.nonAring[rIndex][i]];
        int a = this.nonAring[rIndex][i];
        if ((tt == 1) || (tt == 1200)) {
          return true;
        }
        if (((tt == 200) || (tt == 800)) && (
          (getAtno(a) == 6) || (getAtno(a) == 16))) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * The first matching atom in ring order decides: 1 for carboxy code 1, 2 for code 1700.
   */
  private int isKetoRing(int rIndex)
  {
    for (int i = 0; i < this.nonAring[rIndex].length; i++) {
      if (this.pg.getCarboxy()[this.nonAring[rIndex][i]] == 1) {
        return 1;
      }
      if (this.pg.getCarboxy()[this.nonAring[rIndex][i]] == 1700) {
        return 2;
      }
    }
    return -1;
  }
  
  private boolean isAraXCarbamoyl(int ketoCarbon)
  {
    for (int i = 0; i < this.cHtab[ketoCarbon].length; i++)
    {
      int nb = this.cHtab[ketoCarbon][i];
      for (int j = 0; j < this.cHtab[nb].length; j++) {
        if (isArA(this.cHtab[nb][j])) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns 1 when a six-ring has five atoms coded 200/500 plus a CH2 coded -1, with carbons
   * exceeding nitrogens by one (e.g. 3 C, 2 N). Returns 2 for other such six-rings and 3 for rings
   * smaller than six. Returns 0 when there is no ring or the ring is larger than six.
   */
  private int getBarbital(int NH)
  {
    int rInd = this.charge.getRings().getSmallestRingIndex(NH);
    int ac = 0;
    int ch2 = 0;
    int size = 0;
    int n = 0;
    int c = 0;
    boolean any = false;
    if (rInd != -1)
    {
      size = this.nonAring[rInd].length;
      if (size <= 6) {
        for (int i = 0; i < size; i++)
        {
          int nb = this.nonAring[rInd][i];
          if ((this.pg.getCarboxy()[nb] == 200) || (this.pg.getCarboxy()[nb] == 500))
          {
            ac++;
            if (isNitrogen(nb))
            {
              n++;
            }
            else if (getAtno(nb) == 6) {
              c++;
            }
          }
          else if (this.pg.getCarboxy()[nb] == -1)
          {
            any = true;
            // Only the last ring atom coded -1 is kept for the CH2 test.
            ch2 = nb;
          }
        }
      }
      if ((ac == 5) && (size == 6)) {
        if (any)
        {
          if ((isCH2(ch2)) && (c - n == 1)) {
            return 1;
          }
          return 2;
        }
        return 2;
      }
      if ((ac <= 5) && (size < 6)) {
        return 3;
      }
    }
    return 0;
  }
  
  private boolean isCH2(int atom)
  {
    int hCount = 0;
    for (int i = 0; i < this.cHtab[atom].length; i++)
    {
      int nb = this.cHtab[atom][i];
      if (getAtno(nb) == 1) {
        hCount++;
      }
    }
    if (hCount == 2) {
      return true;
    }
    return false;
  }
  
  private boolean isThion(int ketoCarbon)
  {
    int bondOrder = 0;
    for (int i = 0; i < this.cHtab[ketoCarbon].length; i++)
    {
      int nb = this.cHtab[ketoCarbon][i];
      if (getAtno(nb) == 16)
      {
        bondOrder = getBondType(ketoCarbon, nb);
        if (bondOrder == 2) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Only the first two cHtab entries are inspected, so the atom must have at least two. nb1 is
   * checked before nb2. Returns 1 for code 900, 2 for code 1000, otherwise 0.
   */
  private int isHydroxamic(int atom)
  {
    int nb1 = this.cHtab[atom][0];
    int nb2 = this.cHtab[atom][1];
    
    int ind = 0;
    if (nb1 < this.mol.getAtomCount())
    {
      if (this.pg.getCarboxy()[nb1] == 900)
      {
        ind = 1;
        return ind;
      }
      if (this.pg.getCarboxy()[nb1] == 1000)
      {
        ind = 2;
        return ind;
      }
    }
    if (nb2 < this.mol.getAtomCount())
    {
      if (this.pg.getCarboxy()[nb2] == 900)
      {
        ind = 1;
        return ind;
      }
      if (this.pg.getCarboxy()[nb2] == 1000)
      {
        ind = 2;
        return ind;
      }
    }
    return ind;
  }
  
  public double setAtomSphere(int atom, int shellCount, double dFact)
  {
    AtomPolarizabilityPKa atomPol = new AtomPolarizabilityPKa(this.charge);
    int MAXSPHERE = shellCount;
    int actAtom = atom;
    this.sphereSize = 0;
    int hCount = 0;
    int[] sAtom = new int[this.mol.getAtomCount()];
    this.sphere = new int[this.mol.getAtomCount()];
    for (int i = 0; i < this.mol.getAtomCount(); i++) {
      this.sphere[i] = -1;
    }
    int distance = 1;
    boolean sChange = true;
    double hInc = 0.0D;
    int i = 0;
    double sum11 = 0.0D;
    this.onlyCarbon = true;
    boolean aromaticNH = false;
    // breadth-first walk over the neighbour shells, implicit hydrogens only add to hInc
    while ((distance < MAXSPHERE + 1) & sChange)
    {
      sChange = false;
      if (actAtom != -1)
      {
        int length = this.cHtab[actAtom].length;
        for (int j = 0; j < length; j++)
        {
          int sphereAtom = this.cHtab[actAtom][j];
          if (sphereAtom < this.mol.getAtomCount())
          {
            // sAtom == 0 means unvisited. Distances start at 1, and the start atom is excluded so
            // it never enters the sphere.
            if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom))
            {
              sAtom[sphereAtom] = distance;
              this.sphere[this.sphereSize] = sphereAtom;
              this.sphereSize += 1;
            }
          }
          else
          {
            hCount++;
            // A hydrogen on an atom at shell d counts at distance d + 1. Those on the start atom
            // weigh 0.314. With dFact = 0.75 and distance = 3, one adds 0.314 * 0.5625 = 0.1766.
            hInc += 0.314D * Math.pow(dFact, distance - 1);
          }
        }
      }
      if (this.sphere[i] != -1)
      {
        actAtom = this.sphere[i];
        distance = sAtom[actAtom] + 1;
        sChange = true;
      }
      else
      {
        sChange = false;
      }
      i++;
      if (i == this.mol.getAtomCount()) {
        sChange = false;
      }
    }
    double sum1 = 0.0D;
    double sum2 = 0.0D;
    double[] res = { 0.0D, 0.0D, 0.0D };
    double apol = 0.0D;
    this.atomCount = 0;
    this.hAraCount = 0;
    this.heteroInc = 0.0D;
    this.sp2Inc = 0.0D;
    for (i = 0; i < this.sphereSize; i++)
    {
      int a = this.sphere[i];
      distance = sAtom[a];
      res = atomPol.getPolarizabilityParameter(a);
      if (isArA(a))
      {
        if (getAtno(a) == 8)
        {
          this.hAraCount += 1;
          if (distance >= 4) {
            // This is assigned rather than accumulated, so the last aromatic O at distance 4 or
            // more wins. Nearer heteroatoms still raise hAraCount.
            this.heteroInc = 0.65D;
          }
        }
        else if (getAtno(a) == 16)
        {
          this.hAraCount += 1;
          if (distance >= 4) {
            this.heteroInc = 0.55D;
          }
        }
        else if ((getAtno(a) == 7) && (isHExist(a)))
        {
          aromaticNH = true;
        }
      }
      else if (isCH4likeCarbon(a)) {
        // This is the share that apol_C leaves out. Half of each CH4-like carbon's weighted
        // polarizability term is removed.
        sum11 += 0.5D * Math.pow(dFact, distance - 1) * res[0];
      } else if (isSp2likeCarbon(a)) {
        // The weight decays with distance: at d = 1 it is 0.667 * e^-0.807 = 0.2976.
        this.sp2Inc += 0.667D * Math.pow(2.718281828459D, -0.807D * distance);
      }
      // An aromatic N-H does not clear onlyCarbon. aromaticNH is reset at the end of every pass so
      // the exemption applies only to that atom.
      if ((distance <= 5) && 
        (getAtno(a) != 6) && (!aromaticNH)) {
        this.onlyCarbon = false;
      }
      sum1 += Math.pow(dFact, distance - 1) * res[0];
      this.atomCount += 1;
      sum2 += res[1];
      aromaticNH = false;
    }
    // Each implicit hydrogen adds 1 to the denominator.
    sum2 += hCount;
    double sum_1 = Math.pow(sum1 + hInc - sum11, 2.0D);
    this.apol_C = (4.0D * sum_1 / sum2);
    
    sum1 = Math.pow(sum1 + hInc, 2.0D);
    // Worked example: sum1 = 6, hInc = 1, sum2 = 14 gives 4 * 49 / 14 = 14.0. apol_C uses the same
    // formula with sum11 subtracted before squaring.
    apol = 4.0D * sum1 / sum2;
    return apol;
  }
  
  protected boolean isOnlyCarbon()
  {
    return this.onlyCarbon;
  }
  
  private boolean isCH4likeCarbon(int ai)
  {
    return (getAtno(ai) == 6) && (this.cHtab[ai].length == 4) && (this.pg.getCarboxy()[ai] == -1) && 
      (isOnlyCHNbExist(ai));
  }
  
  private boolean isSp2likeCarbon(int ai)
  {
    return (getAtno(ai) == 6) && (this.cHtab[ai].length != 4) && (this.pg.getCarboxy()[ai] == -1);
  }
  
  /**
   * True only when every heavy neighbour has exactly four cHtab entries. The element of that
   * neighbour does not change the result.
   */
  private boolean isOnlyCHNbExist(int ai)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && (this.cHtab[nb].length != 4)) {
        if (getAtno(nb) != 6) {
          return false;
        }
        return false;
      }
    }
    return true;
  }
  
  private int getpKaMacroType(int ai)
  {
    int y = getpKaActiveAtomIndex(ai);
    if (y != -1)
    {
      if (this.pKaType[y] == 1) {
        return 1;
      }
      if (this.pKaType[y] == -1) {
        return -1;
      }
    }
    return 0;
  }
  
  public void setHBondTable()
  {
    // Branch order matters. The acid class pkaAcidType[atom][5] == 1 is tested first, so such
    // atoms never reach the basic branches. Class 2 is checked only after basic types 1000, 2000,
    // 200, 500/600 and 1 have failed, and class 4 only after basic types 3 and 5.
    boolean start = true;
    for (int i = 0; i < this.pkaAtomCount; i++)
    {
      int atom = this.pkaActiveAtoms[i];
      int acidType1 = this.pkaAcidType[atom][0];
      getpKaMacroType(atom);
      if (this.pkaAcidType[atom][5] == 1)
      {
        if ((acidType1 == 0) || (acidType1 == 1))
        {
          int abAtom = acidType1 == 0 ? this.pkaAcidType[atom][1] : this.pkaAcidType[atom][2];
          sethBond1(atom, abAtom, acidType1);
          if (acidType1 == 0)
          {
            setSimplePhenol(abAtom, atom);
            setEsterHbond(atom, abAtom);
            setArOHDelocalization(atom, abAtom);
            setParaMetaCorr(atom, abAtom);
            setArOHBond(atom, abAtom);
            setOrthoCorr(atom, abAtom);
            if (this.pkaAcidType[atom][7] != 10) {
              setAzaOHBond(atom);
            } else {
              setSulfurIncrement(atom);
            }
          }
          if (acidType1 == 1)
          {
            setOrthoEffect(atom, abAtom);
            setParaMeataEffect(atom, abAtom);
          }
        }
        else if (acidType1 == 15)
        {
          setCarboxylCN(atom);
        }
        if ((acidType1 == 8) || (acidType1 == 15))
        {
          getAtomDistances(atom, 10);
          setAlphaAminInc(atom);
          setHaloCorrection(atom);
        }
        else if (acidType1 == 10)
        {
          getAtomDistances(this.pkaAcidType[atom][3], 4);
          setEWDeffect(atom);
        }
        else if (acidType1 == 6)
        {
          getAtomDistances(atom, 4);
          setSO2Corr(atom);
        }
        else if (acidType1 == 24)
        {
          if (this.pkaAcidType[atom][7] == 10)
          {
            int b = this.pkaAcidType[atom][4];
            for (int g = 0; g < this.cHtab[b].length; g++)
            {
              int p = this.cHtab[b][g];
              if (p < this.mol.getAtomCount()) {
                if (isArA(p)) {
                  setPMOEffect(atom, p);
                }
              }
            }
          }
          int betaAtom = this.pkaAcidType[atom][4];
          getAtomDistances(betaAtom, 4);
          setRingClosingIncrement(betaAtom, atom);
        }
        else if (acidType1 == 13)
        {
          int alpha = this.pkaAcidType[atom][8];
          setVinilOHModifier(alpha, atom);
        }
      }
      else if ((this.pkaBasicType[atom][0] == 1000) && (this.pKaType[i] == 1))
      {
        getAtomDistances(atom, 10);
        if (this.pkaBasicType[atom][3] == 3) {
          setStericHidrance(atom);
        }
        if ((this.isInRing[atom]) && (!isHeteroNbExist(atom))) {
          setPyrrolidineInc(atom, this.pkaBasicType[atom][3]);
        }
        setAminCN(atom);
        int gac = getGammaAmineCount();
        if (gac != 0) {
          this.pkaBasicType[atom][4] = gac;
        }
        // Only amines with mpk0 above 4 that are not in an alpha-amino-acid setting are counted.
        if ((this.mpk0[atom] > 4.0D) && (!isAlphaAmineAcid())) {
          this.aliAminCount += 1;
        }
      }
      else if (this.pkaBasicType[atom][0] == 2000)
      {
        getAtomDistances(atom, 10);
        setAminCN(atom);
      }
      else if (this.pkaBasicType[atom][0] == 200)
      {
        getAtomDistances(atom, 3);
        if (twoCNbExist(atom))
        {
          int ri = this.charge.getRings().findSmallestAraRing(atom);
          setAzaInc(atom, ri);
          setSemiAraInc(atom, ri);
        }
        setOrthoAnilin(atom);
      }
      else if ((this.pkaBasicType[atom][0] == 500) || (this.pkaBasicType[atom][0] == 600))
      {
        setPyridinType(atom);
      }
      else if (this.pkaBasicType[atom][0] == 1)
      {
        setAminHCount(atom);
        for (int j = 0; j < this.cHtab[atom].length; j++) {
          if (isArA(this.cHtab[atom][j]))
          {
            int abAtom = this.cHtab[atom][j];
            setAnilinOrthoEffect(atom, abAtom);
            setAnilinParaEffect(atom, abAtom, this.pkaBasicType[atom][3]);
          }
        }
      }
      else if (this.pkaAcidType[atom][5] == 2)
      {
        nhAcidCheck(atom);
      }
      else if (this.pkaBasicType[atom][0] == 3)
      {
        setGuaAmidine(atom);
        setSemiAraInc(atom);
      }
      else if (this.pkaBasicType[atom][0] == 5)
      {
        int sbt = this.pkaBasicType[atom][1];
        boolean vp = false;
        if ((sbt == 50) || (sbt == 51)) {
          vp = true;
        }
        setHeteroAraCorr(atom, vp);
        setBetaIonCorr(atom);
      }
      else if (this.pkaAcidType[atom][5] == 4)
      {
        int rr = this.pkaAcidType[atom][0];
        if (rr == 67)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorr(atom);
        }
        else if (rr == 3)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 1)
        {
          getAtomDistances(atom, 2);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 69)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 520)
        {
          // The tautomeric CH correction needs an sp3 centre (four cHtab entries) with subtype 42
          // or 40.
          if ((this.cHtab[atom].length == 4) && (
            (this.pkaAcidType[atom][7] == 42) || (this.pkaAcidType[atom][7] == 40)))
          {
            getDelIsland(atom, 6);
            setTauCHCorrection(atom);
            setCHAcidPhenylInc(atom);
          }
        }
        else if ((rr == 650) && 
          (this.cHtab[atom].length == 4) && 
          (isDBViniliLike(atom))) {
          this.cyanoInc[atom] -= 1.5D;
        }
      }
      else if ((this.pkaBasicType[atom][0] == 4300) && (this.pkaBasicType[atom][1] == 250))
      {
        setArOHDelocalization(atom, this.pkaBasicType[atom][2]);
        setHeterAraCorr(this.pkaBasicType[atom][7], atom);
      }
    }
  }
  
  private void setBetaIonCorr(int atom)
  {
    int alpha = this.pkaBasicType[atom][2];
    int ac = this.mol.getAtomCount();
    // -1 means there is no alpha atom.
    if (alpha == -1) {
      return;
    }
    for (int i = 0; i < this.cHtab[alpha].length; i++)
    {
      int nb = this.cHtab[alpha][i];
      // Only single-bonded heavy neighbours in CH-acid class 4 contribute.
      if ((nb < ac) && 
        (getBondType(nb, alpha) == 1) && 
        (this.pkaAcidType[nb][5] == 4)) {
        this.cyanoInc[atom] += setTauInc(nb);
      }
    }
  }
  
  /**
   * Returns -3.5 for type 67 with subtype 50, or for type 100 with [7] == 501, and 0 otherwise.
   */
  private double setTauInc(int ch)
  {
    if (this.pkaAcidType[ch][0] == 67)
    {
      if (this.pkaAcidType[ch][1] == 50) {
        return -3.5D;
      }
    }
    else if ((this.pkaAcidType[ch][0] == 100) && (this.pkaAcidType[ch][7] == 501)) {
      return -3.5D;
    }
    return 0.0D;
  }
}
