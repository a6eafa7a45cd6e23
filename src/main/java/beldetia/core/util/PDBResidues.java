/*
 * Holds template structures for the standard PDB residues: 22 amino acid records and 6 nucleic
 * acid records are parsed from two compact text strings when the class loads, together with lookup
 * tables from residue abbreviation to type id and from atom name to atom index. Type ids 0 to 21
 * are amino acids, 22 to 27 nucleic acids, and higher ids are modified residues registered at run
 * time through addModRes, addModResAtom and addModResBond, with completeModifiedResidues run
 * afterwards. Parsing passes data between methods through static fields (the tokenizer, the header
 * counts and the current label map), so one record must be built fully before the next one starts.
 * Partial charges are loaded only when readPartialCharges is called; until then every charge
 * getter returns 0.
 */
package beldetia.core.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * PDB residue, atom and bond information.
 */ 

public class PDBResidues
{
  /**
   * Keeps the last token it returned, so addAtoms and addBonds can inspect a token that readAtom,
   * readHydrogen or readBond has already consumed.
   */
  private static class Tokenizer extends StringTokenizer
  {
    private String currentToken = null;
    
    public Tokenizer(String text)
    {
      super(text);
    }
    
    /**
     * Caches the token before returning it so getToken can hand it back later.
     */
    public String nextToken()
    {
      return currentToken = super.nextToken();
    }
    
    public String getToken()
    {
      return currentToken;
    }
  }

  /**
   * Ids 22 to 27 inclusive are the nucleic acids, which follow the 22 amino acid ids.
   */
  private static boolean isNucleicAcid(int typeId)
  {
    return typeId >= AMINO_ACID_COUNT && typeId < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
  }
  
  // amino acid residues: header, heavy atoms, hydrogens, bonds
  private static final String AMINO_ACIDS =  
"ALA Alanine A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , CB N HA , H ,  , 1HB 2HB 3HB . " +
"ARG Arginine R 11 13 24 : C CA N O CB CG CD CZ NE NH1 NH2 : H HA 1HB 2HB 1HG 2HG 1HD 2HD HE 1HH1 2HH1 1HH2 2HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , NE 1HD 2HD , NE -NH1 =NH2 , HE , 1HH1 2HH1 , 1HH2 2HH2 . " +
"ASN Asparagine N 8 6 14 : C CA N O CB CG OD1 ND2 : H HA 1HB 2HB 1HD2 2HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 -ND2 ,  , 1HD2 2HD2 . " +
"ASP Aspartic_acid D 8 6 14 : C CA N O CB CG OD1 OD2 : H HA 1HB 2HB HD1 HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 OD2 , HD1 , HD2 . " +
"ASX ASP/ASN_ambiguous B 8 5 13 : C CA N O CB CG AD1 AD2 : H HA 1HB 2HB HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =AD1 AD2 ,  , HD2 . " +
"CYS Cystein C 6 5 11 : C CA N O CB SG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , SG 1HB 2HB , HG . " +
"GLN Glutamine Q 9 8 17 : C CA N O CB CG CD OE1 NE2 : H HA 1HB 2HB 1HG 2HG 1HE2 2HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -NE2 ,  , 1HE2 2HE2 . " +
"GLU Glutamic_acid E 9 7 16 : C CA N O CB CG CD OE1 OE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -OE2 ,  , HE2 . " +
"GLX GLN/GLU_ambiguous Z 9 7 17 : C CA N O CB CG CD AE1 AE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =AE1 -AE2 ,  , HE2 . " +
"GLY Glycine G 4 3 6 : C CA N O : H 1HA 2HA : =O CA , N 1HA 2HA , H . " +
"HIS Histidine H 10 8 19 : C CA N O CB CG ND1 CE1 CD2 NE2 : H HA 1HB 2HB HD1 HD2 HE1 HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , ND1 =CD2 , =CE1 HD1 , NE2 HE1 , NE2 HD2 , HE2 . " + 
"ILE Isoleucine I 8 11 19 : C CA N O CB CG1 CG2 CD1 : H HA HB 1HG1 2HG1 1HG2 2HG2 3HG2 1HD1 2HD1 3HD1 : =O CA , CB N HA , H ,  , CG1 CG2 HB , CD1 1HG1 2HG1 , 1HG2 2HG2 3HG2 , 1HD1 2HD1 3HD1 . " +
"LEU Leucine L 8 11 19 : C CA N O CB CG CD1 CD2 : H HA 1HB 2HB HG 1HD1 2HD1 3HD1 1HD2 2HD2 3HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD1 CD2 HG , 1HD1 2HD1 3HD1 , 1HD2 2HD2 3HD2 . " +
"LYS Lysine K 9 13 22 : C CA N O CB CG CD CE NZ : H HA 1HB 2HB 1HG 2HG 1HD 2HD 1HE 2HE 1HZ 2HZ 3HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , CE 1HD 2HD , NZ 1HE 2HE , 1HZ 2HZ 3HZ . " +
"MET Methionine M 8 9 16 : C CA N O CB CG SD CE : H HA 1HB 2HB 1HG 2HG 1HE 2HE 3HE : =O CA , CB N HA , H ,  , CG 1HB 2HB , SD 1HG 2HG , CE , 1HE 2HE 3HE . " +
"PHE Phenylalanine F 11 9 21 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ : H HA 1HB 2HB HD1 HD2 HE1 HE2 HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , -CE2 HD2 , CZ HE1 , =CZ HE2 , HZ . " +
"PRO Proline P 7 8 16 : C CA N O CB CG CD : H HA 1HB 2HB 1HG 2HG 1HD 2HD : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , N 1HD 2HD . " +
"SER Serine S 6 5 10 : C CA N O CB OG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , OG 1HB 2HB , HG . " +
"THR Threonine T 7 7 14 : C CA N O CB CG2 OG1 : H HA HB HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG2 OG1 HB , 1HG2 2HG2 3HG2 , HG1 . " +
"TRP Tryptophan W 14 10 23 : C CA N O CB CG CD1 CD2 CE2 CE3 CZ2 CZ3 CH2 NE1 : H HA 1HB 2HB HD1 HE1 HE3 HZ2 HZ3 HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =CD1 -CD2 , NE1 HD1 , =CE2 -CE3 , CZ2 NE1 , =CZ3 HE3 , =CH2 HZ2 , CH2 HZ3 , HH2 , HE1 . " +
"TYR Tyrosine Y 12 9 20 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ OH : H HA 1HB 2HB HD1 HD2 HE1 HE2 HH : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , CE2 HD2 , CZ HE1 , =CZ HE2 , -OH , HH . " +
"VAL Valine V 7 9 16 : C CA N O CB CG1 CG2 : H HA HB 1HG1 2HG1 3HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG1 CG2 HB , 1HG1 2HG1 3HG1 , 1HG2 2HG2 3HG2 . ";

  // nucleic acid residues: header, heavy atoms, hydrogens, bonds
  private static final String NUCLEIC_ACIDS =
"A Adenosine A 23 18 42 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N6 N7 N9 O1P O2* O2P O3P O3* O4* O5* P : 1H5* 1H6 2HOP 3HOP 2H5* H1* H2 H2* 1H2* 2H2* H3* H4* H5T H5PT 2H6 H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 H5T H5PT , O5* 1H5* 2H5* , N6 =N1 , N9 =N7 H8 ,  ,  , 1H6 2H6 ,  ,  , =P , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . " +
"C Cytidine C 21 17 39 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 N4 O1P O2 O2* O2P O3P O3* O4* O5* P : 1H4 1H5* 2HOP 3HOP 2H4 2H5* H1* H2* 1H2* 2H2* H3* H4* H5 H5T H6 H3T 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , =N3 N4 C5 , C5* O4* H4* , =C6 H5 H5T , O5* 1H5* 2H5* , N1 H6 ,  ,  , 1H4 2H4 , =P ,  , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . " +
"G Guanosine G 24 17 46 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N2 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H2 1H5* 2HOP 3HOP 2H5* H1 H1* H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* 2H2 H5T : O4* C2* N9 H1* , N1 N2 =N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 , 1H2 2H2 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P H5T . " +
"I Inosine I 23 15 40 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H5* 2HOP 3HOP 2H5* H1 H1* H2 H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . " +
"T Thymidine T 21 16 37 : C1* C2 C2* C3* C4 C4* C5 C5* C5M C6 N1 N3 O1P O2 O2P O3* O3P O4 O4* O5* P : 1H2* 1H5* 1H5M 2H5M 2HOP 3HOP 2H5* H1* H3 H3* H4* H6 H3T 2H2 2H2* 3H5M : O4* C2* N1 H1* , N1 =O2 N3 , C3* 1H2* 2H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , C5M =C6 , O5* 1H5* 2H5* , 1H5M 2H5M 3H5M , N1 H6 ,  , H3 , =P ,  , P 2HOP , H3T , P 3HOP ,  ,  , P . " +
"U Uridine U 21 13 35 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 O1P O2 O2* O2P O3* O3P O4 O4* O5* P : 1H5* 2HOP 3HOP 2H5* H1* H3 H3* H4* H5 H6 H3T H2* 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , =C6 H5 , O5* 1H5* 2H5* , N1 H6 ,  , H3 , =P ,  , 2HO* , P 2HOP , H3T , P 3HOP ,  ,  , P . ";
	
  /**
   * Both counts must equal the number of records in their strings, because the init loops read
   * exactly this many records and every type id range in this class is derived from them.
   */
  private static final int NUCLEIC_ACID_COUNT = 6;
  private static final int AMINO_ACID_COUNT = 22;

  /**
   * Sizes modifiedResiduePolymerAtomIndex, which is indexed by a modified residue's type id minus
   * 28.
   */
  public static final int MAX_MODRES_COUNT = 100; 
  
  /**
   * Indexed by residue type id. Each standard entry is a shared template that every caller reads
   * directly.
   */
  private static Molecule[] residues = null;
  // array[residue type id][atom id]
  private static float[][] partialCharge = null;
  /**
   * Its size at the moment buildResidue runs gives the next id, so record order fixes the ids: ALA
   * 0, ARG 1 … VAL 21, then A 22 … U 27.
   */
  private static Hashtable residueAbbrevToResidueTypeId = new Hashtable();
  /**
   * Global table shared by all residues: short label to residue atom id, numbered from 1 in
   * first-seen order, so one label such as "A" (from CA) gets the same id in every residue.
   */
  private static Hashtable residueAtomLabelToResidueAtomId = new Hashtable();
  /**
   * Full-name map for the residue currently being parsed. A fresh table is made per record, and it
   * then becomes that residue's entry in residueAtomLabelToAtomIndex.
   */
  private static Hashtable fullResidueAtomLabelToResidueAtomId = null;
  // array[residue type id][atom label] = atom id in residue
  private static Hashtable residueAtomLabelToAtomIndex[] = new Hashtable[128];
  // array[nucleic acid index][O3* atom, P atom] = atom id in nucleic acid
  private static int nucleicAcidPolymerAtomIndex[][] = new int[NUCLEIC_ACID_COUNT][2];
  /**
   * Per modified residue, [0] is the index of its atom named "C" and [1] the index of its atom
   * named "N", as set by addModResAtom.
   */
  private static int modifiedResiduePolymerAtomIndex[][] = new int[MAX_MODRES_COUNT][2];
  
  /**
   * Header fields of the record being parsed, written by readHeader and read by buildResidue,
   * addAtoms and addBonds.
   */
  private static String abbrev = new String();
  private static String name = new String();
  private static String syn = new String();
  private static int nAtoms = 0;
  private static int nHydrogens = 0;
  private static int nBonds = 0;
  private static Tokenizer tokenizer = null;
  
  /**
   * The residues array has to exist before either initializer stores into it, and amino acids must
   * be built first so they take ids 0 to 21.
   */
  static
  {
    // Slots 0 to 27 hold the standard residues and the rest are free for modified residues.
    residues = new Molecule [128];
    
    initializeAminoAcids();
    initializeNucleicAcids();
  }
  
  public static final String UNKNOWN_RESIDUE = "UNK";
  /**
   * Returned by getResidueTypeId for any abbreviation that is not registered.
   */
  public static final int UNKNOWN_RESIDUE_TYPE_ID = -1;
  
  /**
   * True for ids below 22, which includes the ambiguous ASX and GLX records.
   */
  public static boolean isAminoAcid(String residueName)
  {
    Integer typeId = (Integer) residueAbbrevToResidueTypeId.get(residueName);
    
    if (typeId != null && typeId.intValue() < AMINO_ACID_COUNT)
      return true;
    return false;
  }

  public static boolean isNucleicAcid(String residueName)
  {
    Integer typeId = (Integer) residueAbbrevToResidueTypeId.get(residueName);
    
    if (typeId != null && isNucleicAcid(typeId.intValue()))
      return true;
    return false;
  }

  /**
   * Any registered abbreviation counts, including modified residues added later through addModRes.
   */
  public static boolean isStandardResidue(String residueName)
  {
    if (residueAbbrevToResidueTypeId.containsKey(residueName))
      return true;
    return false;
  }

  /**
   * Modified residues are exactly the registered ids at or above 28.
   */
  public static boolean isModRes(String residueName)
  {
    Integer typeId = (Integer) residueAbbrevToResidueTypeId.get(residueName);

    if (typeId != null && typeId.intValue() >= AMINO_ACID_COUNT+NUCLEIC_ACID_COUNT)
      return true;
    return false;
  }

  public static boolean isModRes(int resTypeId)
  {
    if (resTypeId >= AMINO_ACID_COUNT+NUCLEIC_ACID_COUNT)
      return true;
    return false;
  }
  
  /**
   * Compares the stored residue name with the abbreviation: a standard or unrenamed modified
   * residue keeps its abbreviation and gives false, while addModResName's "+" prefix makes the
   * names differ and gives true. The name must be registered, since id -1 would index outside the
   * array.
   */
  public static boolean isStdResKnown(String modResName)
  {    
    if (residues[getResidueTypeId(modResName)].getName().equals(modResName)){
      return false;
    }

    return true;
  }
  
  public static int getResidueTypeId(String residueName)
  {
    Integer id = (Integer) residueAbbrevToResidueTypeId.get(residueName);

    // Lookup is exact and case-sensitive, e.g. "ALA" gives 0 and "A" gives 22.
    return id != null ? id.intValue() : UNKNOWN_RESIDUE_TYPE_ID; // not standard residue
  }

  public static String getResidueName(int residueTypeId)
  {
    return residues[residueTypeId].getName();
  }
  
  /**
   * Tries the exact full name first ("CA", "1HB", "O3*"), then the standardized form (so "C1'"
   * finds "C1*"), and returns -1 when neither is in the residue's table.
   */
  public static int getResidueAtomIndex(int resTypeId, String residueAtomName)
  {
    Object idObj = (Object)residueAtomLabelToAtomIndex[resTypeId].get(residueAtomName);
    
    if (idObj == null){
      residueAtomName = standardizeAtomName(resTypeId, residueAtomName);
      idObj = (Object)residueAtomLabelToAtomIndex[resTypeId].get(residueAtomName);
    }
    
    if (idObj == null){
      return -1;
    }
    
    return ((Integer) idObj).intValue();
  }
  
  /**
   * Maps alternative spellings onto the names in the template tables. For nucleic acids, a name
   * ending in T has every T replaced by P, then by *, keeping whichever exists (e.g. "O3T" becomes
   * "O3P"), and a name ending in A has A replaced by M (e.g. "C5A" becomes "C5M"). For any
   * residue, a trailing apostrophe turns every apostrophe into *.
   */
  private static String standardizeAtomName(int resTypeId, String residueAtomName)
  {
    if (isNucleicAcid(resTypeId)){      
      if (residueAtomName.endsWith("T")){
        
        String t1 = residueAtomName.replace('T', 'P');
        if (residueAtomLabelToAtomIndex[resTypeId].get(t1) != null){
          return t1;
        }
        
        t1 = residueAtomName.replace('T', '*');
        if (residueAtomLabelToAtomIndex[resTypeId].get(t1) != null){
          return t1;
        }
      }
      
      if (residueAtomName.endsWith("A")){
        String t1 = residueAtomName.replace('A', 'M');
        if (residueAtomLabelToAtomIndex[resTypeId].get(t1) != null){
          return t1;
        }
      }
    }
    
    if (residueAtomName.charAt(residueAtomName.length()-1) == '\''){
      return residueAtomName.replace('\'', '*');
    }
    
    return residueAtomName;
  }
  
  public static int getResidueAtomCount(int resTypeId)
  {
    Molecule residue = residues[resTypeId];
    return residue.getAtomCount();
  }
  
  public static int getResidueHeavyAtomCount(int resTypeId)
  {
    Molecule residue = residues[resTypeId];
    // Hydrogens are added after all heavy atoms, so the heavy atoms occupy indices 0 to heavy
    // count minus 1.
    return residue.getAtomCount()-residue.getExplicitHcount();
  }
  
  public static int getResidueHydrogenCount(int resTypeId)
  {
    Molecule residue = residues[resTypeId];
    return residue.getExplicitHcount();
  }
  
  /**
   * Returns the template itself, so any change a caller makes affects every later lookup.
   */
  public static Molecule getResidue(int resTypeId)
  {
    return residues[resTypeId];
  }
  
  public static int getResidueAtomType(int resTypeId, int atomIndex)
  {
    Molecule residue = residues[resTypeId];
    return residue.getAtom(atomIndex).getAtno();
  }
    
  /**
   * Builds e.g. "CA ALA-12 " for atom 1 of type 0 with seqNo 12 and a blank insertion code. The
   * atom part is the full PDB name that readAtom or readHydrogen stores as the extra label.
   */
  public static String getResidueAtomLabel(int atomIndex, int seqNo, char iCode, int resTypeId)
  {
    Molecule res = residues[resTypeId];
    
    return res.getAtom(atomIndex).getExtraLabel() + " " + res.getName() + "-" + seqNo + iCode;
  }
  
  public static String getResidueAtomName(int resTypeId, int atomIndex)
  {
    Molecule res = residues[resTypeId];
    
    return res.getAtom(atomIndex).getExtraLabel();
  }
  
  public static boolean isHydrogen(int resTypeId, int atomIndex)
  {
    Molecule residue = residues[resTypeId];
    
    // Relies on hydrogens being stored after all heavy atoms. For ALA (10 atoms, 5 hydrogens),
    // indices 5 to 9 are hydrogens.
    return atomIndex >= residue.getAtomCount() - residue.getExplicitHcount();
  }
  
  /**
   * whichAtom is 1 or 2. For amino acids 1 gives carbon and 2 nitrogen. For nucleic acids 1 is O3*
   * and 2 is P, and for modified residues the stored C and N atoms are used.
   */
  public static int getPolymerAtomType(int resTypeId, int whichAtom)
  {
    if (resTypeId < AMINO_ACID_COUNT)
      return whichAtom == 1 ? 6 : 7; // carbon : nitrogen
    else if (resTypeId < AMINO_ACID_COUNT+NUCLEIC_ACID_COUNT)
      return residues[resTypeId].getAtom(nucleicAcidPolymerAtomIndex[resTypeId - AMINO_ACID_COUNT][whichAtom-1]).getAtno();
    else	
      return residues[resTypeId].getAtom(modifiedResiduePolymerAtomIndex[resTypeId - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][whichAtom-1]).getAtno();
  }
    
  public static int getPolymerAtomIndex(int resTypeId, int whichAtom)
  {
    // Amino acid templates list heavy atoms as C CA N O, so index 0 is C and index 2 is N.
    if (resTypeId < AMINO_ACID_COUNT)
      return whichAtom == 1 ? 0 : 2;
    else if (resTypeId < AMINO_ACID_COUNT+NUCLEIC_ACID_COUNT)
      return nucleicAcidPolymerAtomIndex[resTypeId - AMINO_ACID_COUNT][whichAtom-1];
    else	
      return modifiedResiduePolymerAtomIndex[resTypeId-AMINO_ACID_COUNT-NUCLEIC_ACID_COUNT][whichAtom-1];
  }
  
  public static int getPolymerAtomNeighborIndex(int resTypeId)
  {
    // Index 1 is CA in amino acids. In the nucleic acid records the heavy atoms start C1* C2 C2*
    // C3*, so index 3 is C3*, the atom bonded to O3*.
    return resTypeId < AMINO_ACID_COUNT ? 1 : 3;
  }
  
  public static int getHydrogenCountOfAtom(int resTypeId, int atomIndex)
  {
    Molecule residue = residues[resTypeId];
    MolAtom atom = residue.getAtom(atomIndex);
    
    return atom.getExplicitHcount();
  }
    
  /**
   * Walks the atom's bonds and takes the far end of each. For every hydrogen met, it returns that
   * hydrogen's index if index is 0 or not below the atom's hydrogen count; otherwise it decrements
   * index and moves on. With bonds to CA, 1HB, 2HB, 3HB in that order, index 1 gives 2HB and index
   * 5 gives 1HB.
   */
  public static int getHydrogenIndex(int resTypeId, int atomIndex, int index)
  {
    Molecule residue = residues[resTypeId];
    MolAtom atom = residue.getAtom(atomIndex);
    int atomHcount = atom.getExplicitHcount();
    
    for (int i = 0; i < atom.getBondCount(); i++) {
        MolAtom atom1 = atom.getBond(i).getAtom1();
        MolAtom atom2 = atom.getBond(i).getAtom2();
        MolAtom neighbor = residue.indexOf(atom) == residue.indexOf(atom1) ? atom2 : atom1;
        
        if (neighbor.getAtno() == 1){
          if (index == 0 || atomHcount <= index){
            return residue.indexOf(neighbor);
          } else {
            index--;
          }
        }
    }
    
    // Reached only when the atom has no bonded hydrogen.
    return -1;
  }
      
  /**
   * Uses the same selection as getHydrogenIndex but returns the hydrogen's full name, or null when
   * the atom has no bonded hydrogen.
   */
  public static String getHydrogenOfAtom(int resTypeId, int atomIndex, int hc)
  {
    Molecule residue = residues[resTypeId];
    MolAtom atom = residue.getAtom(atomIndex);
    int atomHcount = atom.getExplicitHcount();
    
    for (int i = 0; i < atom.getBondCount(); i++) {
        MolAtom atom1 = atom.getBond(i).getAtom1();
        MolAtom atom2 = atom.getBond(i).getAtom2();
        MolAtom neighbor = residue.indexOf(atom) == residue.indexOf(atom1) ? atom2 : atom1;
        
        if (neighbor.getAtno() == 1){
          if (hc == 0 || atomHcount <= hc){
            return neighbor.getExtraLabel();
          } else {
            hc--;
          }
        }
    }
    
    return null;
  }
  
  public static float getPartialAtomCharge(int resTypeId, int atomIndex)
    {        
      // Gives 0 when charges were never loaded, when the residue has no charge entries, or when
      // the index lies past its array.
      return (partialCharge != null && partialCharge[resTypeId] != null && partialCharge[resTypeId].length > atomIndex) ?
          partialCharge[resTypeId][atomIndex] : 0;
    }
  
  /**
   * Adds to the atom's own charge the charges of all its bonded hydrogens, e.g. a methyl carbon
   * plus its three H charges. The same missing-data cases give 0.
   */
  public static float getCummulatedPartialAtomCharge(int resTypeId, int atomIndex)
  {
    if (partialCharge != null && partialCharge[resTypeId] != null && partialCharge[resTypeId].length > atomIndex){
    	float pc = partialCharge[resTypeId][atomIndex];
    
      Molecule residue = residues[resTypeId];
      MolAtom atom = residue.getAtom(atomIndex);
      
      for (int i=0; i<atom.getBondCount(); i++){
      	MolAtom atom1 = atom.getBond(i).getAtom1();
      	MolAtom atom2 = atom.getBond(i).getAtom2();
      	MolAtom neighbor = residue.indexOf(atom) == residue.indexOf(atom1) ? atom2 : atom1;
      	        
      	if (neighbor.getAtno() == 1){
      	  pc += (float) partialCharge[resTypeId][residue.indexOf(neighbor)];
      	}
      }
      
      return pc;
    } else {
    	return 0;
    }
  }
    
  public static int addModRes(String resName)
  {
    if (!residueAbbrevToResidueTypeId.containsKey(resName)){
      // The map already holds the 28 standard abbreviations, so the first new residue gets 28 + 28
      // = 56 and the next 57. Ids must stay below the 128 slots of residues and
      // residueAtomLabelToAtomIndex.
      int id = AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT + residueAbbrevToResidueTypeId.size();
      residueAbbrevToResidueTypeId.put(resName, new Integer(id));
      
      residueAtomLabelToAtomIndex[id] = new Hashtable();
      residues[id] = new Molecule();
      residues[id].setName(resName);
	  return id;
    }
    // A name registered earlier keeps its id, and no new slot is used.
    return ((Integer)residueAbbrevToResidueTypeId.get(resName)).intValue();
  }

  /**
   * Registers the residue if needed, then renames it to "+" plus the standard residue's name.
   * isStdResKnown detects that rename, and getResidueName returns it.
   */
  public static int addModResName(String resName, String stdResName)
  {
    if (!residueAbbrevToResidueTypeId.containsKey(resName)){
      addModRes(resName);
    }
    
    int id = ((Integer)residueAbbrevToResidueTypeId.get(resName)).intValue();
    
    residues[id].setName("+"+stdResName);
    return id;
  }
  
  /**
   * Adds the atom only if the name is not yet in this residue's table. It then records name to
   * index and remembers atoms named exactly "C" and "N" as polymer atoms. The result is the new
   * index, or -1 when the name already existed.
   */
  public static int addModResAtom(String resName, String atomName, String element)
  {
    if (!residueAbbrevToResidueTypeId.containsKey(resName)){
      addModRes(resName);
    }
    
    int id = ((Integer)residueAbbrevToResidueTypeId.get(resName)).intValue();
    Molecule res = residues[id];
    
    int atomId = findModResAtom(res, id, atomName);
    if (atomId == -1) {
      // Unlike readAtom, this passes the full name as the label, so it is registered under that
      // whole string in the global label table.
      MolAtom atom = createAtom(getElementType(element), atomName, id);
      res.add(atom);
      atomId = res.indexOf(atom);
      residueAtomLabelToAtomIndex[id].put(atomName, new Integer(atomId));
      if (atomName.equals("C")){
        modifiedResiduePolymerAtomIndex[id - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][0] = atomId;
      }
      if (atomName.equals("N")){
        modifiedResiduePolymerAtomIndex[id - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][1] = atomId;
      }
	  return atomId;
    }
	
    return -1;
  }
  
  /**
   * Coordinates are set only when a new atom was added. A repeated name leaves the existing atom's
   * coordinates alone and returns -1.
   */
  public static int addModResAtom(String resName, String atomName, String element, float x, float y, float z)
  {
    int atomId = addModResAtom(resName, atomName, element);
    if (atomId != -1) {
      int id = ((Integer)residueAbbrevToResidueTypeId.get(resName)).intValue();
      Molecule res = residues[id];
      res.getAtom(atomId).setX(x);
      res.getAtom(atomId).setY(y);
      res.getAtom(atomId).setZ(z);
    }
	
    return atomId;
  }  
    
  /**
   * resName must already be registered, or the unboxing throws. Out-of-range indices and pairs
   * that are already bonded are ignored, and the new bond uses MolBond's two-atom constructor.
   */
  public static void addModResBond(String resName, int atom1, int atom2)
  {
    int id = ((Integer)residueAbbrevToResidueTypeId.get(resName)).intValue();
    Molecule res = residues[id];
    
    if (res != null && atom1 < res.getAtomCount() && atom2 < res.getAtomCount()){
      MolAtom a1 = res.getAtom(atom1);
      MolAtom a2 = res.getAtom(atom2);
      
	  if (!hasBondBetweenAtoms(res, a1, a2)){
		res.add(new MolBond(a1, a2));
	  }
    }
  }

  /**
   * Looks through a1's bonds for one that ends at a2 and is also contained in mol.
   */
  private static boolean hasBondBetweenAtoms(Molecule mol, MolAtom a1, MolAtom a2)
  {
	for (MolBond mb: a1.bonds()) {
	  if (mb.getOtherAtom(a1) == a2 && mol.indexOf(mb) > -1) {
		return true;
	  }
	}
	
	return false;
  }

  private static int findModResAtom(Molecule res, int resId, String atomName)
  {
    Integer atomId = (Integer) residueAtomLabelToAtomIndex[resId].get(atomName);
    
    return atomId == null ? -1 : atomId.intValue();
  }
  
  /**
   * Runs a MacroMolecule.BondMaker with setFixBondTypes(true) on each modified residue slot that
   * exists and has no bonds yet, and replaces the slot with bm.getFixed(). Residues given explicit
   * bonds through addModResBond are left unchanged.
   */
  public static void completeModifiedResidues()
  {
    MacroMolecule.BondMaker bm = new MacroMolecule.BondMaker();
    bm.setFixBondTypes(true);
    
	int id = AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
    // Starts at id 28 and visits as many consecutive ids as there are registered abbreviations.
    // Empty slots are skipped.
    for (int i = 0; i < residueAbbrevToResidueTypeId.size(); i++, id++){
	  if (residues[id] != null && residues[id].getBondCount() == 0){
	    bm.setMolecule(residues[id]);
	    residues[id] = bm.getFixed();
	  }
	}
  }
  
  /**
  * Initialize amino acid residues from residue specific structure descriptors.
  *
  */   

  private static void initializeAminoAcids()
  {
    // Each pass gives buildResidue a fresh full-name map, consumes one record from the shared
    // tokenizer, and stores the finished map under the same id.
    tokenizer = new Tokenizer(AMINO_ACIDS);
    
    for (int i = 0; i < AMINO_ACID_COUNT; i++){
      fullResidueAtomLabelToResidueAtomId = new Hashtable();
      residues[i] = buildResidue(residueAbbrevToResidueTypeId);
      residueAtomLabelToAtomIndex[i] = fullResidueAtomLabelToResidueAtomId;
    }
  }
  
  
  /**
   * Initialize nucleic acid residues from residue specific structure descriptors.
   *
   */   

  private static void initializeNucleicAcids()
  {
    // Same loop as for amino acids, except that ids are offset by 22 and the two polymer atom
    // indices are recorded for each residue.
    tokenizer = new Tokenizer(NUCLEIC_ACIDS);
    
    for (int i = 0; i < NUCLEIC_ACID_COUNT; i++){
      fullResidueAtomLabelToResidueAtomId = new Hashtable();
      Molecule na =  buildResidue(residueAbbrevToResidueTypeId);
      residues[AMINO_ACID_COUNT + i] = na;
      residueAtomLabelToAtomIndex[AMINO_ACID_COUNT + i] = fullResidueAtomLabelToResidueAtomId;
      
      // second: last heavy atom (P), first: O3*
      nucleicAcidPolymerAtomIndex[i][1] = na.getAtomCount() - na.getExplicitHcount() - 1;
      // For adenosine, 23 heavy atoms put P at index 22, and the linear search finds O3* by its
      // full name.
      nucleicAcidPolymerAtomIndex[i][0] = findO3(na);
    }
  }

  /**
   * Returns the first atom whose full name is "O3*". If none exists, checkCondition throws, so the
   * -1 is never returned.
   */
  private static int findO3(Molecule nucleicAcid)
  {
    for (int i = 0; i < nucleicAcid.getAtomCount(); i++){
      if (nucleicAcid.getAtom(i).getExtraLabel().equals("O3*")){
        return i;
      }
    }

    checkCondition(false);    
    return -1;
  }
    
  // Format: abbreviation, name, one letter code, heavy atom count, hydrogen count, bond count,
  // then ':'-separated heavy atoms, hydrogens and ','-separated bond lists per heavy atom, ending in '.'

  private static Molecule buildResidue(Hashtable abbrevToId)
  {
    // Consumes the record header. The new type id is the map's current size, which is why records
    // must be built in order.
    readHeader();
    
    int residueTypeId = abbrevToId.size();
    
    abbrevToId.put(abbrev, new Integer(residueTypeId));
    
    // Capacity comes from the header counts, e.g. ALA's "5 5 11" gives 10 atoms and 11 bonds.
    Molecule mol = new Molecule(null, nAtoms+nHydrogens, nBonds);
    mol.setName(abbrev);

    addAtoms(mol, residueTypeId);
    addBonds(mol);
    
    return mol;
  }

  private static void readHeader()
  {  
    // Reads the header tokens in order, e.g. "ALA Alanine A 5 5 11 :" sets abbrev ALA, nAtoms 5,
    // nHydrogens 5 and nBonds 11. The trailing colon is skipped without a check.
    abbrev = tokenizer.nextToken();
    name = tokenizer.nextToken();
    syn = tokenizer.nextToken();
    nAtoms = Integer.parseInt(tokenizer.nextToken());
    nHydrogens = Integer.parseInt(tokenizer.nextToken());
    nBonds = Integer.parseInt(tokenizer.nextToken());
    tokenizer.nextToken(); // ":"
  }
  
  /**
   * Heavy atoms take indices 0 to nAtoms minus 1 in listed order and hydrogens follow. Each atom's
   * full name is taken from the token the reader just consumed, and a colon must follow each
   * block.
   */
  private static void addAtoms(Molecule frag, int residueTypeId)
  {
    for (int i = 0; i < nAtoms; i++) {
      MolAtom atom = readAtom(residueTypeId);
      frag.add(atom);
      String fullResidueAtomLabel = tokenizer.getToken();
      fullResidueAtomLabelToResidueAtomId.put(fullResidueAtomLabel, new Integer(frag.indexOf(atom)));
    }
    
    String sep = tokenizer.nextToken(); //":"
    checkCondition(sep.equals(":"));
    
    for (int i = 0; i < nHydrogens; i++) {
      MolAtom atom = readHydrogen(residueTypeId);
      frag.add(atom);
      String fullResidueAtomLabel = tokenizer.getToken();
      fullResidueAtomLabelToResidueAtomId.put(fullResidueAtomLabel, new Integer(frag.indexOf(atom)));
    }
    
    sep = tokenizer.nextToken(); //":"
    checkCondition(sep.equals(":"));
  }

  private static void addBonds(Molecule frag)
  {
    // Group k, ended by a comma, lists the partners of heavy atom k; the last group ends with a
    // period instead. On entry the last token is the colon from addAtoms, so the first check
    // passes. For ALA, "=O CA ," gives C a double bond to O and a single bond to CA, and the empty
    // group for O adds nothing.
    for (int atomIndex = 0; atomIndex < nAtoms && !tokenizer.getToken().equals("."); atomIndex++) {
      MolBond b = readBond(frag, atomIndex);
      while (b != null) {
        frag.add(b);
        b = readBond(frag, atomIndex);
      }
    }
  
    // Fails if nAtoms groups were read without reaching the record's closing period.
    checkCondition(tokenizer.getToken().equals("."));
  }
  
  private static MolAtom readAtom(int residueTypeId)
  {
    String as = tokenizer.nextToken();
    checkCondition(!as.equals(":"));
    // The first character is the element and the rest the short label. "CA" gives carbon with
    // label "A", while "C", "N" and "O" give an empty label and so get no residue atom id.
    char symbol = as.charAt(0);
    int atomType = getAtomType(symbol);
    checkCondition(atomType != -1);    
    // atom names always start with the atom type symbol
    // the rest of the label is the residue specific atom label
    String residueAtomLabel = as.substring(1);
    MolAtom atom = createAtom(atomType, residueAtomLabel, residueTypeId);
    // Overwrites the short label that createAtom set, so templates carry full PDB names such as
    // "OD1".
    atom.setExtraLabel(as);
    return atom;
  }

  private static int getElementType(String element)
  {
    String e = element.trim();
    // Tries the trimmed string as an element symbol first, otherwise falls back to the untrimmed
    // string's first letter through getAtomType, where any unlisted letter yields 1.
    return PeriodicSystem.isAtomicSymbol(e) ? PeriodicSystem.findAtomicNumber(e) : getAtomType(element.charAt(0));
  }

  private static int getAtomType(char symbol)
  {
    // Letters not listed, including H and the digits that start hydrogen names, map to 1.
    switch (symbol) {
      case 'A':
        return 8; // ambiguous atom, treated as oxygen
      case 'C':
        return 6;
      case 'N':
        return 7;
      case 'O':
        return 8;
      case 'P':
        return 15;
      case 'S':
        return 16;
      default:
        return 1;
    }
  }

  private static MolAtom readHydrogen(int residueTypeId)
  {
    String as = tokenizer.nextToken();
    checkCondition(!as.equals(":"));
    char firstChar = as.charAt(0);
    
    // A name starting with H has no digit prefix. Otherwise its leading digit must be 1 to 3 and
    // must be followed by H.
    int hId = firstChar == 'H' ? 0 : firstChar - '0';
    checkCondition(0 <= hId && hId <= 3);
    checkCondition(hId == 0 || (hId != 0 && as.charAt(1) == 'H'));
    // hydrogen atom names always start with either a letter or a digit
    // the rest of the hydrogen label is the residue specific atom label
    String residueAtomLabel = (hId == 0 ? "" : Integer.toString(hId)) + as.substring(hId == 0 ? 1 : 2);
    MolAtom atom = createAtom(1, residueAtomLabel, residueTypeId);
    atom.setExtraLabel(as);
    return atom;
  }

  private static MolBond readBond(Molecule frag, int atomIndex)
  {
    // A comma or period closes the current heavy atom's group, and returning null ends addBonds'
    // inner loop.
    String na = tokenizer.nextToken();
    if (na.equals(",") || na.equals("."))
      return null;
    
    String otherAtom = na.charAt(0) == '-' || na.charAt(0) == '=' ? na.substring(1) : na;
    // The partner must already be in the current residue's full-name map, or the unboxing throws.
    // Both heavy atoms and hydrogens are there by the time bonds are read.
    int naIndex = ((Integer)fullResidueAtomLabelToResidueAtomId.get(otherAtom)).intValue();
    // '=' prefix: double bond, otherwise single bond
    int bondType = na.charAt(0) == '-' ? 1 : (na.charAt(0) == '=' ? 2 : 1);
    return new MolBond(frag.getAtom(atomIndex), frag.getAtom(naIndex), bondType);
  }

  /**
   * Registers the short label globally, and only a non-empty label gets a residue atom id. The
   * extra label set here stays only for modified residue atoms, because the template readers
   * replace it.
   */
  private static MolAtom createAtom(int atomType, String residueAtomLabel, int residueTypeId)
  {
    MolAtom atom = new MolAtom(atomType);
    extendResidueAtomLabels(residueAtomLabel);
  
    Integer id = (Integer)residueAtomLabelToResidueAtomId.get(residueAtomLabel);
    if (id != null)
      atom.setResidueAtomId(id);
      
    atom.setResidueType(residueTypeId);
    atom.setExtraLabel(residueAtomLabel);
    return atom;
  }
  
  private static void extendResidueAtomLabels(String residueAtomLabel)
  {
    if (residueAtomLabel.length() > 0 && !residueAtomLabelToResidueAtomId.containsKey(residueAtomLabel)){
      // Ids start at 1. Parsing ALA first gives "A" id 1 (CA), "B" 2 (CB), "1B" 3, "2B" 4 and "3B"
      // 5, while "HA" reuses "A".
      Integer id = new Integer(residueAtomLabelToResidueAtomId.size() + 1);
      residueAtomLabelToResidueAtomId.put(residueAtomLabel, id);
    }
  }

  /**
  * Reads partial charges of known PDB residues. Atoms of residues not listed have 0 charges. 
  *
  */     
  public static void readPartialCharges()
  {
    // Sized like residues and replaces any earlier charges, so entries not found in the file read
    // as 0.
    partialCharge = new float[residues.length][];
    
    try{
      String relativeResiduesTxt = "/beldetia/Residues.txt";
      
      // The resource is read as UTF-8 relative to this class through BasicEnvironment.
      InputStream resource = BasicEnvironment.getResourceAsStream(PDBResidues.class, relativeResiduesTxt);
      BufferedReader reader = new BufferedReader(new InputStreamReader(resource, "UTF-8"));
      
      String line = reader.readLine();
      
      while (line != null) {
        // Lines starting with '!' are skipped. Every other line must be at least 28 characters
        // long, and an empty line would throw.
        if (line.charAt(0) != '!'){
          // Fixed columns: atom name in 0 to 2, residue in 4 to 6, charge in 20 to 27.
          String atom = line.substring(0, 3);
          String res = line.substring(4, 7);
          String charge = line.substring(20, 28);
          
          // A malformed charge field throws NumberFormatException, which neither catch clause
          // handles.
          addAtomPartialCharge(atom, res, Float.valueOf(charge).floatValue());
        }
        line = reader.readLine();
      }
      
      reader.close();
    } catch (FileNotFoundException fnf){
      fnf.printStackTrace();
      System.err.println("File Residues.txt is not found or is not readable.");
    } catch (IOException e){
      System.err.println("File Residues.txt is not readable.");
    }
  }

  // Three letter code of residue, or *** for all amino acids.

  private static void addAtomPartialCharge(String atom, String resName, float charge)
  {
    // Names that are not registered and are not "***" are ignored.
    int resTypeId = getResidueTypeId(resName);
    
    if (resTypeId == -1 && !resName.equals("***")) {
      return;
    }
    
    if (resTypeId == -1) { // residue abbreviation is not found
      // "***" is written into each of the 22 amino acid types. Whichever file line comes later
      // wins when a residue-specific entry and a "***" entry name the same atom.
      for (resTypeId = 0; resTypeId < AMINO_ACID_COUNT; resTypeId++){
        setAtomPartialCharge(resTypeId, atom, charge);
      }
    } else {
      setAtomPartialCharge(resTypeId, atom, charge);
    }
  }

  private static void setAtomPartialCharge(int resTypeId, String atom, float charge)
  {
    Molecule residue = getResidue(resTypeId);
    
    // Atom names come from a 3-character field, so "CA " is trimmed to "CA" before lookup.
    if (atom.endsWith(" ")){
      atom = atom.trim();
    }
    
    // Goes through getResidueAtomIndex, so apostrophe and terminal name spellings are
    // standardized, and atoms the template lacks are skipped.
    int ai = getResidueAtomIndex(resTypeId, atom);
    
    if (ai == -1){
      return;
    }
    
    if (partialCharge[resTypeId] == null){
      // Allocated on the first charge for a residue and sized to its atom count, so the residue's
      // other atoms stay at 0.
      partialCharge[resTypeId] = new float [residue.getAtomCount()];
    }
    
    partialCharge[resTypeId][ai] = charge;
  }
  
  private static void checkCondition(boolean cond)
  {
    // Throws a plain RuntimeException. During class loading this makes the static initializer
    // fail, so a malformed residue string stops the class from being used.
    if (!cond){
      throw new RuntimeException("Assertion failed");
    }
  }
}
