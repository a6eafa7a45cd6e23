package beldetia.naming.s2n;

import beldetia.naming.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * (Part of) a group consisting of a single atom of O,S,Se,Te. Also includes
 * amines and negatively and positively charged structures with halogens,
 * O, S, Se or Te. Double-bonded groups count, too.
 */
class SimpleGroup extends CharacteristicGroup {

  /** Atomic number. */
  int atno;

  /**
   * Checks if the given atom is a group belonging to this class (single bond).
   *
   * @param atom the atom to check
   * @return {@code true} or {@code false}
   */
  static boolean isGroup(final MolAtom atom) {
    return isGroupAtomSingleBond(atom) && atom.getBondCount() <= 1;
  }

  /**
   * Checks the validity of a single bonded O, S, Se, Te, N or halogen atom;
   * only N may carry a charge (of +1 or -1).
   *
   * @param atom the atom
   * @return {@code true} if this atom can be part of this group
   */
  private static boolean isGroupAtomSingleBond(final MolAtom atom) {
    int atno = atom.getAtno();
    // A charged atom is accepted only if it is nitrogen with charge +1 or -1. For example, O- is
    // rejected, while N+ and N- pass.
    if (atom.getCharge() != 0 && (atno != 7 || Math.abs(atom.getCharge()) != 1)) {
      return false;
    }
    return atno == 8 || atno == 16 || atno == 34 || atno == 52 ||
           atno == 7 || Chem.isHalogen(atom);
  }

  /**
   * Checks if the given atom is a group belonging to this class (double bond).
   *
   * @param atom the atom to check
   * @return {@code true} or {@code false}
   */
  static boolean isGroup2(final MolAtom atom) {
    return isGroupAtomDoubleBond(atom) && atom.getBondCount() == 1;
  }

  /**
   * Checks the validity of a neutral double bonded S, Se, Te or N atom.
   *
   * @param atom the atom
   * @return {@code true} if this atom can be part of this group
   */
  private static boolean isGroupAtomDoubleBond(final MolAtom atom) {
    int atno = atom.getAtno();
    if (atom.getCharge() != 0) {
      return false;
    }
    // Oxygen (8) is not in this double-bond list.
    return atno == 16 || atno == 34 || atno == 52 || atno == 7;
  }

  /**
   * Returns a group (or {@code null}, if {@code root}'s atom is not a group).
   *
   * @param root the start atom of the lookup (which should not be included
   *      in the part)
   * @param radical the radical atom of the potential group
   * @return {@link beldetia.naming.s2n.SimpleGroup},
   *      {@link beldetia.naming.s2n.Halogen}, or {@code null}
   */
  static Part lookup(final MolAtom root, final MolAtom radical) {
    if (isGroup(root, radical)) {
      return create(root, radical);
    }
    return null;
  }

  /**
   * Checks whether there is a group starting with the given radical atom.
   *
   * @param root the root atom for this lookup, which should not be included
   *      in the part
   * @param radical the radical atom to check
   * @return {@code true} if the check is successful
   */
  private static boolean isGroup(final MolAtom root, final MolAtom radical) {
    // Only nitrogen can pass, so this lookup never yields a Halogen.
    if (radical.getAtno() != 7) {
      return false; // not amine
    }
    // The root and radical must be bonded, because the bond type is read without a null check.
    final MolBond bond = root.getBondTo(radical);

    // if 'radical' is the start atom of the group, check its atom / bond
    // type compatibility
    switch (bond.getType()) {
      case 1 : /* single bond */
        if (!isGroupAtomSingleBond(radical)) {
          return false;
        }
        break;
      case 2 : /* double bond */
        if (!isGroupAtomDoubleBond(radical)) {
          return false;
        }
        break;
      default:
          return false;
    }

    // do the outgoing bonds make sense?
    for (MolBond other : radical.getBondArray()) {
      if (other == bond) {
        continue;
      }

      // ring-bond
      if (Chem.isRingBond(other)) {
        return false;
      }

      switch (radical.getAtno()) {
        case 7 :
          if (bond.getType() == 1 && // single bond
              other.getType() == 2) { // double bond
            return false;
          }
          MolAtom nextAtom = other.getOtherAtom(radical);
          if (nextAtom.getAtno() != 6) {
            return false;
          }
          break;
        default:
          return false;
      }
    }
    return true;
  }

  /**
   * Returns part for the given group.
   *
   * @param root group origin atom
   * @param atom the group atom
   * @return new part or, in case of halogens, a new {@link Halogen} instance
   */
  static Part create(final MolAtom root, final MolAtom atom) {
    if (Chem.isHalogen(atom)) {
      return new Halogen(root, atom);
    } else {
      return new SimpleGroup(root, atom);
    }
  }

  /**
   * Returns part for the given group.
   *
   * @param rootBond bond that connects the radical atom to the parent
   * @param atom the group atom
   * @return new part or, in case of halogens, a new {@link Halogen} instance
   */
  static Part create(final MolBond rootBond, final MolAtom atom) {
    // This variant has no root atom, so the Halogen gets null as its root.
    if (Chem.isHalogen(atom)) {
      return new Halogen(null, atom);
    } else {
      return new SimpleGroup(rootBond, atom);
    }
  }

  /**
   * The atom of the group.
   *
   * @return atom of the group
   */
  MolAtom getAtom() {
    return radical;
  }

  /**
   * Returns the total charge of the entire group.
   *
   * @return charge of the group
   */
  int getGroupCharge() {
    return getAtom().getCharge();
  }

  /**
   * Constructor (singly bonded group).
   *
   * @param root the atom of the original multiple group
   * @param atom the single terminal atom of the sub-group (e.g. the O atom of
   *        the sulfonic group)
   */
  SimpleGroup(final MolAtom root, final MolAtom atom) {
    super(root);
    this.radical = atom;
    // The bond to the root defines the group's bond type, so atom must be bonded to root.
    setRootBond(root.getBondTo(atom));
    atno = atom.getAtno();
  }

  /**
   * Constructor (single sub-group of a multiple group).
   *
   * @param rootBond the bond which connects the radical atom to the parent
   * @param atom the single terminal atom of the sub-group (e.g. the O atom of
   *        the sulfonic group)
   */
  SimpleGroup(final MolBond rootBond, final MolAtom atom) {
    super(null);
    this.radical = atom;
    setRootBond(rootBond);
    atno = atom.getAtno();
  }

  @Override
  String getPrefixNameEnd() {
    switch (atno) {
      case 7 /* nitrogen */ :
        String res = aminePrefix();
        if (res != null) {
          return res;
        }
        break;
      case 8 /* oxygen */ :
        return getType() == 2 ? "oxo" : "hydroxy";
      case 16 /* sulphur */ :
        // The bond type indexes Chem.substituentEnding, so it must lie within that array.
        return "sulfan" + Chem.substituentEnding[getType()];
      case 34 /* selenium */ :
        return "selan" + Chem.substituentEnding[getType()];
      case 52 /* tellurium */ :
        return "tellan" + Chem.substituentEnding[getType()];
    }
    // Nitrogen without an amine prefix and any element other than N, O, S, Se or Te end here.
    throw new S2NRuntimeException.UnexpectedFailure("Unsupported suffix: #" + atno +
        " charge:" + getGroupCharge() + " bond:" + getType());
  }

  /**
   * Returns the suffix of the N(H)-containing groups but not the parent
   * (<i><b>NH<sub>3</sub>+</b>yl</i>, azanylidene etc).
   * Also contains traditional names for the positively charged groups.
   *
   * @return the prefix, or {@code null} if there is none
   */
  private String aminePrefix() {
    // Charges -2 and -1 are named directly and +1 goes on to the bond-type names. Any charge
    // outside -2..1 gives null.
    switch (getGroupCharge()) {
      case -2 :
        return getType() == 1 ? "azanediidyl" : "azanediidylene";
      case -1 :
        return getType() == 1 ? "azanidyl" : "azanidylene";
      case 0 :
        switch (Chem.effectiveRadicalCount(radical, true)) {
          case 0 :
            return getType() == 1 ? "amino" : "imino";
          case 1 :
            if (getType() == 1) {
              return "aminyl";
            }
            // fall through
          case 2 :
            if (getType() == 1) {
              return "azanylidene";
            }
            break;
          default :
            break;
        }
        break;
      case 1 :
        break;
      default :
        return null;
    }
    switch (getType()) {
      case 1 :
        return State.getOptions().traditionalGroups ? "ammonio" : "azaniumyl";
      case 2 :
        return State.getOptions().traditionalGroups ? "iminio" : "iminiumyl";
      case 3 :
        return "azaniumylidyne";
    }
    return null;
  }

  @Override
  boolean isKetone() {
    return getType() == 2 && (atno == 8 || atno == 16 || atno == 34 || atno == 52);
  }

  @Override
  int suffixJuniority() {
    // Ketones that are not named as suffixes rank -1, before any seniority is computed.
    if (isNonSuffixKetone()) {
      return -1;
    }
    if (atno == 7) {
      if (getGroupCharge() != 0) {
        return 2 * ionSeniority(radical);
      }
      // The class depends on bond order. A singly bonded neutral N uses class 19, while a singly
      // bonded chalcogen below uses class 17 with its atomic number.
      return 2 * GroupDictionary.Structure.seniority(18 + getType(), 0, 0);
    }
    return 2 * GroupDictionary.Structure.seniority(18 - getType(), 0, atno);
  }

  /**
   * Returns seniority for free ions like NH<sub>3</sub><sup>+</sup>.
   * Does not care about higher order bonds.
   *
   * @param atom the N, O, S, Se, Te atom
   * @return seniority
   */
  static int ionSeniority(final MolAtom atom) {
    // Anions use seniority class 4. Every other charge, including 0, uses class 6.
    int seniorityClass = atom.getCharge() < 0 ? 4 : 6;
    return GroupDictionary.Structure.seniority(seniorityClass, Chem.seniority(atom.getAtno()), 0);
  }

  /**
   * Prints the isotope number of the given radical atom.
   *
   * @param atom the atom to check
   * @param name the name to print
   * @return isotope name
   */
  static String printIsotope(final MolAtom atom, final String name) {
    // Mass number 0 means no isotope label. For example, mass 18 on O with name "ol" gives
    // "(18O)ol", with the digits in superscript when the unicode option is set.
    if (atom == null || atom.getMassno() == 0) { // no isotope
      return name;
    }
    final StringBuilder res = new StringBuilder();
    res.append("(");
    if (State.getOptions().unicode) {
      res.append(TextUtils.unicodeSuperscriptNumber(atom.getMassno()));
    } else {
      res.append(atom.getMassno());
    }
    res.append(atom.getSymbol());
    res.append(")");
    res.append(name);
    return res.toString();
  }

  @Override
  String getSuffixName() {
    // Only the suffix name carries the isotope label, while the parent name is used bare.
    return printIsotope(getAtom(), getSuffixNameStem(false));
  }

  @Override
  String getParentName() {
    return getSuffixNameStem(true);
  }

  /**
   * Returns the suffix name stem.
   *
   * @param asParent whether this part is a parent group
   * @return suffix name stem
   */
  private String getSuffixNameStem(final boolean asParent) {
    // Doubly bonded O, S, Se and Te get fixed stems. Doubly bonded N continues to the imine base,
    // and any other element throws.
    if (getType() == 2) {
      switch (atno) {
        case 7  :
          break;
        case 8  :
          return "one";
        case 16 :
          return "thione";
        case 34 :
          return "selone";
        case 52 :
          return "tellone";
        default:
          throw new S2NRuntimeException.UnexpectedFailure("Unsupported suffix: #" + atno);
      }
    }
    String base = getBase(asParent);
    return substituents(base, false, !asParent);
  }

  /**
   * Adds the suffix from the radical atom, if such suffix exists (e.g. the
   * 'diyl' from the methandiyl etc).
   *
   * @param base base of a suffix that will be added after this radical suffix
   * @return suffixed base
   */
  private String addRadicalSuffix(final String base) {
    String suffix = Chem.suffix(radical, radical, true, true);
    if (suffix != null) {
      StringBuffer sb = new StringBuffer(base);
      Util.appendRemovingVowel(suffix, sb);
      return sb.toString();
    }
    return base;
  }

  /**
   * Returns 'ol', 'ene', 'ane' etc for a group-with-amine.
   *
   * @param asParent whether we are naming a parent substituent
   * @return base name
   */
  private String getBase(final boolean asParent) {
    String base;
    switch (atno) {
      case 7   :
        int charge = getGroupCharge();
        if (Chem.isRadical(radical)) {
          base = aminePrefix();
        } else {
          if (getType() == 2) { // neutral imine
            base = "imine";
          } else {
            // Only a charged nitrogen named as parent becomes "azane". For example, charge +1 as
            // parent gives "azane", while charge 0 gives "amine".
            base = charge == 0 || !asParent ? "amine" : "azane";
          }
          base = addRadicalSuffix(base);
        }
        return base;
      case 8  : // oxygen
        return addRadicalSuffix(asParent ? "oxidane" : "ol");
      case 16 : // sulphur
        return addRadicalSuffix(asParent ? "sulfane" : "thiol");
      case 34 : // selenium
        return addRadicalSuffix(asParent ? "selane" : "selenol");
      case 52 : // tellurium
        return addRadicalSuffix(asParent ? "tellane" : "tellurol");
      default :
        throw new S2NRuntimeException.UnexpectedFailure("Unsupported suffix: #" + atno);
    }
  }

  @Override
  boolean isAmine() {
    return atno == 7;
  }

  @Override
  boolean complex() {
    // The bond count is read from the atom in the full molecule, not from the part's copy, so more
    // than one bond there means the group continues.
    if (SubmoleculeBuilder.originalAtom(getAtom()).getBondCount() > 1) {
      return true;
    }
    return super.complex();
  }

  @Override
  protected String getSpecialLocant() {
    // A negative repeatedPrimes means no special locant.
    if (repeatedPrimes >= 0) {
      return getAtom().getSymbol() + Util.primes(repeatedPrimes);
    }
    return null;
  }
}
