package beldetia.naming.s2n;

import beldetia.core.ChemConst;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.Map;

/** Handles a part of the molecule, which contains only a single atom.
 */
class MonoNuclear extends Part {

  /** Constructor. Only this package can create parts.
   */
  MonoNuclear(Molecule m) {
    super(m);
  }

  // Returns the only atom in the part.
  private MolAtom atom() {
    return originalMolecule.getAtom(0);
  }

  /** Returns the charge of the only atom in the part.
   */
  @Override
  int getCharge() {
    return atom().getCharge();
  }

  @Override
  boolean isSalt() {
    // Any element other than carbon counts as a salt part; a lone carbon atom (methane, methyl and
    // its ions) never does.
    return atom().getAtno() != 6;
  }

  @Override
  boolean isAminoAcid() {
    return AminoAcid.isAminoAcid(atom());
  }

  @Override
  String getRewrittenName(boolean entireName) {
    // The whole-name flag is ignored; a single atom is named the same way in either position.
    return rewriteMonoNuclear(getName());
  }

  private String rewriteMonoNuclear(String name) {   // mononuclear parent hydrides
    // Traditional names are looked up before the hydroxide and hydroxyl mappings, so a "phosphane"
    // part becomes "phosphine" only when the option is on.
    if (State.getOptions().traditionalFullNames) {
      String traditionalName = traditionalMononuclearNames.get(name);
      if (traditionalName != null) {
        return traditionalName;
      }
    }
    if (name.equals("oxidanide")) {
      return "hydroxide";
    }
    if (name.equals("oxidanyl")) {
      return "hydroxyl";
    }
    return name;
  }

  private static final Map<String, String> traditionalMononuclearNames = new HashMap<String, String>();
  static {
    traditionalMononuclearNames.put("phosphane", "phosphine");
    traditionalMononuclearNames.put("(\u00b3He)helium", "helium-3");
    traditionalMononuclearNames.put("(\u2074He)helium", "helium-4");
  }

  static final String GROUP = " group";
  @Override
  String getName() {
    MolAtom a = atom();
    int atno = a.getAtno();
    int radicalNum = Chem.radicalCount(a, true);
    if (AminoAcid.isAminoAcid(a)) {
      // An amino acid atom is always named as a one-radical substituent, whatever its real radical
      // count.
      radicalNum = 1;  // P-15(4.36)/(4.42),  -- an exception!
    }
    // A neutral, unsubstituted, non-radical atom with no implicit hydrogens and no mass number is
    // named by its element alone, provided the atomic number is within the periodic table.
    if (radicalNum == 0 && a.getImplicitHcount() == 0 && a.getCharge() == 0 && a.getMassno() ==0 && atno <= PeriodicSystem.getElementCount()) {
      return PeriodicSystem.getName(atno).toLowerCase();
    }
 
    StringBuffer res = new StringBuffer();
    if (Chem.hasNonStandardBondingNumber(a)) {   // P-31.1.4.2.3
      // Lambda notation for a non-standard bonding number goes first; if it is printed, the name
      // must be systematic.
      HeteroAnalyser.printLambda(Chem.getRealValence(a), false, res);
    }
    boolean systematic = false;

    if (res.length() > 0) {
      res.append('-');
      systematic = true;
    }

    // A part cut out of a larger molecule is named as a substituted parent, so common names such
    // as water or ammonia are not used.
    if (SubmoleculeBuilder.globalMolecule() != originalMolecule) { // substituted name
      systematic = true;
    }

    // Hydrogen takes no prefixes; for every other element the prefixes are printed before the
    // hydride check below reads the buffer length.
    if (a.getAtno() != 1) {   // hydrogen will do with no prefixes
      Modifiers mods = new Modifiers(this);
      SimplePart.analyseAtoms(originalMolecule, mods);
      mods.printPrefix(null, null, res);
    }

    int group = ChemConst.getColumn(atno);  // 1..18
    // A neutral hydride of groups 1 to 12 with no prefixes gets an additive name, e.g. two
    // implicit hydrogens give the element name, a space, the multiplier and "hydride".
    if (group >= 1 && group <= 12 && a.getImplicitHcount() > 0 && res.length() == 0  && a.getCharge() == 0) {
      return PeriodicSystem.getName(atno).toLowerCase() + " " + Chem.diMultiplier(a.getImplicitHcount()) + "hydride";
    }
    // A multi-fragment flag (more than one fragment in the global molecule) selects salt-style
    // names such as "sodium" or "hydrate".
    String name = mononuclearName(a, radicalNum, a.getCharge(), systematic, SubmoleculeBuilder.globalMolecule().getFragCount(1) > 1);
    if (res.length() == 0) {
      return name;
    }
    res.append(name);
    return res.toString();
  }

  static String mononuclearName(MolAtom a, int radicalNum, int charge, boolean systematic, boolean multiFragment) {
    int atno = a.getAtno();
    int column = ChemConst.getColumn(atno);
    if (atno == 1) {
      // Only mass numbers 0 to 3 are named; any other value throws. A charge outside -1..1 breaks
      // out of the switch and falls through to the general path.
      switch (a.getMassno()) {
        case 0:
          switch (charge) {
            case -1:
              return "hydride"; // ref. P-72.1
            case 0:
              return "hydrogen";
            case 1:
              return multiFragment ? "hydrogen" : "hydron";
          }
          break;
        case 1:
          switch (charge) {
            case -1:
              return "protide"; // ref. P-72.1.1
            case 0:
              return "protium";
            case 1:
              return "proton";
          }
          break;
        case 2:
          switch (charge) {
            case -1:
              return "deuteride"; // ref. P-72.1.1
            case 0:
              return "deuterium";
            case 1:
              return "deuteron";
          }
          break;
        case 3:
          switch (charge) {
            case -1:
              return "tritide"; // ref. P-72.1.1
            case 0:
              return "tritium";
            case 1:
              return "triton";
          }
          break;
        default:
          throw new S2NRuntimeException.UnexpectedFailure("Unknown hydrogen isotope: " + a.getMassno());
      }
    }
    // Simple cation names apply only inside a multi-fragment salt and only when there is no
    // radical.
    if (radicalNum == 0 && charge > 0 && multiFragment) {
      if (charge == 1) {  // P-55.1(2)
        switch (atno) {
          case 7: // ref. P-72.1
            if (multiFragment) {   // ref. P-72.1.1.4
              return "ammonium";   // ref. P-72.1.1.4 (3), P-72.1.1
            }
            break;
          case 11: // ref. P-15
            return "sodium";
          case 19: // ref. P-15
            return "potassium";
        }
      }
      if (charge == 2 && atno == 20) { // ref. P-15
        return "calcium";
      }
    }
    boolean special = radicalNum != 0 || charge != 0;
    // A radical or charged atom always gets a systematic name, which rules out water, ammonia and
    // the hydrogen halides.
    systematic |= special;
    String root = null;
    // common names, used when they are unambiguous:
    switch (atno) {
      case 6:
        // A carbon radical with charge 0 or +1 gets the stem "meth", so the suffix later makes
        // methyl or methenyl.
        root = radicalNum > 0 && charge >= 0 && charge <= 1 ? "meth" : "methane"; // methyl, methenyl
        break;
      case 7:   // P-55.1, P-62.1.1.3.2 (c2), P-72.1
        if (!systematic) {   // P-54
          return "ammonia";
        }
        // Both the charge argument and the atom's own charge are checked, so a dication keeps
        // "azane" even when the passed charge differs.
        root = special || a.getCharge() >= 2 ? "azane" : "amine";
        break;
      case 8:   // P-15
        if (multiFragment && radicalNum == 0 && charge == 0) {
          return "hydrate";
        }
        if (systematic) {   // P-54
          root = "oxidan";   // P-62.1.1.3.8 (c2), P-72.1
        } else {
          return "water";   // P-55.2, P-14.2(d), Table 5.1, P-62.1.1.3.8 (c1), P-66.1.1.3 and P-66.1.1.4
        }
        break;
      case 9:
        if (!systematic) {
          return "hydrogen fluoride";  // P-62.1.2.2.1 (c2)
        }
        break;
      case 17:
        if (!systematic) {
          return "hydrogen chloride";   // P-62.1.2.2.1 (c2)
        }
        break;
      case 14:          // P-55.1, P-63.1.1.3.3 (c2), P-72.1
      case 32:          // P-55.1, P-63.1.2.3.2 (c2), P-72.1
      case 50:          // P-55.1, P-63.1.3.3.2 (c2), P-72.1
      case 82:          // P-55.1, P-63.1.4.3.2 (c2), P-72.1
        if (radicalNum != 0 && charge == 0) {
          // the a-prefix without its final vowel
          root = Chem.aPrefixForAtom(atno);
          // Drops the final vowel of the a-prefix so a radical suffix can follow directly.
          root = root.substring(0, root.length() - 1);
        }
        break;
      case 16:   // P-62.1.1.3.16 (c), P-74.2
        if (!systematic) {       // P-54
          return "hydrogen sulfide";  // P-55.3, P-62.1.1.3.16 (c1)
        }
        break;
      case 34:   // P-62.1.1.3.18 (c2), P-74.2(d)
        if (systematic) {    // P-54
          root = "selan";    // P-62.1.1.3.18 (c2), P-72.1
        } else {
          return "hydrogen selenide";   // P-52.6(5), P-55.3, P-62.1.1.3.18 (c1)
        }
        break;
      case 35:
        if (!systematic) {
          return "hydrogen bromide";  // P-62.1.2.2.1 (c2)
        }
        break;
      case 52:  // P-62.1.1.3.19 (c2), P-74.2(d)
        if (systematic) {
          root = "tellane";  // P-55.6, P-62.1.1.3.19 (c1), P-72.1
        } else {
          return "hydrogen telluride";  // P-62.1.1.3.19 (c1), P-55.6
        }
        break;
      case 53:
        if (!systematic) {
          return "hydrogen iodide";  // P-62.1.2.2.1 (c2)
        }
        break;
    }

    // Halogen anions, or neutral halogens in a salt, get "-ide" names. A neutral halogen is given
    // "hydro" and treated as charge -1 so the anion suffix is used.
    if (root == null && column == 17 && (charge < 0 || charge == 0 && multiFragment)) { // P-72.1.2
      root = Chem.aPrefixForAtom(atno);
      if (root != null) {
        root = root.substring(0, root.length() - 1);

        if (charge == 0) {
          root = "hydro" + root;
          charge = -1;
        }
      }
    }
    // Cations with charge above 1, or outside columns 13 to 17, get an element name with the
    // charge in parentheses, e.g. charge 2 gives "(2+)"; " ion" is added only for a single
    // fragment.
    if (root == null && charge > 0 && (charge > 1 || column < 13 || column > 17)) { // P-72.1.7 "common names for cations"
      root = MolAtom.nameOf(atno).toLowerCase();

      if (radicalNum == 1) {
        root = Chem.elementNameAsSubstituent(root);  // P-65
      }
      root = root + "(" + charge + "+)";
      if (multiFragment) {
        return root;
      } else {
        return root + " ion";
      }
    }

    if (root == null) {
      root = baseName(a, null, radicalNum == 1, systematic, multiFragment);
    }

    String suffix = Chem.suffix(a, a, true, true, charge); // yl, ylidene, ...
    if (suffix == null) {
      return root;
    }

    StringBuffer res = new StringBuffer(root);
    // The suffix is joined after removing an elided vowel where the two meet.
    Util.appendRemovingVowel(suffix, res);
    return res.toString();
  }

  // Returns the base name of the given single atom.
  static String baseName(MolAtom a, Modifiers modifiers, boolean substituent, boolean systematic, boolean multiFragment) {
    int atno = a.getAtno();
    switch (atno) {
      case 6:      // C
        return "methane";
      case 34:  
        return "selane";
      case 83:         
        return "bismuthane";
      case 7: // Table 5.1, Table 5.3, P-44.3, P16.6.1 , P-55.2 , P-56.1
        if (a.getCharge() >= 2) {    // M-22.3
          return "azane"; // P-56.1
        }
        return "amine";  // P-16.6.1.1 (b)

      case 8: // Table 5.1, Table 5.4, P-48.2, P16.6.1 , P-55.2
        return "oxidane"; // P-51
      case 16: // Table 5.1, Table 5.3, P-51, P-66.1.1.1 (b)
        return "sulfane";  // P-56.1
      case 52:                               // P-74.2
        return "tellane"; // P-74.2(5)
      case 13:         
        return "alumane";
      case 49:
        return "indigane"; // P-64.3.1.4
      case 84:
        return "polane"; // P-74.2(6)
      case 136:   // pseudo atoms named by their alias
        // A pseudo atom is named only if its alias ends in "yl" or is "halogen"; otherwise it
        // throws.
        String alias = a.getAliasstr();
        if (alias.endsWith("yl") || alias.equals("halogen")) {
          return alias;
        }
        throw S2NRuntimeException.UnsupportedStructureException.unsupportedPseudoAtom(atno);

      case 138:
        return GROUP;

      default:
        // Atomic numbers above 118 that have no case of their own are pseudo atoms and cannot be
        // named.
        if (atno > 118) {
          throw S2NRuntimeException.UnsupportedStructureException.unsupportedPseudoAtom(atno);
        }
        String root = null;
        // M.2.2.3.2
        int column = ChemConst.getColumn(atno);
        if (column >= 13 && column <= 17) {
          // 13..17 -> use the a-prefix, see Table 5.3
          root = Chem.aPrefixForAtom(atno);
          if (root != null) {
            root = root + "ne";
          }
        }

        if (root == null) {
          root = MolAtom.nameOf(atno).toLowerCase();
          if (substituent) {                   // P-29.3.b
            root = Chem.elementNameAsSubstituent(root);
            if (modifiers != null) {
              modifiers.noPrintedEnding();
            }
          }
        }
        return root;

      case 134: // R groups, handled below
        break;

      case 135:
        String aminoAcidName = AminoAcid.getAminoAcidName(a);
        if (aminoAcidName != null) {
          return substituent ? AminoAcid.acylName(a) : aminoAcidName;
        }
        if (Canonicalizer.isCoA(a)) {
          // Clears the pending suffixes so no ending is attached after "-CoA".
          if (modifiers != null) {
            modifiers.suffixes.clear();   // avoid endings
          }
          return "-CoA";
        }

        break;
    }
    // R-group atoms and unrecognised 135 atoms reach here; they can only be named as an
    // unspecified substituent, and never when the global molecule defines R groups.
    if (substituent) {
      if (SubmoleculeBuilder.globalMolecule() instanceof RgMolecule && ((RgMolecule) SubmoleculeBuilder.globalMolecule()).getRgroupCount() > 0) {
        throw new S2NRuntimeException.UnsupportedStructureException("R group definitions cannot be named"); // P-68.2.1
      }
      return "substituted";  // P-68.2.2(e)
    } else {
      throw new S2NRuntimeException.UnsupportedStructureException("R group as parent");
    }
  }

  @Override
  boolean parenthesizeSubstituents() {
    // a lone group atom needs no parentheses around its substituents
    if (atom().getAtno() == 138) {
      return false;
    }
    return super.parenthesizeSubstituents();
  }
}
