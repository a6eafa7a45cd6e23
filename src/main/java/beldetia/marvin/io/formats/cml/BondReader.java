/*
 * Turns the string attributes of a CML bond block into integer bond flags, and then builds MolBond
 * objects from parallel lists held in ParsedData. Each small reader clears one bit field of the
 * flags it is given and sets a new value there, so callers can chain them onto one flags word.
 * processBondArrays walks the atom reference, flag and extra-property lists index by index and
 * adds each bond to the molecule. It then applies double bond stereo in a second pass and empties
 * those lists. processBondCorrespondence looks bonds up by zero-based index, so the bonds must
 * already be in the molecule.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility class for reading Bond Block.
 */
public class BondReader {
    

    /**
     * Reads a whitespace-separated list of bond IDs, drops the first character of each token and
     * stores the number minus one, so "b1 b3" yields 0 and 2. A null input gives an empty vector,
     * and a token whose tail is not an integer (such as a lone "b") raises MolFormatException.
     */
    static IntVector readBondList(String elem) throws MolFormatException {
        IntVector blist = new IntVector();
        
        if (elem != null) {
            StringTokenizer st = new StringTokenizer(elem);

            while (st.hasMoreTokens()) {
                String sid = st.nextToken();
                int id = -1;

                try {
                    id = Integer.parseInt(sid.substring(1));
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("unknown bond ID \"" + sid +
                                                 "\"");
                }

                // Subtracting one turns the one-based number into the index that convert later
                // passes to mol.getBond.
                blist.add(id - 1);
            }
        }
        
        return blist;
    }
    
    /**
     * Maps a reacting-center code into the 0x7000 region: 0 gives 0x7000, 4 gives 0x2000, and both
     * 15 and -1 give 0x5000. Any unlisted code leaves flags unchanged. The field is ORed without
     * clearing, so bits already set there combine with the new value. A non-numeric value throws
     * NumberFormatException.
     */
    static int readReactingCenterProperty(String rcValue, int flags) {
        int rcFlags = Integer.parseInt(rcValue);

        switch (rcFlags) {
        case 0:
            flags |= 0x7000;
            break;
        case 1:
            flags |= 0x1000;
            break;
        case 2:
            flags |= 0x6000;
            break;
        case 4:
            flags |= 0x2000;
            break;
        case 8:
            flags |= 0x3000;
            break;
        case 12:
            flags |= 0x4000;
            break;
        case 15:
        case -1:
            flags |= 0x5000;
            break;
        }
        return flags;
    }

    static int readBondTopology(String val, int flags)
            throws MolFormatException {
        // Clearing 0xc00 first makes a later topology replace an earlier one instead of mixing
        // with it; matching is case-sensitive.
        int flags0 = flags & ~0xc00;
        
        if (val.equals("ring")) {
            return flags0 | 0x400;
        }

        if (val.equals("chain")) {
            return flags0 | 0x800;
        }

        throw new MolFormatException("unknown topology \"" + val + 
                "\", must be \"ring\" or \"chain\"");    
    }

    /**
     * Writes into the low four bits (0xf), which bond order and convention also use, so the last
     * of these readers applied wins. SD, SA, DA and Any map to 5, 6, 7 and 0; any other text must
     * be a non-negative integer.
     */
    static int readBondQueryType(String val, int flags)
            throws MolFormatException {
        int flags0 = flags & ~0xf;

        if (val.equals("SD")) {
            return flags0 | 5;
        }
        if (val.equals("SA")) {
            return flags0 | 6;
        }
        if (val.equals("DA")) {
            return flags0 | 7;
        }
        if (val.equals("Any")) {
            return flags0 | 0;
        }

        // The non-negative check throws MolFormatException inside the try, but only
        // NumberFormatException is caught, so that message reaches the caller unchanged.
        try {
            int v = Integer.parseInt(val);
            if (v < 0) {
                throw new MolFormatException(
                        "Bond query type must be non negative number");
            }
            return flags0 | v;
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Unknown query type in bond \"" + val +
                    "\", must be SD, SA, DA, Any or an integer");
        }
    }
    
    /**
     * Also uses the low four bits: "cxn:coord" gives 9, the same value readBondOrder gives
     * "COORD", and "cxn:hydrogen" gives 10. Otherwise the value must parse as an integer, and no
     * sign check is made here.
     */
    static int readBondConvention(String val, int flags)
            throws MolFormatException {
        int flags0 = flags & ~0xf;
        
        if (val.equals("cxn:coord")) {
            return flags0 | 9;
        } else if (val.equals("cxn:hydrogen")) {
            return flags0 | 0xa;
        } else {
            try {
                int v = Integer.parseInt(val);
                return flags0 | v;
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("Bond convention must be cxn:coord or cxn:hydrogen");
            }
        }
    }

    /**
     * Codes are S=1, D=2, T=3, A=4 and COORD=9, else a non-negative integer. For example,
     * readBondOrder("D", 0x12) computes 0x12 & ~0xf = 0x10, then ORs 2 to return 0x12.
     */
    static int readBondOrder(String val, int flags)
            throws MolFormatException {
        int flags0 = flags & ~0xf;

        if (val.equals("S")) {
            return flags0 | 1;
        } else if (val.equals("D")) {
            return flags0 | 2;
        } else if (val.equals("T")) {
            return flags0 | 3;
        } else if (val.equals("A")) {
            return flags0 | 4;
        } else if (val.equals("COORD")) {
            return flags0 | 9;
        } else {
            try {
                int v = Integer.parseInt(val);
                if (v < 0) {
                    throw new MolFormatException(
                            "Bond order must be non negative number");
                }
                return flags0 | v;
            } catch (NumberFormatException ex) {
                throw new MolFormatException(
                "Bond order must be S, D, T, A, COORD or an integer");
            }
        }
    }

    /**
     * Appends each whitespace-separated reference to the caller's list in place and reports
     * whether the attribute was present.
     */
    static boolean readAtomRefs1(String array, List<String> bondAtomRefs1Array) {
        if (array != null) {
            StringTokenizer st = new StringTokenizer(array);
            List<String> refs1 = bondAtomRefs1Array;
            while (st.hasMoreTokens()) {
                String ref1 = st.nextToken();
                refs1.add(ref1);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds one flags word starting from zero and one single-slot extras array per token, so
     * bondFlagsArray and bondXPropsArray grow together. processBondArrays later reads slot 0 of
     * each array as the query property string.
     */
    static boolean readOrder(String array, ParsedData parsedData) throws MolFormatException {
        if (array != null) {
            StringTokenizer st = new StringTokenizer(array);
            IntVector flags = parsedData.bondFlagsArray;
            List<Object[]> xprops = parsedData.bondXPropsArray;
            while (st.hasMoreTokens()) {
                String ord = st.nextToken();
                flags.add(BondReader.readBondOrder(ord, 0));
                xprops.add(new Object[1]);
            }
            return true;
        }
        return false;
    }

    /**
     * Combines comma-separated tokens into one word: C sets 0x80, T 0x40, CTUnspec 0x100 and CARE
     * 0x200. Unknown tokens are ignored, so "C,CARE" gives 0x280.
     */
    static int convertBeldetiaStereo2ToFlags(String val) {
        int f = 0;
        StringTokenizer st = new StringTokenizer(val, ",");

        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals("C")) {
                f |= 0x80;
            } else if (s.equals("T")) {
                f |= 0x40;
            } else if (s.equals("CTUnspec")) {
                f |= 0x100;
            } else if (s.equals("CARE")) {
                f |= 0x200;
            }
        }
        return f;
    }

    /**
     * MDL code 1 becomes 0x10, 6 becomes 0x20, 4 becomes 0x30 and 3 becomes 0xc0; every other code
     * becomes 0.
     */
    static int convertMDLStereoToFlags(int stereo) {
        if (stereo == 1) {
            return 16;
        } else if (stereo == 6) {
            return 32;
        } else if (stereo == 4) {
            return 48;
        } else if (stereo == 3) {
            return 192;
        } else {
            return 0;
        }
    }

    /**
     * The convention name is compared case-insensitively, and an unrecognised one returns flags
     * untouched.
     */
    static int readStereoValue(int flags, String conv, String val) {
        if (conv.equalsIgnoreCase("mdl")) {
            try {
                int v = Integer.parseInt(val);
                v = convertMDLStereoToFlags(v); // 1=up(W) 6=down 4=both
                                                // 3=cis/trans
                if (v == (v & 0x30)) {
                    flags = flags & ~0x30 | v;
                } else if (v == (v & 0x1c0)) {
                    flags = flags & ~0x1c0 | v;
                }
            } catch (NumberFormatException e) {
            }
        } else if (conv.equalsIgnoreCase("BeldeTia")) {
            int v = convertBeldetiaStereo2ToFlags(val);
            // Clears wedge and cis/trans bits together, because the BeldeTia form describes both
            // at once.
            flags = flags & ~0x3f0 | v;
        }

        return flags;
    }

    /**
     * W and H replace the 0x30 field with 0x10 or 0x20. C and T each clear only the other's bit,
     * leaving 0x100 as it was. Any other non-null string leaves flags unchanged.
     */
    static int setStereoValue(int flags, String s) throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("empty <bondStereo> element");
        }

        if (s.equals("W")) {
            flags = flags & ~0x30 | 0x10;
        } else if (s.equals("H")) {
            flags = flags & ~0x30 | 0x20;
        } else if (s.equals("C")) {
            flags = flags & ~0x40 | 0x80;
        } else if (s.equals("T")) {
            flags = flags & ~0x80 | 0x40;
        }
        return flags;
    }
    
    /**
     * Stores s in the last slot of the given array and returns that same array. processDbStereo
     * reads its C or T value from index 4, which is this slot when the array has five entries.
     */
    static String[] readDbBondStereo(String[] reference, String s) throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("empty <bondStereo> element");
        }
        reference[reference.length - 1] = s;
        return reference;
    }

    
    /**
     * Creates the parsed bonds and adds them to the given molecule.
     * @param mol the molecule to add the bonds to
     * @param parsedData the parsed bond arrays
     * @return true if there were any bonds
     * @throws MolFormatException on inconsistent or invalid bond data
     */
    public static boolean processBondArrays(Molecule mol, ParsedData parsedData)
            throws MolFormatException {
        List<String> refs1 = parsedData.bondAtomRefs1Array;
        List<String> refs2 = parsedData.bondAtomRefs2Array;
        IntVector flagsv = parsedData.bondFlagsArray;
        List<Object[]> xpropsv = parsedData.bondXPropsArray;
        List<Integer> propertyId = parsedData.bondPropertyIdArray;
        List<String> propertyKey = parsedData.propertyKey;
        List<Object> propertyValue = parsedData.propertyValue;
        
        // The bond count comes from refs1, and the other three per-bond lists must match it; the
        // property lists are not size-checked.
        int nb = refs1.size();
        
        if (nb == 0) {
            return false;
        } else if (refs2.size() != nb || flagsv.size() != nb || xpropsv.size() != nb) {
            throw new MolFormatException("Bond arrays must have equal size");
        }
        
        Map<String, MolAtom> atomHash = parsedData.idAtomHash;
        
        for (int i = 0; i < nb; i++) {
            String ref1 = refs1.get(i);
            String ref2 = refs2.get(i);
            MolAtom a1 = atomHash.get(ref1);
            MolAtom a2 = atomHash.get(ref2);
            
            // The message names ref1 when both references are missing.
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Atom " + (a1 == null ? ref1 : ref2) + 
                        " does not exist in bond definition " + ref1 + "-" + ref2);
            }
            
            int f = flagsv.get(i);
            Object[] xprops = xpropsv.get(i);
            String qprops = (String) xprops[0];
            
            MolBond b;
            // A query string other than "0" produces a QueryBond built from the text after "str:".
            // The flags parsed for that bond are not passed to it.
            if (qprops != null && !qprops.equals("0")) {
                b = createQueryBond(a1, a2, qprops);
            } else {
                b = new MolBond(a1, a2, f);
            }
            
            // An explicit hydrogen neighbour replaces one implicit hydrogen.
            if (a1.getAtno() == 1) {
                int a2Hcount = a2.getNonQueryImplicitHcount();
                // The > 0 checks keep implicit counts from going negative, and an H-H bond
                // decrements both atoms.
                if (a2Hcount > 0) {
                    a2.setNonQueryImplicitHcount(a2Hcount - 1);
                }
            }
            if (a2.getAtno() == 1) {
                int a1Hcount = a1.getNonQueryImplicitHcount();
                if (a1Hcount > 0) {
                    a1.setNonQueryImplicitHcount(a1Hcount - 1);
                }
            }
            
            // Every property entry is scanned for each bond, and all entries whose ID equals i are
            // applied to it.
            for (int j = 0; j < propertyId.size(); j++) {
                if (propertyId.get(j) == i) {
                    b.putProperty(propertyKey.get(j), propertyValue.get(j));
                }
            }
            
           
            // Rejects a bond equal to any bond already in the molecule, including bonds present
            // before this call. The message shows the bond ID when IDs were read and the atom pair
            // otherwise.
            for (MolBond bond : mol.getBondArray()) {
                if (MolBondUtil.equals(bond, b)) {
                    throw new MolFormatException("Parallel bonds: "
                            + (parsedData.bondIndicesArray.isEmpty() ? ref1 + "-" + ref2
                                    : parsedData.bondIndicesArray.get(i)));
                }
            }
            mol.add(b);
            // Bonds are registered by ID only when the ID list is non-empty, and each is keyed by
            // the i-th ID.
            if (!parsedData.bondIndicesArray.isEmpty()){
               parsedData.idBondHash.put(parsedData.bondIndicesArray.get(i), b);
            }
            
        }
        
        // Double bond stereo refers to other atoms, so it is set
        // after all bonds are created.

        for (int i = 0; i < nb; i++) {
            Object[] xprops = xpropsv.get(i);
            // Only arrays longer than one carry double bond stereo, in slot 1. The i-th bond of
            // mol is taken as the i-th parsed bond, so the pairing matches when the molecule held
            // no bonds before the call.
            if (xprops.length > 1) {
                String[] dbBondStereoProps = (String[]) xprops[1];
                MolBond b = mol.getBond(i);
                int f = processDbStereo(b, dbBondStereoProps, atomHash);
                b.setFlags(f);
            }
        }

        // With these lists empty, a later call sees nb == 0 and returns false; the property and
        // bond ID lists are left as they are.
        refs1.clear();
        refs2.clear();
        flagsv.clear();
        xpropsv.clear();
        return true;
    }

    /**
     * Index 4 set to C gives 128 and T gives 64, and any other value keeps the bond's current
     * flags. Otherwise the value returned by transformCT for the atoms named at indices 0 and 3
     * replaces the 0x1c0 field.
     */
    static int processDbStereo(MolBond b, String[] dbBondStereoProps, Map<String, MolAtom> atomHash) {
        int f = b.getFlags();
        if (dbBondStereoProps != null){
            String[] refs = dbBondStereoProps;
            
            int stereo = (refs[4].equals("C")) ? 128 
                    : (refs[4].equals("T")) ? 64 : 0;
            
            if (stereo != 0) {
                MolAtom a1 = atomHash.get(refs[0]);
                MolAtom a4 = atomHash.get(refs[3]);
                int stereoFlag = b.transformCT(a1, a4, stereo);
                f = f & ~0x1c0 | stereoFlag;
            }
        }
        return f;
    }

    public static void processBondCorrespondence(Molecule mol, ParsedData parsedData)
            throws MolFormatException {
        Map<String, Sgroup> sghash = parsedData.atomSgroupRefHash;
        Map<String, IntVector> bondListHash = parsedData.bondListIdHash;
        Map<String, IntVector> correspondenceHash = parsedData.correspondenceIdHash;
        
        // Only repeating-unit Sgroups that have both a correspondence list and a bond list under
        // the same key are changed.
        Iterator<String> it = sghash.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Sgroup sg = sghash.get(key);
            if (sg instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
                IntVector crsList = correspondenceHash.get(key);
                IntVector bondList = bondListHash.get(key);
                
                if (crsList != null && bondList != null) {
                    // Without a correspondence list or with repeated bond IDs in the bond list,
                    // four bonds are read as head and tail crossing bonds.
                    if (crsList.size()==0 || bondList.asUnmodifiableList().stream().distinct().count() != bondList.size()){
                        // Exactly four bonds are needed here: the first two become head crossing
                        // bonds and the last two tail crossing bonds, and any other count sets
                        // nothing.
                        if (bondList.size() == 4) {
                            List<MolBond> l = convert(bondList,mol);
                            srusg.setHeadCrossingBonds(new MolBond[]{l.get(0),l.get(1)});
                            srusg.setTailCrossingBonds(new MolBond[]{l.get(2),l.get(3)});
                        }
                    }else {
                        // Both index lists are turned into bond lists and passed as a pair.
                        srusg.addCrossingBonds(convert(crsList,mol),convert(bondList, mol));
                    }
                }
            }
        }
    }
    
    /**
     * Looks up each index with mol.getBond. An IndexOutOfBoundsException from that lookup is
     * rethrown as MolFormatException with the original as its cause.
     */
    static List<MolBond> convert(IntVector bondList, Molecule mol)
            throws MolFormatException {
        List<MolBond> convertedList = new ArrayList<MolBond>();
        int nb = bondList.size();
        try {
            for (int i = 0; i < nb; i++) {
                int id = bondList.get(i);
                convertedList.add(mol.getBond(id));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new MolFormatException("Reference to non-existing bond index "
                    + "in input in bond reference list", e);
        }
        return convertedList;
    }

    static MolBond createQueryBond(MolAtom a1, MolAtom a2, String qprops)
            throws MolFormatException {
        // Only a "str:" prefix is accepted, and the rest of the text goes to the QueryBond
        // constructor.
        if (qprops.startsWith("str:")) {
            return new QueryBond(a1, a2, qprops.substring(4));
        } else {
            throw new MolFormatException("Error in bond definition: invalid mrvQueryProps \"" +
                    qprops + "\"");
        }

    }

}
