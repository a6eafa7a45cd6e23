/*
 * Gathers everything that changes how one name part is spelled (saturation and indicated hydrogen,
 * double and triple bonds, chirality and E/Z stereo, substituent prefixes, principal suffix
 * groups, charge suffixes and isotopes) and uses it both to rank candidate numberings and to print
 * the part. Builders feed it through the add methods and findSuffixGroup, which picks the most
 * senior groups, moves their inner substituents here and sets ending, endingCount and
 * suffixLocants. compare applies the ranking rules in a fixed order and returns a negative value
 * when the first numbering gives the lower locants. printPrefix, printSuffix and printEnding then
 * write the chosen numbering into a StringBuffer, and getFullName prepends any stereo held back.
 * getSubstituents rewrites and sorts the substituent list in place, so indexes into it line up
 * with printed names only after that call.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.naming.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * This class store informations that modify the name of its part.
 * The modifications may be:<br>
 * - saturated atoms: hydro, dehydro and indicated hydrogen<br>
 * -  multiple or charged bonds between two atoms. Chain bonds, when both atoms are in the chain
 * are also stored in this class<br>
 * - chirality<br>
 * - substituents and suffix group affecting the name of the part. Substituent affecting another part
 * of the name are not stored here<br>
 * - suffixes<br>
 * - isotopes<br>
 * It also knows how to order itself, if two <code>Modifier</code>s belonging to different
 * {@link Numbering Numbering}s.<br>
 */
class Modifiers extends NumberingComparator {
  /** The name part to be modified. */
  Part part;

  /**
   * Creates a <code>Modifiers</code> belonging to a part.
   */
  Modifiers(Part part) {
    // Each Modifiers works on exactly one part, which supplies the atoms, the original molecule
    // and rules such as needsLocants used throughout.
    this.part = part;
  }


  /* *****************************          SATURATION        ************************************ */
  /* *****************************   INDICATED AND =O =S =NH  ************************************ */

  /**
   * The atoms that can possess indicated hydrogen.
   * It also possesses =O =S =NH.
   */
  private final ArrayList<int[]> saturatedAtomGroups = new ArrayList<int[]>();

  /**
   * Add atoms to contain indicated hydrogen or =O or =S or =NH
   */
  void addSaturatedAtoms(int[] saturatedAtoms) {
    // Each array stays its own group, because analyseSaturatedAtoms pairs hydro locants only
    // within one group and may stop after the first group.
    saturatedAtomGroups.add(saturatedAtoms);
  }

  /**
   * The atoms that have become unsaturated.
   */
  private final ArrayList<int[]> desaturatedAtomGroups = new ArrayList<int[]>();

  /**
   * Add atoms that have become unsaturated.
   */
  void addDesaturatedAtoms(int[] desaturatedAtoms) {
    // Groups are kept apart so their locants are sorted group by group when dehydro locants are
    // collected.
    desaturatedAtomGroups.add(desaturatedAtoms);
  }

  /**
   * All the saturated atoms taken together.
   */
  private int[] saturatedAtoms = null;

  boolean hasDesaturatedAtoms() {
    return !desaturatedAtomGroups.isEmpty();
  }

  int[] getDehydroAtoms() {
    // Null rather than an empty array signals that no atom was desaturated; otherwise all groups
    // are joined into one index array.
    if (desaturatedAtomGroups.isEmpty()) return null;
    return Util.flatten(desaturatedAtomGroups);
  }

  /**
   * The locants where hydro prefixes must be added.
   * Temporary variable used only in printing Part.
   */
  private IntVector hydro;

  /**
   * The locants where dehydro prefixes must be added.
   * Temporary variable used only in printing Part.
   */
  private IntVector dehydro;

  /**
   * The locants where indicated hydrogen must be added.
   * Temporary variable used only in printing Part.
   */
  private IntVector indicated;


  /* *****************************             UNSATURATION       ****************************** */
  /* *****************************  MULTIPLE AND CHARGED BONDS    ****************************** */

  /**
   * The pair of atoms between which there are double bonds.
   * Positions are refer to the original molecule.
   */
  IntVector bonds2 = new IntVector();

  /**
   * The pair of atoms between which there are triple bonds.
   * Positions are refer to the original molecule.
   */
  IntVector bonds3 = new IntVector();


  /* *****************************************      CHIRALITY        ****************************** */

  /**
   * Pairs of atom index and chirality.
   */
  IntVector chiralAtoms = new IntVector();

  /**
   * Chirality value that is not printed.
   */
  private static final int CHIRALITY_EITHER = 24;


  /* *****************************            SUBSTITUENTS       ****************************** */

  /**
   * Substituents could be assigned directly to a part or they belong to this <code>Modifiers</code>
   * object. Substituent affecting the real parent of the current part is not handled here.
   */
  ArrayList<Substituent> substituents;

  /** Retained name replacing the part name and its suffix, e.g. "aniline". */
  private String retainedNameAndSuffix;

  /** Retained name replacing the whole name, e.g. "anisole". */
  private String fullRetainedName;

  /**
   * Returns the substituent at the given index.
   */
  Substituent substituent(int index) { return substituents.get(index); }


  /* *****************************              SUFFIX       ****************************** */

  /**
   * The suffixes along with the atom the suffix belongs to.
   * Only suffixes like -ium and -ylium.
   */
  ArrayList<Suffix> suffixes = new ArrayList<Suffix>();

  /**
   * Represents a suffix radical or charge onto an atom.
   */
  static class Suffix {
    /**
     * The atom that acquired the radical or charge.
     * Positions are refer to the original molecule.
     */
    int atom;

    /**
     * The name of the suffix. It can be "ium", "ylium", "ide" or "uide".
     */
    String suffix;

    Suffix(int atom, String suffix) {
      this.atom = atom;
      this.suffix = suffix;
    }
  }

  /**
   * Records a charge or radical suffix on an atom.
   */
  void addCumulativeSuffix(int atom, String suffix) {
    if (suffix == null) return;
    suffixes.add(new Suffix(atom, suffix));
  }

  /* *****************************           ISOTOPE       ****************************** */

  /**
   * An isotope and the atoms where it occurs.
   */
  static class Isotope implements Comparable<Isotope> {
    /**
     * Atomic number; together with massno it identifies the nuclide, so atoms carrying the same
     * one share a single Isotope object.
     */
    int atno;

    int massno;

    /**
     * Every place the isotope occurs; addIsotope appends here instead of creating a second Isotope
     * for the same element and mass number, and the count drives the subscript printed by
     * printIsotopes.
     */
    IntVector locations = new IntVector();

    @Override
    public String toString() {
      // The mass number is written before the element symbol, as Unicode superscript digits when
      // the unicode option is on and as plain digits otherwise.
      return superscript(massno) + PeriodicSystem.getSymbol(atno);
    }

    private static String superscript(int number) {
      if (State.getOptions().unicode)
        return TextUtils.unicodeSuperscriptNumber(number);
      return Integer.toString(number);
    }

    private static String subscript(int number) {
      if (State.getOptions().unicode)
        return TextUtils.unicodeSubscriptNumber(number);
      return Integer.toString(number);
    }

    /**
     * Compares two isotopes by element symbol, then by mass number.
     */
    public int compareTo(Isotope that) {
      // This natural order is the one the binary search in addIsotope relies on, so the isotope
      // list must be in this order whenever an isotope is added.
      return compareTo(that, false);
    }

    /**
     * Compares two isotopes.
     * If sortForLocants is true, isotopes are ordered by decreasing atomic number,
     * then by decreasing mass number. Otherwise they are ordered by element symbol,
     * then by increasing mass number.
     */
    public int compareTo(Isotope that, boolean sortForLocants) {
      // With sortForLocants the heavier element comes first: for atno 6 against atno 1 the result
      // is 1 - 6 = -5, so atno 6 sorts before atno 1.
      if (sortForLocants) {
        if (atno == that.atno)
          return that.massno - massno;
        return that.atno - atno;
      }
      // Without sortForLocants, isotopes of one element are ordered by rising mass number, so mass
      // 2 before mass 3, and different elements by the string order of their symbols.
      if (atno == that.atno)
        return massno - that.massno;
      return PeriodicSystem.getSymbol(atno).compareTo(PeriodicSystem.getSymbol(that.atno));
    }
  }

  /**
   * Adds an isotope at the given atom of the part.
   */
  void addIsotope(int atom, int isotope) {
    // The atomic number is read from the part's own atom at that index, so 'atom' must be a valid
    // index into the part.
    addIsotope(atom, part.getAtom(atom).getAtno(), isotope);
  }

  /**
   * Sorted by atno and isotope number.
   */
  private List<Isotope> isotopes;

  /**
   * Adds an isotope with the given atomic number and mass number at the given locant.
   */
  void addIsotope(int locant, int atno, int massno) {
    Isotope isotope = new Isotope();
    isotope.atno = atno;
    isotope.massno = massno;
    // The list is created lazily; isotopes == null is how isEmpty, compare and printIsotopes tell
    // that no isotope exists.
    if (isotopes == null) {
      isotopes = new ArrayList<Isotope>();
      isotopes.add(isotope);
    } else {
      // A hit means an Isotope with the same element and mass number already exists and only gets
      // the new locant; otherwise the new isotope is inserted at the point binarySearch encodes as
      // -(insertion point) - 1, so a return of -3 inserts at index 2 and the list stays sorted.
      int index = Collections.binarySearch(isotopes, isotope);
      if (index >= 0) {
        isotope = isotopes.get(index);
      } else {
        index = -(index + 1);
        isotopes.add(index, isotope);
      }
    }
    isotope.locations.add(locant);
  }

  /**
   * Concatenates the locations of every isotope in list order without sorting; it must only be
   * called when isotopes is not null.
   */
  int[] getAllIstopeLocants() {
    IntVector res = new IntVector();
    for (Isotope i : isotopes)
      res.addAll(i.locations);
    return res.toArray();
  }

  /**
   * Translates each isotope's locations through the numbering and sorts them per isotope, so the
   * result holds the first isotope's locants in rising order, then the second's; compare chooses
   * the list order just before calling it.
   */
  int[] getAllIstopeLocants(int[] numbering, int[] primes) {
    IntVector res = new IntVector();
    for (Isotope i : isotopes) {
      int[] locants = Util.locants(numbering, primes, i.locations.toArray());
      Arrays.sort(locants);
      res.addAll(new IntVector(locants));
    }
    return res.toArray();
  }


  /* *****************************        MISCELLANEOUS FUNCTIONS    *************************** */
  /* ***********************************************************************************************/

  int numberOfBonds() {
    // Bonds count only when the part prints them as ene or yne suffixes; each bond takes two
    // entries, so four entries in bonds2 and two in bonds3 make three bonds.
    if (!part.printBondsAsSuffixes()) return 0;
    return (bonds2.size() + bonds3.size()) / 2;
  }

  boolean hasNoBonds() {
    return numberOfBonds() == 0;
  }

  boolean isEmpty() {
    // Every kind of modification must be absent; bonds also count as absent when the part does not
    // print them as suffixes.
    return saturatedAtomGroups.isEmpty() && desaturatedAtomGroups.isEmpty() && hasNoBonds() &&
        substituents == null &&
        ending == null &&
        retainedNameAndSuffix == null &&
        suffixes.isEmpty() &&
        chiralAtoms.isEmpty() &&
        isotopes == null;
  }

  boolean noLocatedSubstituents() {
    // Returns false as soon as any substituent has a non-negative root, that is an atom index in
    // the part; negative roots are codes and do not count.
    if (substituents == null) return true;
    int i = substituents.size();
    while (--i >= 0) {
      if (substituent(i).root >= 0) return false;
    }
    return true;
  }

  boolean hasAlwaysLocatedSubstituents() {
    if (substituents == null) return false;
    int i = substituents.size();
    while (--i >= 0) {
      final Substituent s = substituent(i);
      // Detached substituents never force locants.
      if (s.isDetached()) continue;
      // A plain atom root, or the -899 root that addSubstituents gives unrooted prefixes, needs no
      // locant as long as it has no extra locant; any other negative root, or any extra locant,
      // makes locants mandatory.
      if (s.root >= 0 || s.root == -899) {
        if (s.extraLocant == null)
          continue;
      }
      return true;
    }
    return false;
  }

  boolean needsSubstituentLocants() {
    // When no substituent demands locants, the part's own rule decides.
    if (hasAlwaysLocatedSubstituents())
      return true;
    return part.needsLocants();
  }

  /**
   * Finds what suffix must be printed.
   */
  void findSuffixGroup(Molecule m, IntVector roots, ArrayList<Part> substituents) {
    // Two passes over the candidate parts: the first finds the lowest positive suffix juniority
    // and counts in endingCount how many candidates share it, the second makes every candidate
    // with that juniority a suffix group owned by this part. For example juniorities 5, 3, 3 give
    // bestJuniority 3 and endingCount 2.
    int bestJuniority = Integer.MAX_VALUE;

    // Groups are chosen only while no ending is set and the part can take a suffix; the two
    // rewrites at the end run in either case.
    if (ending == null && part.canHaveSuffix()) {
      int i = substituents.size();
      while (--i >= 0) {
        Part substituent = substituents.get(i);
        if (substituent == null)
          continue;
        // Once a charge suffix such as ium is present, only charged candidates take part in the
        // juniority search.
        if (suffixes.size() > 0 && !substituent.hasCharge())
          continue;
        int juniority = substituent.suffixJuniority();
        // Zero or negative juniority marks a candidate that can't be a suffix.
        if (juniority > 0 && juniority <= bestJuniority) {
          if (juniority < bestJuniority) {
            endingCount = 1;
          } else {
            endingCount++;
          }
          bestJuniority = juniority;
        }
      }

      int j = substituents.size();
      while (--j >= 0) {
        Part substituent = substituents.get(j);
        if (substituent == null)
          continue;
        if (substituent.suffixJuniority() != bestJuniority)
          continue;
        CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
        if (suffixGroups == null) {
          suffixGroups = new ArrayList<CharacteristicGroup>();
        }
        suffixGroups.add(suffixGroup);
        // The group's atoms are handed to this part as owner, so later lookups treat them as
        // belonging to it.
        GroupMatch.setOwners(suffixGroup.atoms, part);
        // With one or two groups the group keeps its carbon atom; with three or more on a chain,
        // the root recorded for the group is moved to the index of its alternate root within the
        // original chain.
        if (suffixGroup.eatCarbon) {
          if (endingCount <= 2) {
            suffixGroup.eatCarbon = false;
          } else {
            if (suffixGroup.alternateRoot!=null && part instanceof Chain) {
              // carbo group at a branch of the chain can be named differently
              roots.set(j, Util.indexOf(suffixGroup.alternateRoot, ((Chain)part).originalChain));
            }
          }
        }
      }
    }

    // Groups that did not become suffixes are replaced by systematic branches, and a benzene with
    // a single amine suffix gets its retained name.
    rewriteSystematicSubstituents(roots, substituents);
    rewriteSuffix();
  }


  /**
   * Moves the most senior substituents into the suffix groups.
   */
  void findSuffixGroup() {
    // Works on substituents already attached here: the chosen groups are taken out of substituents
    // instead of an external list.
    if (substituents == null)
      return;

    if (!part.canHaveSuffix()) {
      return;
    }

    int bestJuniority = Integer.MAX_VALUE;

    // Same juniority search as the other overload, with endingCount counting ties.
    for (Substituent s : substituents) {
      Part substituent = s.part;
      if (suffixes.size() > 0 && !substituent.hasCharge())
        continue;
      int juniority = substituent.suffixJuniority();
      if (juniority > 0 && juniority <= bestJuniority) {
        if (juniority < bestJuniority) {
          endingCount = 1;
        } else {
          endingCount++;
        }
        bestJuniority = juniority;
      }
    }


    IntVector suffixLocants = null;
    int i = substituents.size();
    // Walking backwards keeps remove(i) from shifting entries not yet visited.
    while (--i >= 0) {
      Substituent s = substituents.get(i);
      Part substituent = s.part;
      int juniority = substituent.suffixJuniority();
      if (juniority != bestJuniority)
        continue;
      substituents.remove(i);
      CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
      if (suffixGroups == null) {
        suffixGroups = new ArrayList<CharacteristicGroup>();
      }
      suffixGroups.add(suffixGroup);
      GroupMatch.setOwners(suffixGroup.atoms, part);
      // The third argument counts earlier chosen groups on the same root; addSuffixSubstituents
      // turns it into primes on the extra locants, so a second group on the same atom gets rank 1.
      addSuffixSubstituents(suffixGroup, s.root,
          suffixLocants == null ? 0 : suffixLocants.count(s.root));
      // Only groups with a real root contribute a suffix locant; unrooted ones are still suffix
      // groups.
      if (s.hasRoot) {
        if (suffixLocants == null)
          suffixLocants = new IntVector();
        suffixLocants.add(s.root);
      }
    }

    // The ending is registered only when at least one chosen group was located; suffixLocants then
    // lists their roots in the order found here.
    if (suffixLocants != null) {
      registerSuffix();
      this.suffixLocants = suffixLocants.toArray();
    }
  }

  /**
   * Stereo descriptors of double bonds belonging to suffix groups.
   */
  private IntVector ezBondStereo = null;

  private void addSuffixSubstituents(CharacteristicGroup g, int groupRoot, int groupRank) {
    // The group's own chirality and E/Z stereo move to this part, since the group is no longer
    // printed as a separate substituent; addChiralAtom drops zero and CHIRALITY_EITHER values.
    addChiralAtom(Chem.getChirality(g.radical));
    if (g.ezBond != null) {
      addEZBondStereo(Canonicalizer.getStereo(g.ezBond.getAtom1(), g.ezBond.getAtom2()));
    }
    // A group without substituents contributes only its stereo.
    if (g.substituents == null)
      return;
    int s = g.substituents.length;
    while (--s >= 0) {
      Part p = g.substituents[s];
      // Plain hydrogens stay with the group; every other substituent moves here and its slot in
      // the group is nulled so it is not named twice.
      if (p.isHydrogen())
        continue;
      g.substituents[s] = null;
      int locant;
      // The extra label of the substituent's root atom becomes its locant; when the suffix is
      // located and no label exists, the atom symbol is used instead.
      String label = p.root.getExtraLabel();
      if (label == null && !hasUnlocatedSuffix()) {
        label = p.root.getSymbol();
      }
      String extraLocant = null;
      // No label uses the hetero-atom locant of the root; a single suffix group turns the label
      // into a group locant code; several groups keep the numeric group root and carry the label
      // as extra locant, with Util.primes(groupRank) appended unless the label is a single space.
      if (label == null) {
        locant = Part.heteroLocant(p.root);
      } else if (endingCount == 1) {
        locant = Util.groupLocant(label);
      } else {
        locant = groupRoot;
        extraLocant = label;
        if (!label.equals(" ")) {
          extraLocant += Util.primes(groupRank);
        }
      }
      addSubstituent(true, locant, extraLocant, p);
      // Counted so getNumberOfLocants can leave these out; they are placed through their suffix
      // group.
      indirectSubstituents++;
    }
  }

  void addEZBondStereo(int stereo) {
    // These stereo values have no atom positions; getPositions adds them with zero locants when
    // listing cis/trans bonds.
    if (ezBondStereo == null) {
      ezBondStereo = new IntVector();
    }
    ezBondStereo.add(stereo);
  }

  void rewriteSystematicSubstituents(IntVector roots, ArrayList<Part> substituents) {
    // Runs backwards so branches appended at the end are never revisited and removals do not
    // disturb unvisited indexes.
    int i = substituents.size();
    while (--i >= 0) {
      if (!(substituents.get(i) instanceof CharacteristicGroup))
        continue;
      CharacteristicGroup g = (CharacteristicGroup) substituents.get(i);
      // Only non-suffix groups that have a group definition but no prefix name are replaced by
      // systematic acyclic branches.
      if (!isSuffix(g) && g.group != null && g.prefixName == null) {
        Part systematic;
        int a = g.atoms.length;
        // Labels on the group's atoms are cleared first so the systematic branch does not inherit
        // group locants.
        while (--a >= 0) {
          g.atoms[a].clearExtraLabel();
        }
        // Without an alternate root, one branch from the root towards the radical replaces the
        // group at the same index.
        if (g.alternateRoot == null) {
          systematic = new Acyclic(
              g.originalMolecule, null, g.root, g.radical, State.getState().topologyAnalyser).branch();
          substituents.set(i, systematic);
        } else {
          // With an alternate root the group is removed and one branch is built per neighbour of
          // the root, skipping the alternate root and neighbours not found in the original
          // molecule; each branch reuses the removed root index, so roots and substituents stay
          // parallel.
          int root = roots.remove(i);
          substituents.remove(i);
          int neighb = g.root.getBondCount();
          while (--neighb >= 0) {
            MolAtom start = g.root.getLigand(neighb);
            start = SubmoleculeBuilder.localAtom(start, g.originalMolecule);
            if (start == g.alternateRoot || start == null) continue;
            systematic = new Acyclic(
                g.originalMolecule, null, g.root, start, State.getState().topologyAnalyser).branch();
            roots.add(root);
            substituents.add(systematic);
          }
        }
      }
    }
  }

  boolean isSuffix(CharacteristicGroup g) {
    // A group counts as suffix when its juniority equals that of the first suffix group; false
    // when there are no suffix groups.
    return suffixGroups != null && suffixGroupsJuniority() == g.suffixJuniority();
  }

  void addSubstituents(int[] roots, Part[] substituents) {
    // Adds ready-made parts with their root indexes: parts matching the suffix juniority hand
    // their inner substituents to this part, the rest become prefixes. With roots null every
    // prefix gets the -899 root and suffix content root -1.
    int bestJuniority = Integer.MAX_VALUE;
    IntVector suffixLocants = null;
    if (suffixGroups != null) {
      bestJuniority = suffixGroupsJuniority();
      if (roots != null) suffixLocants = new IntVector();
    }

    int i = substituents.length;
    while (--i >= 0) {
      Part substituent = substituents[i];
      if (substituent == null) continue;
      if (substituent.suffixJuniority() == bestJuniority) {
        CharacteristicGroup g = (CharacteristicGroup) substituent;
        // The rank counts suffix groups already recorded at the same root, so each group on a
        // shared atom gets its own prime count.
        addSuffixSubstituents(g, roots == null ? -1 : roots[i],
            suffixLocants == null ? 0 : suffixLocants.count(roots[i]));
        if (suffixLocants != null) {
          suffixLocants.add(roots[i]);
        }
      } else {
        // A prefix takes the extra label of its root atom as extra locant, or none when the part
        // has no root atom.
        String extraLocant =
            substituent.root == null ? null : substituent.root.getExtraLabel();
        addSubstituent(true, roots == null ? -899 : roots[i],
            extraLocant, substituent);
      }
    }
    // Needs suffixGroups chosen earlier, for example by findSuffixGroup; the ending and any suffix
    // prefix come from the first group.
    if (suffixGroups != null) {
      registerSuffix();
      addSuffixPrefix();
    }
    // suffixLocants is replaced only when roots were given and at least one suffix group was seen.
    if (suffixLocants != null && suffixLocants.size() > 0) {
      this.suffixLocants = suffixLocants.toArray();
    }
    // The substituent set changed, so the part's cached prefix name is reset.
    part.resetPrefixName();
  }

  private boolean hasGeminal(Part[] substituents, int bestJuniority, int[] roots) {
    // Reports whether two parts of the best juniority share a root index; fewer than two parts
    // can't share one.
    if (substituents.length < 2) return false;
    IntVector suffixLocants = new IntVector();
    int i = substituents.length;
    while (--i >= 0) {
      Part substituent = substituents[i];
      if (substituent == null)
        continue;
      if (substituent.suffixJuniority() != bestJuniority)
        continue;
      if (suffixLocants.indexOf(roots[i]) != -1) {
        return true;
      }
      suffixLocants.add(roots[i]);
    }
    return false;
  }

  void addSubstituent(int root, Part substituent) {
    addSubstituent(true, root, null, substituent);
  }

  void addPrefix(final String prefix) {
    // The anonymous part only supplies a fixed name; it has no atom, root 0 and no located root,
    // so it prints as an unlocated prefix.
    addSubstituent(false, 0, null, new Part((MolAtom)null) {
      String getName() { return prefix; }
    });
  }

  /**
   * @param extraLocant locant in brackets such as "N"
   */
  private void addSubstituent(boolean hasRoot, int root, String extraLocant,
      Part substituent) {
    // A hydrogen substituent with a mass number is not named as a prefix; it becomes an isotope of
    // atomic number 1 at the root.
    if (substituent.isHydrogen()) {
      int isotope = substituent.getAtom(0).getMassno();
      if (isotope != 0) {
        addIsotope(root, 1, isotope);
        return;
      }
    }
    substituent.setParent(part);
    // Root codes: -900 marks a detached substituent through a single-space extra locant; -899 with
    // an extra locant that maps to a group locant takes that code; otherwise negative roots count
    // as located and -899 as unlocated.
    if (root == -900) {
      extraLocant = " ";
    } else if (root == -899 && Util.groupLocant(extraLocant) != null) {
      root = Util.groupLocant(extraLocant);
    } else {
      hasRoot |= root < 0;
      hasRoot &= root != -899;
    }
    // A negative root whose extra locant is a single space is never located.
    hasRoot &= root >= 0 || !" ".equals(extraLocant);

    if (substituents == null) {
      substituents = new ArrayList<Substituent>();
    }
    substituents.add(new Substituent(substituent, this, root, hasRoot, extraLocant));
    part.resetPrefixName();
  }

  /**
   * Returns the names of the substituents in sorted order.
   */
  List<String> getSubstituents() {
    // Null means no substituents; rewriteSubstituents turns an emptied list back into null.
    if (substituents == null) return Collections.emptyList();

    // The rewrite may remove every substituent, so the null check is repeated.
    rewriteSubstituents();
    if (substituents == null) return Collections.emptyList();

    // The field list itself is sorted, so substituent(i) matches names.get(i) until the list
    // changes again; printSubstituents and sortMultipleSubstituents depend on that.
    Substituent.sort(substituents);
    ArrayList<String> substituentNames = new ArrayList<String>(substituents.size());
    for (int i = 0; i < substituents.size(); i++)
      substituentNames.add(substituent(i).getName());
    return substituentNames;
  }

  private void rewriteSuffix() {
    if (suffixGroups == null)
      return;
    // Only a benzene part whose single suffix group is an amine is renamed; group charge 0, +1 and
    // -1 give aniline, anilinium and anilinide, and any other charge keeps the systematic name.
    if (endingCount == 1 && part.isBenzene() && suffixGroup(0).isAmine()) {
      SimpleGroup amine = (SimpleGroup)suffixGroup(0);
      if (amine.getGroupCharge() == 0)
        retainedNameAndSuffix = "aniline";
      else if (amine.getGroupCharge() == 1)
        retainedNameAndSuffix = "anilinium";
      else if (amine.getGroupCharge() == -1)
        retainedNameAndSuffix = "anilinide";
    }
  }

  /**
   * Rewrites the substituents: retained names, oxo groups merged into the ending,
   * indirect substituents removed and substituents named as suffixes.
   */
  private void rewriteSubstituents() {
    // A benzene without suffix or ending whose only substituent is named methoxy prints as
    // anisole; printPrefix then prints nothing else.
    if (suffixGroups == null && ending == null &&
        part.isBenzene() && substituents != null && substituents.size() == 1) {
      String substituentName = substituents.get(0).getName();
      if (substituentName.equals("methoxy")) {
        fullRetainedName = "anisole";
      }
    }

    // The oxo merge runs before indirect substituents are dropped, and substituents that become
    // endings are looked for last.
    rewriteChainSubstituents();
    removeIndirectSubstituents();
    findSubstituentsNamedAsSuffixes();

    // An emptied list becomes null so every null check elsewhere means no substituents.
    if (substituents != null &&  substituents.size() == 0)
      substituents = null;
  }

  /**
   * On chains, an oxo substituent at the root of the suffix group is merged
   * into an "oyl" ending.
   */
  private void rewriteChainSubstituents() {
    if (!(part instanceof Chain)) return;
    // With one suffix locant or none, an oxo on the same atom as the suffix group's root turns the
    // ending into 'oyl' followed by the group's name.
    if (suffixGroups != null && (suffixLocants == null || suffixLocants.length <= 1)) {
      for (Iterator<Substituent> it = substituents.iterator(); it.hasNext(); ) {
        Substituent substituent = it.next();
        if (substituent.part.root == suffixGroup(0).root) {
          if ("oxo".equals(substituent.getName())) {
            // Removing through the iterator keeps the scan valid while the list shrinks.
            it.remove();
            setEnding("oyl" + suffixGroup(0).getName());
          }
        }
      }
    }
  }

  private void removeIndirectSubstituents() {
    // Marking and removal are separate passes: every substituent's part first sees the full list
    // and may flag entries through toRemove, then flagged entries are dropped from the end so
    // indexes stay valid.
    int i = substituents.size();
    while (--i >= 0) {
      Substituent substituent = substituent(i);
      substituent.part.removeSubstituents(substituents);
    }
    int j = substituents.size();
    while (--j >= 0) {
      Substituent substituent = substituent(j);
      if (substituent.toRemove)
        substituents.remove(j);
    }
  }

  private void findSubstituentsNamedAsSuffixes() {
    // Applies only without suffix groups, to a chain named with the 'yl' ending whose radical atom
    // is carbon, atomic number 6.
    if (suffixGroups != null) return;
    if ("yl".equals(ending) && part instanceof Chain &&
        part.radical.getAtno() == 6) {
      int radical = part.originalMolecule.indexOf(part.radical);
      int i = substituents.size();
      while (--i >= 0) {
        Substituent s = substituent(i);
        // Only substituents on the radical atom itself can merge into the ending.
        if (s.root != radical) continue;
        String name = s.getName();
        String newEnding = null;
        // Each doubly bonded prefix maps to an acyl-type ending; an oxo on the radical carbon of
        // an ethyl chain gives ending 'oyl', which writeSpecialEndings prints as acetyl.
        if (name.equals("oxo")) {
          newEnding = "oyl";
        } else if (name.equals("sulfanylidene")) {
          newEnding = "thioyl";
        } else if (name.equals("imino")) {
          newEnding = "imidoyl";
        } else if (name.equals("hydrazinylidene")) {
          newEnding = "hydrazonoyl";
        } else if (name.equals("selanylidene")) {
          newEnding = "selenoyl";
        } else if (name.equals("telluranylidene")) {
          newEnding = "telluroyl";
        }
        if (newEnding != null) {
          substituents.remove(i);
          ending = newEnding;
          // The merged ending sits at the radical atom, so its locant is not printed.
          omitSuffixLocant = true;
        }
      }
    }
  }

  static String preSuffix(String suffix) {
    // Returns the leading bracketed text including the closing bracket, so '(ab)cd' gives '(ab)';
    // null when the text does not start with '(' or the bracket is never closed.
    if (!suffix.startsWith("("))
      return null;
    int close = suffix.indexOf(')', 1);
    if (close == -1)
      return null;
    return suffix.substring(0, close + 1);
  }

  /**
   * Sets the ending from the suffix name of the suffix groups.
   * It must be called after all suffix groups were found.
   */
  void registerSuffix() {
    // Only the first suffix group is read, since all share its juniority; a leading bracketed part
    // is split off, the rest may be shortened, and both are joined again.
    String suffix = suffixGroup(0).getSuffixName();
    String preSuffix = preSuffix(suffix);
    suffix = (preSuffix == null ? suffix : suffix.substring(preSuffix.length()));
    // The 'carbo' forms are reduced to chain forms only for chains with at most two suffix groups
    // that contain carbon; 'carboxylic acid' becomes 'oic acid' and 'carbaldehyde' becomes 'al'.
    if (canRemoveCarboFromSuffix() && suffix.startsWith("carb")) {
      if (suffix.equals("carboxylic acid")) {
        suffix = "oic acid";
      } else if (suffix.equals("carboxylic acidium")) {
        suffix = "oic acidium";
      } else if (suffix.equals("carboxylate")) {
        suffix = "oate";
      } else if (suffix.equals("carbaldehyde")) {
        suffix = "al";
      } else if (suffix.equals("carbothialdehyde") ||
                 suffix.equals("carboselenaldehyde") ||
                 suffix.equals("carbotelluraldehyde")) {
        // Cuts the leading 'carbo' and trailing 'dehyde': 'carbothialdehyde' has 16 characters, so
        // substring(5, 10) gives 'thial'.
        suffix = suffix.substring(5, suffix.length() - 6);
      } else if (suffix.equals("carboximidic acid")) {
        suffix = "imidic acid";
      } else if (suffix.equals("carboximidate")) {
        suffix = "imidate";
      } else if (suffix.equals("carbohydrazonic acid")) {
        suffix = "hydrazonic acid";
      } else if (suffix.equals("carbohydrazonate")) {
        suffix = "hydrazonate";
      } else if (suffix.equals("carboperoxoic acid")) {
        suffix = "peroxoic acid";
      } else if (suffix.equals("carbothioic S-acid")) {
        suffix = "thioic S-acid";
      } else if (suffix.equals("carbothioic O-acid")) {
        suffix = "thioic O-acid";
      } else if (suffix.equals("carboselenothioic S-acid")) {
        suffix = "selenothioic S-acid";
      } else if (suffix.equals("carbodithioic acid")) {
        suffix = "dithioic acid";
      } else if (suffix.equals("carboimidothioic acid")) {
        suffix = "imidothioic acid";
      } else if (suffix.equals("carboxamide")) {
        suffix = "amide";
      } else if (suffix.equals("carboxamidium")) {
        suffix = "amidium";
      } else if (suffix.equals("carboxamidylium")) {
        suffix = "amidylium";
      } else if (suffix.equals("carboximidamide")) {
        suffix = "imidamide";
      } else if (suffix.startsWith("carbo") &&
                 (suffix.endsWith("acid") ||
                  suffix.endsWith("amide") ||
                  suffix.endsWith("hydrazide") ||
                  suffix.endsWith("oate") ||
                  suffix.startsWith("carbonitril"))) {
        // Generic rule: the five characters 'carbo' are cut, so 'carbohydrazide' becomes
        // 'hydrazide'.
        suffix = suffix.substring(5);
      } else if (suffix.startsWith("carbonyl") && suffix.endsWith("ide")) {
        // The first six characters become 'o': 'carbonyl chloride' becomes 'oyl chloride'.
        suffix = 'o' + suffix.substring(6);
      }
    }
    // Locant -1 means the ending has no atom index of its own; this setter also resets the cached
    // prefix name.
    setEnding(-1, preSuffix == null ? suffix : (preSuffix + suffix));
  }

  private boolean canRemoveCarboFromSuffix() {
    // More than two suffix groups, or a part that is not a chain, keep the 'carbo' form.
    if (endingCount > 2 || !(part instanceof Chain))
      return false;
    MolAtom[] chain = ((Chain)part).originalChain;
    int i = chain.length;
    while (--i >= 0) {
      if (chain[i].getAtno() == 6)
        return true;
    }
    return false;
  }

  private void addSuffixPrefix() {
    // The group definition may carry a prefix printed before the substituents; a single group uses
    // it unchanged.
    String suffixPrefix = (suffixGroup(0).group == null) ? null :
      suffixGroup(0).group.suffixPrefix;
    if (suffixPrefix == null)
      return;
    if (endingCount == 1) {
      this.suffixPrefix = suffixPrefix;
      return;
    }
    String head;
    // For several groups a leading 'N-' becomes one N per group with primes, a dash, the
    // multiplier and the rest: with two groups 'N-x' gives 'N' + Util.primes(0) + ',N' +
    // Util.primes(1) + '-' + Chem.diMultiplier(2) + 'x'.
    if (suffixPrefix.startsWith("N-")) {
      head = "N";
      suffixPrefix = suffixPrefix.substring(2);
    } else {
      head = null;
    }
    StringBuilder res = new StringBuilder();
    if (head != null) {
      for (int i = 0; i < endingCount; i++) {
        if (i > 0) res.append(',');
        res.append(head).append(Util.primes(i));
      }
      res.append('-');
    }
    res.append(Chem.diMultiplier(endingCount));
    res.append(suffixPrefix);
    this.suffixPrefix = res.toString();
  }

  /**
   * Sorts the locants of substituents having the same name.
   */
  void sortMultipleSubstituents(int[] locants) {
    // 'locants' must be parallel to the sorted names; within each run of equal names the locants
    // are sorted ascending, so names [a, a, b] with locants [5, 2, 1] become [2, 5, 1].
    List<String> substituents = getSubstituents();
    for (int i = 0; i < substituents.size(); ) {
      String name = substituents.get(i);
      int start = i;
      do {
        i++;
      } while (i < substituents.size() && name.equals(substituents.get(i)));
      Arrays.sort(locants, start, i);
    }
  }


  /* *****************************         COMPARING        ****************************** */
  /* *****************************      THE MODIFIERS       ***************************************/

  @Override
  int compare(int[] numbering1, int[] numbering2) {
    // Negative prefers numbering1, positive numbering2, zero means no rule separates them.
    return compare(numbering1, null, numbering2, null);
  }

  int compare(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
    S2NOptions options = State.getOptions();

    int diff;

    // The flattened saturated atoms are computed on the first comparison and reused afterwards.
    if (saturatedAtoms == null)
      saturatedAtoms = Util.flatten(saturatedAtomGroups);
    int[] saturatedLocants1 = Util.locants(numbering1, primes1, saturatedAtoms);
    int[] saturatedLocants2 = Util.locants(numbering2, primes2, saturatedAtoms);

    // The option places the indicated hydrogen rule first or after stereo; the other saturation
    // rules move with it.
    if (options.minimizeSaturatedAtomsFirst) {
      diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
      if (diff != 0)
        return diff;
    }

    // 1. low locant for the radical ending
    diff = compareRadicalLocants(numbering1, primes1, numbering2, primes2);
    if (diff != 0) return diff;

    // 2. low locants to all other atoms eligible for suffix
    if (!suffixes.isEmpty()) {
      // ylium and uide atoms are compared first, then the others, as a set and then point by
      // point.
      int[] atoms = getSuffixAtomsInLocantPriorityOrder();
      int[] locants1 = getLocants(numbering1, primes1, atoms);
      int[] locants2 = getLocants(numbering2, primes2, atoms);
      diff = Util.setComparison(locants1, locants2);
      if (diff != 0) return diff;
      diff = Util.pointToPointComparison(locants1, locants2);
      if (diff != 0) return diff;
    }

    // 3. suffix locants
    diff = compareSuffixLocants(numbering1, primes1, numbering2, primes2);
    if (diff != 0) return diff;


    // 4. low locants to all multiple bonds
    long[] positions1 = getPositions(numbering1, primes1);
    long[] positions2 = getPositions(numbering2, primes2);

    // After sorting, positions[0] is the counter of non-consecutive bond locant pairs when all
    // locants are non-negative; fewer such pairs wins, so -1 against -2 gives 1 - 2 = -1,
    // preferring numbering1.
    diff = (int) (-positions1[0] + positions2[0]);
    if (diff != 0) return diff;

    // Then all double and triple bond positions as a set, then double bonds alone.
    diff = Util.setComparison(positions1, positions2);
    if (diff != 0) return diff;

    positions1 = getPositions2(numbering1, primes1);
    positions2 = getPositions2(numbering2, primes2);

    diff = Util.setComparison(positions1, positions2);
    if (diff != 0) return diff;

    if (options.minimizeSaturatedAtomsFirst) {
      diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
      if (diff != 0) return diff;

      // Prime counts of the saturated atoms are compared only for numberings with primes.
      if (primes1 != null) {
        diff = Util.setComparison(
            Util.apply(primes1, saturatedAtoms),
            Util.apply(primes2, saturatedAtoms));
        if (diff != 0) return diff;
      }

      if (!desaturatedAtomGroups.isEmpty()) {
        int[] desaturatedAtoms1 = Util.locants(numbering1, primes1, Util.flatten(desaturatedAtomGroups));
        int[] desaturatedAtoms2 = Util.locants(numbering2, primes2, Util.flatten(desaturatedAtomGroups));
        diff = Util.setComparison(desaturatedAtoms1, desaturatedAtoms2);
        if (diff != 0)
          return diff;
      }
    }

    // 5. low locants to all substituents
    getSubstituents(); // Collecting all the substituents
    if (substituents != null) {
      // Roots are taken in sorted substituent order and translated by both numberings.
      int[] substituents1 = Substituent.getSortedRoots(substituents);
      int[] s1 = Util.locants(numbering1, primes1, substituents1);
      int[] s2 = Util.locants(numbering2, primes2, substituents1);
      diff = Util.orderedComparison(s1, s2);
      if (diff != 0) return diff;
      // Locants are sorted within runs of equal names before the point-to-point comparison, which
      // then compares in name order.
      sortMultipleSubstituents(s1);
      sortMultipleSubstituents(s2);
      diff = Util.pointToPointComparison(s1, s2);
      if (diff != 0) return diff;

      // Last substituent rule: extra locants gathered in locant order and compared alphabetically.
      List<String> extraLocants1 = sortExtraLocants(s1, numbering1);
      List<String> extraLocants2 = sortExtraLocants(s2, numbering2);
      diff = Util.alphabeticalPointToPointComparison(extraLocants1, extraLocants2);
      if (diff != 0) return diff;
    }

    // 6. Isotopes
    if (isotopes != null) {
      // First all isotope locants together, then isotopes in locant-priority order.
      int[] isotopeLocants = getAllIstopeLocants();
      diff = Util.orderedComparison(Util.locants(numbering1, primes1, isotopeLocants),
          Util.locants(numbering2, primes2, isotopeLocants));
      if (diff != 0) return diff;
      // The temporary order puts heavier elements first; the finally block restores natural order,
      // which addIsotope's binary search requires, even when a comparison throws.
      try {
        // Listing the first listed isotopes' locant first, then the second one, etc.
        Collections.sort(isotopes, sortIsotopesForLocants);
        diff = Util.pointToPointComparison(
            getAllIstopeLocants(numbering1, primes1),
            getAllIstopeLocants(numbering2, primes2));
        if (diff != 0) return diff;
      } finally {
        Collections.sort(isotopes);
      }
    }


    // 7. the locant lists and low locants to stereocenters compared
    int[][] stereoDescriptors1 = getStereoDescriptors(numbering1, primes1);
    int[][] stereoDescriptors2 = getStereoDescriptors(numbering2, primes2);
    int[] locants1 = stereoDescriptors1[0];
    int[] locants2 = stereoDescriptors2[0];
    int[] descriptors1 = stereoDescriptors1[1];
    int[] descriptors2 = stereoDescriptors2[1];

    diff = Util.pointToPointComparison(locants1, locants2);
    if (diff != 0) return diff;
    diff = Util.pointToPointComparison(descriptors1, descriptors2);
    if (diff != 0) return diff;

    // When saturation is not ranked first, its rules come last, in the same order as the early
    // block.
    if (!options.minimizeSaturatedAtomsFirst) {
      diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
      if (diff != 0)
        return diff;

      diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
      if (diff != 0) return diff;

      if (primes1 != null) {
        diff = Util.setComparison(
            Util.apply(primes1, saturatedAtoms),
            Util.apply(primes2, saturatedAtoms));
        if (diff != 0) return diff;
      }

      if (!desaturatedAtomGroups.isEmpty()) {
        int[] desaturatedAtoms1 = Util.locants(numbering1, primes1, Util.flatten(desaturatedAtomGroups));
        int[] desaturatedAtoms2 = Util.locants(numbering2, primes2, Util.flatten(desaturatedAtomGroups));
        diff = Util.setComparison(desaturatedAtoms1, desaturatedAtoms2);
        if (diff != 0) return diff;
      }
    }

    return 0;
  }

  /**
   * Sorts isotopes by decreasing atomic number, then by decreasing mass number.
   */
  private static final Comparator<Isotope> sortIsotopesForLocants =
      new Comparator<Isotope>() {
        public int compare(Isotope isotope1, Isotope isotope2) {
          return isotope1.compareTo(isotope2, true);
        }
      };

  private int[] getSuffixAtomsInLocantPriorityOrder() {
    // Walking backwards, ylium and uide atoms are inserted at the front and others appended;
    // suffixes [ium at a, ylium at b, ide at c] give [b, c, a].
    IntVector res = new IntVector();
    for (int i = suffixes.size(); --i >= 0;) {
      Suffix s = suffixes.get(i);
      if ("ylium".equals(s.suffix) || "uide".equals(s.suffix)) {
        res.add(0, s.atom);
      } else {
        res.add(s.atom);
      }
    }
    return res.toArray();
  }

  private int compareIndicatedHydrogen(int[] saturatedLocants1, int[] saturatedLocants2) {
    // Only an odd count of saturated atoms is compared here, by lowest locant: [3, 1, 2] against
    // [2, 4, 5] gives 1 - 2 = -1. Both arrays are sorted in place; even counts give 0.
    if ((saturatedAtoms.length % 2) == 1) {
      Arrays.sort(saturatedLocants1);
      Arrays.sort(saturatedLocants2);
      return saturatedLocants1[0] - saturatedLocants2[0];
    } else {
      return 0;
    }
  }

  private int compareRadicalLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
    // Applies only when an ending is set with a real atom index; the numbering giving that atom
    // the lower locant wins.
    if (ending != null && endingLocant >= 0) {
      return Util.locant(endingLocant, numbering1, primes1)
          - Util.locant(endingLocant, numbering2, primes2);
    } else {
      return 0;
    }
  }

  private int compareSuffixLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
    // Needs both suffix groups and located suffix atoms; otherwise no difference.
    if (suffixGroups == null || suffixLocants == null)
      return 0;
    int[] l1 = Util.locants(numbering1, primes1, suffixLocants);
    int[] l2 = Util.locants(numbering2, primes2, suffixLocants);
    return Util.setComparison(l1, l2);
  }

  List<String> sortExtraLocants(int[] locants, int[] numbering) {
    // For each non-negative locant, primes are stripped and every substituent with a non-negative
    // root numbered the same adds its extra locant, which may be null; negative locants add
    // nothing.
    ArrayList<String> res = new ArrayList<String>();
    for (int i = 0; i < locants.length; i++) {
      // Getting the substituent with the given locant.
      int locant = locants[i];
      if (locant >= 0) {
        locant = Util.getNumber(locant);
        int s = substituents.size();
        while (--s >= 0) {
          Substituent sub = substituent(s);
          if (sub.root < 0)
            continue;
          if (numbering[sub.root] == locant) {
            res.add(sub.extraLocant);
          }
        }
      }
    }
    return res;
  }

  /**
   * Returns the positions of the double bonds.
   */
  long[] getPositions2(int[] numbering, int[] primes) {
    // Double bonds only, without the non-consecutive counter, but with stereo marks where the part
    // prints them.
    return getPositions(bonds2, numbering, primes, false);
  }

  /**
   * Returns the positions of all the double and triple bonds.
   */
  long[] getPositions(int[] numbering, int[] primes) {
    // Unlike getPositions2, the result starts with the non-consecutive counter and carries no
    // stereo marks.
    return getAllPositions(bonds2, bonds3, numbering, primes);
  }

  /**
   * The saturated atoms in this part in the given numbering.
   */
  void analyseSaturatedAtoms(int[] numbering, int[] primes) {
    // The three vectors are rebuilt on each call, so they hold only the numbering last passed in.
    hydro = new IntVector();
    indicated = new IntVector();
    dehydro = new IntVector();

    if (!desaturatedAtomGroups.isEmpty()) {
      // Dehydro locants are sorted group by group and concatenated; printPrefix sorts them again
      // before printing.
      for (int[] desaturatedAtoms : desaturatedAtomGroups) {
        int[] locants = Util.locants(numbering, primes, desaturatedAtoms);
        Arrays.sort(locants);
        dehydro.addAll(locants);
      }
    }

    if (saturatedAtomGroups.size() == 0)
      return;
    outer:
    for (int[] saturatedAtoms : saturatedAtomGroups) {
      int[] locants = Util.locants(numbering, primes, saturatedAtoms);
      Arrays.sort(locants);
      // When hydro prefixes are allowed or the molecule is fully saturated, locants are paired
      // from the top.
      if (!part.noHydro() || SaturationAnalyser.isSaturated(part.originalMolecule)) {
        // Two neighbours with equal prime counts become a hydro pair, the rest get indicated
        // hydrogen: [1, 2, 3] gives hydro 3 and 2 and indicated 1.
        for (int i = locants.length; --i >= 0; ) {
          /*
           * going top-down, if two consecutive locants have the same prime symbols
           * then we add hydro for both of them
           */
          if (i > 0 && Util.getPrime(locants[i]) == Util.getPrime(locants[i - 1])) {
            addHydro(locants[i--]);
            addHydro(locants[i]);
          } else {
            addIndicatedHydrogen(locants[i]);
          }
        }
      } else {
        // Otherwise every locant of this group becomes indicated hydrogen and later groups are not
        // examined.
        for (int i = 0; i < locants.length; i++) {
          addIndicatedHydrogen(locants[i]);
        }
        break outer;
      }
    }
  }

  void addIndicatedHydrogen(int locant) {
    // Indicated locants stay sorted as they are inserted; hydro locants are sorted only when
    // printed.
    Util.insertSorted(locant, indicated);
  }

  void addHydro(int locant) {
    hydro.add(locant);
  }

  void addBond(int type, int atom1, int atom2) {
    IntVector bonds;
    // Double and triple bonds are stored as atom index pairs in bonds2 and bonds3.
    switch (type) {
    case MolBond.DOUBLE:
      bonds = bonds2;
      break;
    case MolBond.TRIPLE:
      bonds = bonds3;
      break;
    case MolBond.AROMATIC:
      // An aromatic bond raises an error, except when foreignCall is set, where it is ignored.
      if (!State.getState().foreignCall)
        throw new RuntimeException("The structure could not be dearomatized");
      return;
    default:
      throw new RuntimeException("Unhandled bond type: " + type);
    }
    bonds.add(atom1);
    bonds.add(atom2);
  }

  /**
   * Adds a chirality that does not belong to a located atom.
   */
  void addChiralAtom(int chirality) {
    // Uses the code -899 instead of an atom index, the same code addSubstituents gives unrooted
    // prefixes.
    addChiralAtom(-899, chirality);
  }

  void addChiralAtom(int atom, int chirality) {
    // Zero and CHIRALITY_EITHER are not recorded, so they are never printed; otherwise atom and
    // chirality are stored as consecutive pairs.
    if (chirality == 0 || chirality == CHIRALITY_EITHER) return;
    chiralAtoms.add(atom);
    chiralAtoms.add(chirality);
  }


  /* *****************************           DEFINITE PART        ****************************** */
  /* *****************************      NAME OF THE PART          *************************** */

  String toPrintBefore = null;

  /**
   * Set once a prefix ends with a space; getFullName then brackets the name before prepending
   * held-back stereo.
   */
  boolean hasDetachedSubstituent = false;

  /**
   * Prints the prefixes of the part: substituents, stereo descriptors, dehydro, hydro,
   * isotopes and indicated hydrogen.
   * @return True if printing is finished
   */
  boolean printPrefix(int[] numbering, int[] primes, StringBuffer res) {
    // A full retained name such as anisole replaces every other prefix and the part's own name.
    if (fullRetainedName != null) {
      res.append(fullRetainedName);
      return true;
    }

    // The start offset lets appendSuffixLocant later insert suffix locants before the suffix
    // prefix, so printPrefix must run before printEnding on the same buffer.
    if (suffixPrefix != null) {
      suffixPrefixStart = res.length();
      res.append(suffixPrefix);
    }

    StringBuilder mainPrefixes = new StringBuilder();

    // The group prefix and stereo descriptors form mainPrefixes, which printSubstituents inserts
    // before the first non-detached substituent.
    String groupPrefix = null;
    if (suffixGroups != null) {
      groupPrefix = suffixGroup(0).getPrefix();
    } else if (part instanceof CharacteristicGroup) {
      groupPrefix = ((CharacteristicGroup)part).getPrefix();
    }
    if (groupPrefix != null) {
      mainPrefixes.append(groupPrefix);
    }

    StringBuffer stereo = new StringBuffer();
    // Stereo without any locant is held in toPrintBefore for getFullName to prepend; stereo with
    // locants stays among the prefixes.
    boolean printBefore = printStereoDescriptors(numbering, primes, stereo);
    if (printBefore && stereo.length() > 0) {
      toPrintBefore = stereo.toString();
    } else {
      mainPrefixes.append(stereo);
    }

    printSubstituents(numbering, primes, mainPrefixes.toString(), res);

    // Fills the hydro, dehydro and indicated vectors for this numbering before they are printed.
    analyseSaturatedAtoms(numbering, primes);
    if (dehydro.size() > 0) {
      Util.appendDash(res);
      // Dehydro locants 3 and 2 print as '-2,3-' followed by the multiplier for two and 'dehydro'.
      int len = dehydro.size();
      dehydro.sort();
      int[] dehydro = this.dehydro.toArray();
      for (int i = 0; i < len; i++) {
        if (i > 0) res.append(',');
        res.append(Util.locant(dehydro[i]));
      }
      res.append('-');
      res.append(Chem.diMultiplier(len)).append("dehydro");
    }

    if (hydro.size() > 0) {
      Util.appendDash(res);
      int len = hydro.size();
      // In a fully saturated molecule only the multiplied 'hydro' is printed, without locants.
      if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
        // hydro locants are printed only when the molecule is not fully saturated
        hydro.sort();
        int[] hydro = this.hydro.toArray();
        for (int i = 0; i < len; i++) {
          if (i > 0) res.append(',');
          res.append(Util.locant(hydro[i]));
        }
        res.append('-');
      }
      res.append(Chem.diMultiplier(len)).append("hydro");
    }

    // A hydrogen part ends with its isotope text.
    if (printIsotopes(numbering, primes, res))
      return true;

    if (indicated.size() > 0) {
      Util.appendDash(res);
      int[] indicated = this.indicated.toArray();
      // Each indicated locant is followed by H, giving text like '1H,3H-'.
      for (int i = 0; i < indicated.length;) {
        if (i > 0) res.append(',');
        res.append(Util.locant(indicated[i]));
        res.append('H');
        i++;
      }
      res.append('-');
    }

    // With a retained name such as aniline the caller must not print the part name or suffix.
    if (retainedNameAndSuffix == null)
      return false;
    res.append(retainedNameAndSuffix);
    return true;
  }

  boolean printIsotopes(int[] numbering, int[] primes, StringBuffer res) {
    // All isotopes go into one bracket, comma separated, in the list's natural order.
    if (isotopes == null)
      return false;

    res.append('(');

    boolean first = true;
    for (Isotope i : isotopes) {
      if (!first) {
        res.append(',');
      } else {
        first = false;
      }
      // Locants appear only with a numbering and when the part needs them for these positions; the
      // flag tells needsLocants whether the isotope is hydrogen.
      if (numbering != null && part.needsLocants(
          Util.locants(numbering, primes, i.locations.toArray()),
          i.atno == 1)) {
        int[] locants = Util.locants(numbering, primes, i.locations.toArray());
        Arrays.sort(locants);
        Util.printLocants(locants, res);
        res.append('-');
      }
      res.append(i);
      // The subscript appears for several locations, for hydrogen on an atom bearing more than one
      // H, or when a characteristic group has several atoms of that element; it is the number of
      // locations and may be 1.
      if (i.locations.size() > 1 ||
          (i.atno == 1 && hasSeveralH(i.locations.get(0))) ||
          ((part instanceof CharacteristicGroup) &&
           ((CharacteristicGroup)part).hasSeveral(i.atno)))
        res.append(Isotope.subscript(i.locations.size()));
    }
    res.append(')');

    // True tells printPrefix that a hydrogen part is fully printed.
    return part.isHydrogen();
  }

  private boolean hasSeveralH(int location) {
    // A negative location or a part without an original molecule reports no extra hydrogens.
    if (location < 0 || part.originalMolecule == null)
      return false;
    MolAtom atAtom = SubmoleculeBuilder.originalAtom(part.getAtom(location));
    return Chem.getHCount(atAtom) > 1;
  }

  /**
   * The stereocenters predefined in the original molecule, in an
   * S2N agreed-upon order.
   */
  private int[][] getStereoDescriptors(int[] numbering, int[] primes) {
    // Returns two parallel arrays, sorted locants and descriptors; each descriptor is inserted at
    // the rank where its locant landed, so both stay aligned.
    IntVector locants = new IntVector();
    IntVector descriptors = new IntVector();

    // Processing chiral positions
    final boolean canOmitChiralLocants = !part.needsLocants();
    for (int i = 0; i < chiralAtoms.size();) {
      int atom = chiralAtoms.get(i++);
      int chirality = chiralAtoms.get(i++);
      // When the part needs no locants each chiral locant is 0.
      final int locant = canOmitChiralLocants ? 0 :
          getLocant(numbering, primes, atom, chirality);
      int rank = Util.insertSorted(locant, locants);
      descriptors.add(rank, Chem.chiralStereoConstant(chirality));
    }

    // Processing cis trans double bond positions
    final boolean canOmitBondLocants = !part.needsLocants();
    // Cis/trans positions include suffix, root and substituent bonds; the locant sits in the bits
    // from 33 up of the packed position.
    long[] positions = getPositions(bonds2, numbering, primes, true);
    for (int i = 0; i < positions.length; i++) {
      long position = positions[i];
      final int locant1;
      if (canOmitBondLocants && position >= 0) {
        // negative positions keep their locant
        locant1 = 0;
      } else {
        locant1 = (int) (position >> 33);
      }
      // The low two bits hold the mark from position(): 0 means no stereo, and 2 and 3 map to
      // descriptors 1 and 2.
      int mark = (int) position & 0x3;
      if (mark == 0) continue;
      mark = mark == 2 ? 1 : 2;
      int rank = Util.insertSorted(locant1, locants);
      descriptors.add(rank, mark);
    }

    return new int[][] { locants.toArray(), descriptors.toArray() };
  }

  /**
   * Prints the stereocenters predefined in the original molecule, in an
   * S2N agreed-upon order.
   *
   * @return True if no locant was printed.
   */
  boolean printStereoDescriptors(int[] numbering, int[] primes, StringBuffer to) {
    // Output is '(' then each optional locant with its descriptor, comma separated, then ')-';
    // nothing when there are no descriptors.
    boolean res = true;
    int len = to.length();
    int[][] locantsAndDescriptors = getStereoDescriptors(numbering, primes);
    int[] locants = locantsAndDescriptors[0];
    int[] descriptors = locantsAndDescriptors[1];
    for (int i = 0; i < locants.length; i++) {
      if (i == 0) {
        to.append('(');
      }
      int locant = locants[i];
      String l = Util.locant(locant);
      // Only a non-empty locant string is written, and only then does the result become false.
      if (l != null && !l.isEmpty()) {
        to.append(l);
        res = false;
      }
      String desc = Chem.stereoDescriptorString(descriptors[i]);
      to.append(desc);

      if (i == locants.length - 1) {
        to.append(")-");
      } else {
        to.append(',');
      }
    }
    return res;
  }

  void printSubstituents(int[] numbering, StringBuffer res) {
    printSubstituents(numbering, null, null, res);
  }

  void printSubstituents(
      int[] numbering, int[] primes, String mainPrefixes, StringBuffer res) {
    List<String> substituents = getSubstituents();

    // Without a need for locants the numbering is dropped, so getLocant returns 0 and the
    // unlocated branches below apply.
    if (!needsSubstituentLocants())
      numbering = null;

    // i indexes the sorted substituent list in step with the iterator; firstNonDetached is the
    // index after the last space-separated prefix and decides whether a leading dash is needed.
    int i = 0;
    int firstNonDetached = 0;
    // Toggled for each unlocated simple substituent; every second one is bracketed so neighbouring
    // names stay apart.
    boolean useParenthesesAroundNonLocated = false;
    ListIterator<String> it = getSubstituents().listIterator();
    while(it.hasNext()) {
      final int start = i;
      int repeat = 1;

      String name = it.next();

      IntVector locants = null;
      ArrayList<String> extraLocants = null;

      if (substituent(i).extraLocant != null) {
        extraLocants = new ArrayList<String>();
        extraLocants.add(substituent(i).extraLocant);
      }

      // Collects the run of equal names with the same detached state; repeat counts it.
      while (it.hasNext()) {
        String nextName = it.next();
        if (!nextName.equals(name) || substituent(start).isDetached() != substituent(i+1).isDetached()) {
          it.previous();
          break;
        }
        i++;
        repeat++;
        // Unrooted runs are only counted, without locants.
        if (!substituent(start).hasRoot) continue;

        // The first substituent's locant is computed when a second joins the run; a zero locant
        // leaves locants null.
        if (locants == null) {
          int index = substituent(i - 1).root;
          // Root -1 may be resolved through the amine suffix group that owns the root atom.
          if (index == -1) {
            index = getRootIndex(substituent(i-1));
            if (substituent(i-1).extraLocant != null) {
              if (extraLocants == null) {
                extraLocants = new ArrayList<String>();
              }
              extraLocants.add(substituent(i-1).extraLocant);
            }
          }
          int locant = getLocant(numbering, primes, index);
          locant = encodedRootToRealLocant(locant, numbering);
          if (locant != 0) {
            locants = new IntVector();
            locants.add(locant);
          }
        }

        // substituents without a locant are skipped
        int index = substituent(i).root;
        if (index == -1) {
          index = getRootIndex(substituent(i));
        }
        int locant = getLocant(numbering, primes, index);
        if (locant == 0) continue;
        locant = encodedRootToRealLocant(locant, numbering);
        index = Util.insertSorted(locant, locants);
        if (substituent(i).extraLocant != null) {
          if (extraLocants == null) {
            extraLocants = new ArrayList<String>();
          }
          Util.addNulls(extraLocants, index - 1);
          extraLocants.add(index, substituent(i).extraLocant);
        }
      }

      boolean addParenthesis = false;
      boolean addSpace = false;
      int beforeSubstituents = res.length();

      // No locant list: a single substituent or a run without numeric locants.
      if (locants == null) {
        // locants are omitted
        int root = substituent(start).root;
        if (root == -1) {
          root = getRootIndex(substituent(start));
        }
        root = encodedRootToRealLocant(root, numbering);
        // With a numbering, or a negative coded root other than -899, a locant is written;
        // otherwise the unlocated forms below apply.
        if (numbering != null || (root < 0 && root != -899)) {
          if (root < 0) {
            // group or hetero atom locant
            String locant = Util.groupLocantString(root);
            if (locant == null)
              locant = Character.toString(Part.heteroSymbol(root));
            if (locant.equals(" ")) {
              addSpace = true;
            } else if (!locant.isEmpty()) {
              if (start > firstNonDetached)
                res.append('-');
              if (locant.endsWith(" ")) {
                locant = locant.substring(0, locant.length() - 1);
                addSpace = true;
              }
              res.append(locant).append('-');
            }
          } else {
            if (i > firstNonDetached)
              res.append('-');
            String extraLocant = extraLocants == null ? null : extraLocants.get(0);
            if (extraLocant == null) {
              extraLocant = substituent(start).extraLocant;
            }
            if (" ".equals(extraLocant)) {
              addSpace = true;
            } else if (extraLocant != null) {
              res.append(extraLocant);
            }
            int locant = getLocant(numbering, primes, root);
            res.append(Util.locant(locant)).append('-');
          }
        } else {
          // Without numbering, the run's extra locants are printed comma separated, e.g. 'N,O-'; a
          // space extra locant detaches the substituent instead.
          if (extraLocants != null && extraLocants.get(0) != null) {
            for (int j = 0; j < repeat; j++) {
              String extraLocant = substituent(start + j).extraLocant;
              if (extraLocant != null) {
                if (extraLocant.equals(" ")) {
                  addSpace = true;
                } else {
                  if (j > 0) {
                    res.append(',');
                  } else if (start > firstNonDetached) {
                    res.append('-');
                  }
                  res.append(extraLocant);
                }
              }
            }
            if (!addSpace)
              res.append('-');
          } else if (start >= firstNonDetached) {
            addParenthesis = useParenthesesAroundNonLocated;
            useParenthesesAroundNonLocated = !useParenthesesAroundNonLocated;
            if (start > firstNonDetached && !addParenthesis &&
                res.length() > 0 && Util.startsWithNumber(name)) {
              res.append('-');
            }
          }
        }
      } else if (locants.size() != substituents.size() || this.part.needsLocants(locants.toArray(), true) || extraLocants != null) {
        // located substituents
        if (start > firstNonDetached)
          res.append('-');
        // Located run, printed when not every substituent is in it, when the part needs these
        // locants, or when extra locants exist; otherwise the locants are left out.
        String extraLocant;
        if (extraLocants != null) {
          Util.addNulls(extraLocants, locants.size() - 1);
        }
        for (int l = 0; l < locants.size(); l++) {
          if (l > 0) {
            res.append(',');
          }
          int locant = locants.get(l);
          // Negative locants are codes printed as group locant strings or hetero symbols; positive
          // ones get their extra locant, if any, before the number.
          if (locant < 0) {
            extraLocant = Util.groupLocantString(locant);
            if (extraLocant != null) {
              if (extraLocant.endsWith(" ")) {
                extraLocant = extraLocant.substring(0, extraLocant.length() - 1);
                addSpace = true;
              }
              res.append(extraLocant);
            } else {
              res.append(Part.heteroSymbol(locant));
            }
          } else {
            extraLocant = extraLocants == null ? null : extraLocants.get(l);
            if (" ".equals(extraLocant)) {
              addSpace = true;
            } else if (extraLocant != null) {
              res.append(extraLocant);
            }
            res.append(Util.locant(locant));
          }
        }
        res.append('-');
      }

      // Main prefixes go in front of the first substituent not followed by a space; if all are
      // detached they are appended at the end.
      if (mainPrefixes != null && !addSpace) {
        res.insert(beforeSubstituents, mainPrefixes);
        mainPrefixes = null;
      }

      // Repeated names: bracketed names take the complex multiplier, tert-butyl a simple
      // multiplier and dash, names starting with 'dec' or containing a dash are bracketed with the
      // complex multiplier, all others take the simple multiplier.
      if (repeat > 1) {
        if (hasParentheses(name)) {
          res.append(Chem.complexMultiplier(repeat));
          addParenthesis = false;
        } else if (name.equals("tert-butyl")) {
          res.append(Chem.diMultiplier(repeat)).append('-');
        } else if (needsParentheses(name)) {
          res.append(Chem.complexMultiplier(repeat));
          name = Util.parenthesize(name);
          addParenthesis = false;
        } else {
          res.append(Chem.diMultiplier(repeat));
          addParenthesis = false;
        }
      } else if (addParenthesis && !hasParentheses(name)) {
        res.append('(');
      } else {
        addParenthesis = false;
      }

      res.append(name);
      // A detached substituent ends with a space, so the next one starts without a dash.
      if (addParenthesis) {
        res.append(')');
      } else if (addSpace) {
        hasDetachedSubstituent = true;
        res.append(' ');
        firstNonDetached = i + 1;
      }
      i++;
    }
    if (mainPrefixes != null) {
      res.append(mainPrefixes);
    }
  }

  /**
   * If 'locant' is an encoded reference to an atom of a suffix group,
   * then returns the group locant of that atom.
   * @return real locant or 'locant' if it is not encoded
   *     reference to a suffix group
   */
  private int encodedRootToRealLocant(int locant, int[] numbering) {
    // Plain locants pass through; an encoded suffix-group atom becomes the group locant of its
    // symbol, primed by the group's rank.
    MolAtom rootAtom = Part.encodedRoot(locant);
    if (rootAtom == null) return locant;
    CharacteristicGroup rootPart = getSuffixOwner(rootAtom);
    int primes = getGroupPrimes(rootPart, numbering);
    return Util.groupLocant(rootAtom.getSymbol() + Util.primes(primes));
  }

  /**
   * Returns the number of primes of the numerical locant of the
   * suffix group.
   */
  private int getGroupPrimes(CharacteristicGroup group, int[] numbering) {
    // Primes are the number of other suffix groups with a lower locant, or an equal locant and
    // smaller radical index; groups at 1, 1 and 3 give the one at 3 two primes. A single group
    // gets none.
    if (this.suffixGroups == null || suffixGroups.size() <= 1) return 0;
    int primes = 0;

    int thisGroupLocant = getGroupLocant(group, numbering);
    for (CharacteristicGroup g : suffixGroups) {
      if (g == group) continue;
      int thatGroupLocant = getGroupLocant(g, numbering);
      if (thatGroupLocant < thisGroupLocant ||
          (thatGroupLocant == thisGroupLocant &&
           SubmoleculeBuilder.indexOf(g.radical) <
           SubmoleculeBuilder.indexOf(group.radical))) {
        primes++;
      }
    }
    return primes;
  }

  private int getGroupLocant(CharacteristicGroup group, int[] numbering) {
    // Locant of the group's original root within this part, without primes.
    int index = part.safeIndexOf(
        group.getOriginalRoot());
    return getLocant(numbering, null, index);
  }

  private int getRootIndex(Substituent substituent) {
    // Only with at least two suffix groups and an amine owner is a root resolved; -1 otherwise.
    if (this.suffixGroups == null || suffixGroups.size() < 2) return -1;

    MolAtom rootAtom = substituent.part.root;
    CharacteristicGroup rootPart = getSuffixOwner(rootAtom);
    if (rootPart != null && rootPart.isAmine()) {
      // Amines sharing a root use a primed special locant; a lone amine sets the substituent's
      // extra locant to N and returns its root atom's index, so this call changes the substituent.
      String locant = getRepeatedLocant(rootPart);
      if (locant != null)
        return Util.groupLocant(locant);
      MolAtom superRoot = rootPart.root;
      substituent.extraLocant = "N";
      return part.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(superRoot, part.originalMolecule));
    }

    return -1;
  }

  private String getRepeatedLocant(CharacteristicGroup group) {
    // A special locant already assigned is reused; otherwise groups on the same root are counted
    // and, with two or more, this group gets one more prime than the highest repeatedPrimes among
    // them, so repeated calls give distinct locants.
    String res = group.getSpecialLocant();
    if (res != null) return res;
    MolAtom root = group.root;
    int maxPrimes = -1;
    int count = 0;
    for (CharacteristicGroup otherGroup : suffixGroups) {
      if (otherGroup.root != root)
        continue;
      count++;
      maxPrimes = Math.max(maxPrimes, otherGroup.repeatedPrimes);
    }
    if (count < 2)
      return null;
    group.repeatedPrimes = maxPrimes + 1;
    return group.getSpecialLocant();
  }

  /**
   * If this <code>Modifiers</code> has suffix groups, then whether it owns 'atom' is checked.
   *
   * @return the suffix group owning 'atom'. Null if 'atom' is not owned by any suffix group
   */
  private CharacteristicGroup getSuffixOwner(MolAtom atom) {
    if (suffixGroups == null) return null;
    // Returns the first characteristic-group owner any suffix group reports through getRealParent.
    for (CharacteristicGroup suffixGroup : suffixGroups) {
      Part res = suffixGroup.getRealParent(atom);
      if (res != null && (res instanceof CharacteristicGroup))
        return (CharacteristicGroup)res;
    }
    return null;
  }

  private int getLocant(int[] numbering, int[] primes, int index, int chirality) {
    // For these two chirality values the locant moves along double bonds to neighbours in the part
    // with lower locants until none is lower; each step lowers the locant, so the loop ends.
    if (chirality == 256 || chirality == 128) {
      // the locant of a double bonded neighbour with a lower locant is used instead
      MiniLoop:
      while (true) {
        MolAtom a = part.getAtom(index);
        for (MolAtom neighbour: a.getLigands()) {
          if (a.getBondTo(neighbour).getType() == MolBond.DOUBLE) {
            int indexN = part.indexOf(neighbour);
            if (indexN >= 0 &&
                getLocant(numbering, primes, indexN) <
                getLocant(numbering, primes, index)) {
              index = indexN;
              continue MiniLoop;
            }
          }
        }
        break;
      }
    }
    return getLocant(numbering, primes, index);
  }

  private int getLocant(int[] numbering, int[] primes, int index) {
    // Negative indexes are codes and come back unchanged; no numbering gives 0; otherwise the
    // primes entry is decoded and merged into the locant.
    if (index < 0) return index;
    if (numbering == null) return 0; // Name part without any locants e.g.'cyclohexane'.
    int p = (primes == null) ? 0 : GeneralSpiroNamer.decode2(primes[index]);
    return Util.locant(numbering[index], p);
  }

  private int[] getLocants(int[] numbering, int[] primes, int[] indexes) {
    int[] res = new int[indexes.length];
    int i = res.length;
    while (--i >= 0) res[i] = getLocant(numbering, primes, indexes[i]);
    return res;
  }

  boolean hasParentheses(String substituent) {
    // The name must be non-empty; it counts as bracketed when its first and last characters form a
    // matching '()' or '[]' pair.
    char start = substituent.charAt(0);
    char end = substituent.charAt(substituent.length() - 1);
    return (start == '(' && end == ')') ||
           (start == '[' && end == ']');
  }

  boolean needsParentheses(String substituent) {
    if (substituent.startsWith("dec"))
      return true;
    if (substituent.indexOf('-') != -1)
      return true;
    return false;
  }

  /**
   * Encodes the position determined by the two atoms into a long:
   * the lower locant, the higher locant and the stereo mark in the lowest two bits.
   * If 'compound' is given and the locants are not consecutive, its first element is decremented.
   *
   * @param mark stereo of the bond, or 0
   */
  long position(int atom1, int atom2, int[] numbering, int[] primes, long[] compound, int mark) {
    int locant1 ;
    int locant2;
    // Without numbering both locants are 0, which is how stereo entries without positions are
    // packed.
    if (numbering != null) {
      locant1 = getLocant(numbering, primes, atom1);
      locant2 = getLocant(numbering, primes, atom2);
    } else {
      locant2 = 0;
      locant1 = 0;
    }
    if (locant2 < locant1) {
      int tmp = locant2;
      locant2 = locant1;
      locant1 = tmp;
    }
    if (compound != null && !consecutive(locant1, locant2)) {
      compound[0] -= 1L;
    }
    if (mark != 0) {
      mark = mark == 128 ? 2 : 3;
    }
    // Lower locant in bits 33 and up, higher locant masked to 31 bits in bits 2 to 32, mark in
    // bits 0 and 1, so sorting orders by first locant, second locant, then mark. Locants 3 and 4
    // without mark give (3 << 33) + (4 << 2) = 25769803792. Mark 128 becomes 2, other non-zero
    // marks 3.
    return (((long)locant1) << 33) + (((long)locant2 & 0x7FFFFFFF) << 2) + mark;
  }

  /**
   * For double bonds only!
   */
  static int getBondStereo(MolBond b) {
    return Canonicalizer.getStereo(b.getAtom1(), b.getAtom2());
  }

  /**
   * Returns the sorted positions of the given bonds.
   * @param cistrans if true, only the bonds with cis/trans stereo are returned, together with
   *     the stereo bonds of the suffix groups, the root bond and the substituents
   */
  long[] getPositions(IntVector bonds, int[] numbering, int[] primes, boolean cistrans) {
    // With cistrans false only the given bonds are listed; with true only bonds marked 128 or 64
    // stay, plus stored suffix stereo, the root bond and substituent root bonds.
    final int len = bonds.size() / 2;
    LongVector positions = new LongVector();
    if (cistrans && ezBondStereo != null) {
      for (int bond: (List<Integer>) (List) ezBondStereo.asUnmodifiableList()) {
        positions.add(position(0, 0, null, null, null, bond));
      }
    }
    for (int i = 0; i < len; i++) {
      int atom1 = bonds.get(i * 2);
      int atom2 = bonds.get(i * 2 + 1);
      Molecule m = part.originalMolecule;
      MolAtom a1 = m.getAtom(atom1);
      MolAtom a2 = m.getAtom(atom2);
      int mark;
      // Parts that do not print bond stereo get mark 0, so their bonds are never listed as
      // cis/trans.
      if (!part.printBondStereochemistry()) {
        // bond stereo is not printed for this part
        mark = 0;
      } else {
        mark = Canonicalizer.getStereo(a1, a2);
      }
      if (!cistrans || cisOrTrans(mark)) {
        positions.add(position(atom1, atom2, numbering, primes, null, mark));
      }
    }
    // The root bond uses the radical index for both atoms, unless the parent describes it.
    if (cistrans && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
      int radicalIndex = part.getRadicalIndex();
      positions.add(position(radicalIndex, radicalIndex, numbering, primes, null, rootBondStereo));
    }
    if (cistrans && substituents != null) {
      for (Substituent s : substituents) {
        int mark = s.part.getParentRootBondStereo();
        if (!cisOrTrans(mark)) continue;
        // Substituent root bonds are placed at the substituent's root index.
        positions.add(position(s.root, s.root, numbering, primes, null, mark));
      }
    }
    if (cistrans && suffixGroups != null) {
      int i = suffixGroups.size();
      while (--i >= 0) {
        int mark = suffixGroup(i).getParentRootBondStereo();
        if (cisOrTrans(mark)) {
          // Suffix locants are taken as parallel to suffix groups here; when given, the loop needs
          // suffixLocants to have at least as many entries as suffixGroups. Without them the stereo
          // is added with zero locants.
          positions.add(suffixLocants == null
              ? position(0, 0, null, null, null, mark)
              : position(suffixLocants[i], suffixLocants[i], numbering, primes, null, mark));
        }
      }
    }
    long[] res = positions.toArray();
    Arrays.sort(res);
    return res;
  }

  static boolean cisOrTrans(int mark) {
    return mark == 128 || mark == 64;
  }

  /**
   * Returns the sorted positions of the bonds of both lists, together with an extra element
   * counting (negatively) the bonds whose locants are not consecutive.
   */
  long[] getAllPositions(IntVector bondsA, IntVector bondsB, int[] numbering, int[] primes) {
    // Slot 0 is a counter that position() decrements for each non-consecutive bond; bonds 1-2 and
    // 1-6 leave it at -1.
    long[] positions = new long[(bondsA.size() + bondsB.size()) / 2 + 1];
    int n = 1;
    int i = bondsA.size();
    // Pairs are read backwards, second atom first.
    while (i > 0) {
      int atom2 = bondsA.get(--i);
      int atom1 = bondsA.get(--i);
      positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
    }
    int j = bondsB.size();
    while (j > 0) {
      int atom2 = bondsB.get(--j);
      int atom1 = bondsB.get(--j);
      positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
    }
    Arrays.sort(positions);
    return positions;
  }

  /**
   * Returns the locant strings of the given bonds in order.
   */
  String[] orderBonds(IntVector bonds, int[] numbering, int[] primes) {
    long[] positions = getPositions(bonds, numbering, primes, false);
    int len = positions.length;
    String[] res = new String[len];
    for (int i = 0; i < len; i++) {
      long position = positions[i];
      // Unpacks position(): shifting right by 33 keeps the first locant's sign; bits 2 to 32 give
      // the second, and values of 0x40000000 or more are lowered by 0x80000000 to restore a
      // negative 31-bit value.
      int locant1 = (int) (position >> 33);
      int locant2 = (int) ((position >> 2) & 0x7FFFFFFF);
      if (locant2 >= 0x40000000) {
       locant2 -= 0x80000000;
      }
      res[i] = bondString(locant1, locant2);
    }
    return res;
  }

  /**
   * If the two locants are consecutive, than the second locant is omitted.
   * The prime symbols are also printed.
   */
  String bondString(int locant1, int locant2) {
    // Prime counts become prime symbols; consecutive locants print only the first, others as
    // first(second), so 1 and 6 give '1(6)' and 2 and 3 give '2'.
    int n1 = Util.getNumber(locant1);
    int n2 = Util.getNumber(locant2);
    int prime1 = Util.getPrime(locant1);
    int prime2 = Util.getPrime(locant2);
    String rep1 = Integer.toString(n1);
    if (prime1 > 0) {
      rep1 += Util.primes(prime1);
    }
    String rep2 = Integer.toString(n2);
    if (prime2 > 0) {
      rep2 += Util.primes(prime2);
    }
    if (consecutive(locant1, locant2)) return rep1;
    return rep1 + "(" + rep2 + ")";
  }

  /**
   * Two locants are consecutive only if they stand next to each other and they have
   * the same number of primes.
   */
  static boolean consecutive(int locant1, int locant2) {
    // 2 and 3 with equal primes are consecutive; 3 and 2 are not, nor 2 and 3 with different
    // primes.
    return Util.getNumber(locant2) == Util.getNumber(locant1) + 1 &&
        Util.getPrime(locant1) == Util.getPrime(locant2);
  }

  /**
   * Whether the bond locants can be omitted.
   */
  private boolean noBondLocant() {
    int nBonds = numberOfBonds();
    // Without bonds there is nothing to omit; a single bond in a one-bond molecule without charge
    // suffixes needs no locant; otherwise the part decides.
    if (nBonds == 0) return false;
    if (nBonds == 1 && suffixes.isEmpty() && part.originalMolecule.getBondCount() == 1) return true;
    return !part.needsLocants();
  }

  /**
   * Prints the bonds and the suffixes.
   */
  void printSuffix(
      int[] numbering, int[] primes, boolean ellide,
      boolean isHetero, StringBuffer res) {

    // Dropping numbering here makes every locant lookup below return 0.
    if (!part.needsLocants())
      numbering = null;
    if (noBondLocant()) {
      // Locant-free case: only 'ene' or 'yne' is appended, then the ending without its locant.
      res.append(bonds2.size() > 0 ? "ene" : "yne");
      printEnding(numbering, primes, false, isHetero, res);
      return;
    }
    // A connecting 'a' follows a letter when not elided and there are several double bonds, or no
    // double and several triple bonds.
    if (!ellide && !hasNoBonds() && Util.isLatinLetter(res.charAt(res.length() - 1)) &&
        (bonds2.size() > 2 || (bonds2.size() == 0 && bonds3.size() > 2))) {
      res.append('a');
    }
    int suffix = res.length();
    if (numberOfBonds() > 0) {
      printBonds(numbering, primes, res);
    }
    // With elision, when the bond text begins with a vowel, the character two places before it is
    // deleted.
    if (ellide && Util.startsWithVowel(res, suffix)) {
      res.deleteCharAt(suffix - 2);
    }
    printSuffixes(numbering, primes, res);
    printEnding(numbering, primes, true, isHetero, res);
  }

  private void printBonds(int[] numbering, int[] primes, StringBuffer res) {
    // ene
    int count;
    // Double bonds print as '-2,4-' plus multiplier and 'ene', shortened to 'en' when triple bonds
    // follow.
    if (!bonds2.isEmpty()) {
      String[] enes = orderBonds(bonds2, numbering, primes);
      count = enes.length;
      if (count > 0) {
        res.append('-');
        for (int i = 0; i < count; i++) {
          res.append(enes[i]);
          if (i + 1 < count) {
            res.append(',');
          }
        }
        res.append('-');
        res.append(Chem.diMultiplier(count));
        if (bonds3.size() == 0) {
          res.append("ene");
        } else {
          res.append("en");
        }
      }
    }

    // yne
    count = bonds3.size() / 2;
    if (count > 0) {
      res.append('-');
      String[] ynes = orderBonds(bonds3, numbering, primes);
      for (int i = 0; i < count; i++) {
        res.append(ynes[i]);
        if (i + 1 < count) {
          res.append(',');
        }
      }
      res.append('-');
      res.append(Chem.diMultiplier(count));
      res.append("yne");
    }
  }

  boolean needSuffixesLocants() {
    // A single charge suffix on a chain of at most two atoms without an ending needs no locant;
    // otherwise the part decides.
    if (suffixes == null || suffixes.isEmpty())
      return false;
    if (ending == null && suffixes.size() == 1 && part instanceof Chain
        && ((Chain) part).length() <= 2) {
      return false;
    }
    return part.needsLocants();
  }

  void printSuffixes(int[] numbering, int[] primes, StringBuffer res) {
    if (suffixes.isEmpty())
      return;
    boolean needLocants = needSuffixesLocants();
    // Several suffixes are sorted in place: ium, ylium, ide, uide, then by atom locant; any other
    // suffix name throws.
    if (suffixes.size() > 1) {
      // Sorting suffixes by their kind, then by their atom's locants.
      Collections.sort(suffixes, new Comparator<Suffix>() {
            public int compare(Suffix s1, Suffix s2) {
              int diff = rank(s1.suffix) - rank(s2.suffix);
              if (diff != 0) return diff;
              if (numbering == null) return 0;
              if (primes == null) {
                diff = numbering[s1.atom] - numbering[s2.atom];
              } else {
                diff = Util.locant(numbering[s1.atom], primes[s1.atom]) -
                    Util.locant(numbering[s2.atom], primes[s2.atom]);
              }
              return diff;
            }

            private int rank(String suffix) {
              if ("ium".equals(suffix))
              return 1;
              if ("ylium".equals(suffix))
                return 2;
              if ("ide".equals(suffix))
                return 3;
              if ("uide".equals(suffix))
                return 4;
              throw new S2NRuntimeException.UnexpectedFailure(
                  "Unknown suffix: " + suffix);
            }
          });
    }
    ListIterator<Suffix> it = suffixes.listIterator();
    while (it.hasNext()) {
      Suffix s = it.next();
      String suffix = s.suffix;
      String locants = null;
      if (needLocants) {
        locants = Util.locant(getLocant(numbering, primes, s.atom));
      }
      int repeat = 1;
      // Consecutive equal suffixes form one run with comma-joined locants.
      while (it.hasNext()) {
        s = it.next();
        if (!Objects.equals(s.suffix, suffix)) {
          it.previous();
          break;
        }
        repeat++;
        if (needLocants) {
          locants += ',' + Util.locant(getLocant(numbering, primes, s.atom));
        }
      }
      // Several ylium take a complex multiplier and brackets; others a simple multiplier.
      if (repeat > 1 &&  "ylium".equals(suffix)) {
        suffix = Chem.complexMultiplier(repeat) + '(' + suffix + ')';
      } else {
        suffix = Chem.diMultiplier(repeat) + suffix;
      }
      // Without locants, an 'ane' name that may be an alkyl name loses its last two letters before
      // a 'yl' suffix.
      if (locants == null && canGiveAlkylName() &&
          res.toString().endsWith("ane") && suffix.startsWith("yl")) {
        res.delete(res.length() - 2, res.length());
      }
      // A suffix beginning with a vowel removes the final vowel of the text so far.
      if (Util.isVowel(suffix.charAt(0))) {
        Util.removeTrailingVowel(res);
      }
      if (locants != null) {
        res.append('-').append(locants).append('-');
      }
      res.append(suffix);
    }
  }

  /**
   * It returns true if an alkyl name (ethyl, propyl) can be given for
   * the part.
   */
  private boolean canGiveAlkylName() {
    // Molecules without hetero atoms can always take an alkyl name; otherwise only a one-atom
    // molecule with one of the four listed atomic numbers.
    if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule))
      return true;
    if (part.originalMolecule.getAtomCount() > 1)
      return false;
    int atno = part.originalMolecule.getAtom(0).getAtno();
    return atno == 14 || atno == 32 || atno == 50 || atno == 82;
  }

  /**
   * Prints the ending of the part, with its locant if needed.
   *
   * @param printLocant True means the suffix locant is printed if there are
   *    saturated atoms or bonds
   */
  void printEnding(
      int[] numbering, int[] primes, boolean printLocant,
      boolean isHetero, StringBuffer res) {

    // No ending, nothing to print; an empty ending from noPrintedEnding still goes through.
    if (ending == null) return;

    // Retained forms such as phenyl or acetyl finish the name on their own.
    if (writeSpecialEndings(res)) return;
    String end = getMultipliedEnding();
    // When the locant is omitted the multiplied ending is appended with vowel elision only.
    if (omitSuffixLocant(isHetero, numbering)) {
      Util.appendRemovingVowel(end, res);
      return;
    }
    if ((part instanceof Chain) || (part instanceof Monocycle)) {
      // For chains and monocycles the locant is printed for hetero parts, when asked for with
      // saturation or bonds present, when locant 1 must be shown, or when the suffix is not at 1.
      if (isHetero||
          (printLocant && (!saturatedAtomGroups.isEmpty() || !hasNoBonds())) ||
          printLocantOne() || !locantOne(numbering)) {
        if (end != null && !end.isEmpty() && Util.startsWithVowel(end)) {
          Util.removeTrailingVowel(res);
        }
        appendSuffixLocant(numbering, primes, res);
      } else {
        // Otherwise a bond-free 'yl' ending drops the last three letters, so 'propane' becomes
        // 'prop' and appending 'yl' gives 'propyl'.
        if (hasNoBonds() && ending.startsWith("yl")) {
          res.delete(res.length() - 3, res.length());
        }
      }
    } else {
      // Other parts get their suffix locant whenever numbering exists.
      if (end != null && !end.isEmpty() && Util.startsWithVowel(end)) {
        Util.removeTrailingVowel(res);
      }
      appendSuffixLocant(numbering, primes, res);
    }
    Util.appendRemovingVowel(end, res);
  }

  private boolean printLocantOne() {
    // With charge suffixes true; otherwise 'yl' endings and empty endings of complex parts give
    // false, strictLocants gives true, chains of two atoms or fewer and benzene give false.
    if (!suffixes.isEmpty())
      return true;
    if (part.complex() && "".equals(ending) || ending.startsWith("yl"))
      return false;
    if (State.getOptions().strictLocants)
      return true;
    if (part instanceof Chain && ((Chain)part).chain.length <= 2)
      return false;
    if (part.isBenzene())
      return false;
    return true;
  }

  /**
   * @param numbering The numbering of the part.
   * @return True if the principle suffix has unprimed locant 1, when no locant is printed.
   */
  private boolean locantOne(int[] numbering) {
    // Without suffix locants the ending atom's number is tested, null numbering counting as 1;
    // with them exactly one locant numbered 1 is required.
    if (suffixLocants == null) return numbering == null || numbering[endingLocant] == 1;
    if (numbering == null) return false;
    return suffixLocants.length == 1 && numbering[suffixLocants[0]] == 1;
  }

  /**
   * Writes the endings that give retained names, such as phenyl, phenol,
   * benzoic acid, amino or acetyl.
   * @return True if the ending was written
   */
  private boolean writeSpecialEndings(StringBuffer res) {
    String base = res.toString();
    // 'benzene' with 'yl' or a single 'ol' loses all seven letters for 'phen', giving 'phenyl' or
    // 'phenol'.
    if (base.endsWith("benzene")) {
      if (ending.startsWith("yl") ||
          (ending.equals("ol") && (suffixLocants == null || suffixLocants.length == 1))) {
        res.delete(res.length() - 7, res.length());
        res.append("phen");
        Util.appendRemovingVowel(getMultipliedEnding(), res);
        return true;
      }
      // A single acid-like group on benzene drops 'ene' and uses the short form: 'benz' + 'oic
      // acid' gives 'benzoic acid', and 'carbonitrile' becomes 'onitrile'.
      if ((ending.equals("carboxylic acid") || ending.equals("carboxylate") ||
          ending.equals("carboxamide") || ending.equals("carboxamidium") ||
          ending.startsWith("carbonitril") || ending.equals("carbohydrazide") ||
          ending.equals("carbaldehyde")) && endingCount==1) {
        // The ending field itself is rewritten, so later calls see the short form.
        res.delete(res.length() - 3, res.length());
        if (ending.equals("carboxylic acid")) {
          ending = "oic acid";
        } else if (ending.equals("carboxylate")) {
          ending = "oate";
        } else if (ending.equals("carboxamide")) {
          ending = "amide";
        } else if (ending.equals("carboxamidium")) {
          ending = "amidium";
        } else if (ending.startsWith("carbonitril")) {
          ending = 'o' + ending.substring(5);
        } else if (ending.equals("carbaldehyde")) {
          // "benzaldehyde" has retained name
          ending = "aldehyde";
        } else {
          ending = "ohydrazide";
        }
        Util.appendRemovingVowel(getMultipliedEnding(), res);
        return true;
      }
    } else if (base.endsWith("amine")) {
      // 'amine' with 'yl' or 'ylidene' becomes 'amino' or 'imino'.
      if ("yl".equals(ending) || "ylidene".equals(ending)) {
        res.delete(res.length() - 5, res.length());
        res.append(ending.equals("yl") ? "amino" : "imino");
        return true;
      }
    }
    // 'methane' with 'oyl' gives 'formyl', or 'carbonyl' when the original carbon has no hydrogen;
    // 'ethane' with 'oyl' gives 'acetyl'.
    if (base.endsWith("methane") && ending.startsWith("oyl")) {
      res.delete(res.length() - 7, res.length());
      MolAtom a = SubmoleculeBuilder.originalAtom(part.originalMolecule.getAtom(0));
      if (a.getImplicitHcount() + a.getExplicitHcount() == 0) {
        res.append("carbon");
      } else {
        res.append("form");
      }
      res.append(ending.substring(1));
      return true;
    } else if (base.endsWith("ethane") && ending.startsWith("oyl")) {
      res.delete(res.length() - 6, res.length());
      res.append("acet").append(ending.substring(1));
      return true;
    }
    return false;
  }

  private void appendSuffixLocant(int[] numbering, int[] primes, StringBuffer res) {
    // Nothing without numbering; otherwise the locant is written between dashes.
    if (numbering == null) return;
    res.append('-');
    if (suffixGroups == null) {
      res.append(Util.locant(Util.locant(endingLocant, numbering, primes)));
    } else {
      // Suffix locants are sorted and comma-joined; when a suffix prefix was printed and saturated
      // atoms or substituents exist, the same locants plus a dash are also inserted at
      // suffixPrefixStart.
      int[] suffixLocants = Util.locants(numbering, primes, this.suffixLocants);
      Arrays.sort(suffixLocants);
      String suffixLocantString = suffixLocantString(suffixLocants);
      if (suffixPrefix != null &&
          (!saturatedAtomGroups.isEmpty() || substituents != null)) {
        res.insert(suffixPrefixStart, suffixLocantString + '-');
      }
      res.append(suffixLocantString);
    }
    res.append('-');
  }

  /**
   * Returns the ending multiplied by the number of groups.
   * Ending must not be null.
   */
  private String getMultipliedEnding() {
    // A single group keeps the ending; endings starting 'di', 'imidamide', 'olate' or ending 'ium'
    // take the complex multiplier in brackets; one-word endings and acids take the simple
    // multiplier, losing its final 'a' before a vowel; other two-word endings multiply each word.
    if (endingCount <= 1) return ending;
    if (ending.startsWith("di"))
      return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
    int space = ending.lastIndexOf(' ');
    if (space == -1 || ending.endsWith(" acid")) {
      if (ending.equals("imidamide") || ending.equals("olate") || ending.endsWith("ium")) {
        return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
      }
      String end = Chem.diMultiplier(endingCount);
      if (end.charAt(end.length() - 1) == 'a' && Util.isVowel(ending.charAt(0))) {
        end = end.substring(0, end.length() - 1);
      }
      end = end + ending;
      return end;
    }
    StringBuilder res = new StringBuilder();
    String mult = Chem.diMultiplier(endingCount);
    res.append(mult).append(ending.substring(0, space));
    res.append(' ');
    res.append(mult).append(ending.substring(space + 1));
    return res.toString();
  }

  private String suffixLocantString(int[] suffixLocants) {
    // One locant is printed alone, several comma joined, such as '1,4'.
    if (suffixLocants.length == 1)
      return Util.locant(suffixLocants[0]);
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < suffixLocants.length; i++) {
      if (i > 0)
        res.append(',');
      res.append(Util.locant(suffixLocants[i]));
    }
    return res.toString();
  }

  /**
   * Whether the suffix group of a chain does not need a locant.
   */
  private boolean hasUnlocatedSuffix() {
    // True when the first group's definition needs no locant, there are at most two groups and the
    // part is a chain.
    return (suffixGroups != null
            && suffixGroup(0).group != null && !suffixGroup(0).group.needLocant
            && endingCount <= 2 && part instanceof Chain);
  }

  /**
   * Whether the suffix locants are omitted.
   */
  private boolean omitSuffixLocant(boolean isHetero, int[] numbering) {
    // Checked in order: an ending merged from a substituent, no suffix groups (locant kept), no
    // located suffix atoms, a one-atom part, then unlocated chain suffixes omit it without bonds
    // or hetero atoms, or when a suffix atom is numbered 1.
    if (omitSuffixLocant)
      return true;
    if (suffixGroups == null)
      return false;
    if (suffixLocants == null)
      return true;
    if (part.getAtomCount() == 1)
      return true;
    if (!hasUnlocatedSuffix())
      return false;
    if (!isHetero && hasNoBonds())
      return true;
    if (numbering != null) {
      int i = suffixLocants.length;
      while (--i >= 0) {
        if (numbering[suffixLocants[i]] == 1)
          return true;
      }
    }
    return false;
  }

  /**
   * The atom index of the ending, or -1.
   */
  int endingLocant = -1;

  /**
   * Null means no ending; empty means an ending that prints nothing.
   */
  private String ending = null;

  /**
   * Set when a substituent merged into the ending, so omitSuffixLocant skips the locant.
   */
  private boolean omitSuffixLocant = false;

  /**
   * The characteristic groups named as suffix.
   */
  ArrayList<CharacteristicGroup> suffixGroups;

  /**
   * @return One of the suffix group or null.
   */
  CharacteristicGroup someSuffixGroup() {
    if (suffixGroups == null || suffixGroups.size() == 0) return null;
    return suffixGroup(0);
  }

  /**
   * @return The suffix group at the given index
   */
  CharacteristicGroup suffixGroup(int i) {
    return suffixGroups.get(i);
  }

  /**
   * Returns the groups' juniority.
   */
  int suffixGroupsJuniority() {
    return suffixGroup(0).suffixJuniority();
  }

  /**
   * Number of suffix groups sharing the best juniority; it drives multipliers, prime ranks and the
   * carbo rules.
   */
  int endingCount = 0;

  /**
   * Atom indexes of located suffix groups, in the order they were collected.
   */
  int[] suffixLocants;

  /**
   * Prefix printed before the substituents on behalf of the suffix group.
   */
  String suffixPrefix;

  /**
   * The position in the printed name where the suffix prefix starts.
   */
  int suffixPrefixStart;

  /**
   * The locant setter also resets the cached prefix name; the ending setter does not.
   */
  void setEnding(int loc, String ending) {
    setEndingLocant(loc);
    setEnding(ending);
  }

  /**
   * Note that setting the suffix locant also resets the prefix name.
   */
  void setEndingLocant(int loc) {
    this.endingLocant = loc;
    part.resetPrefixName();
  }

  void setEnding(String ending) {
    this.ending = ending;
  }

  void noPrintedEnding() {
    // Empty, not null: printEnding still runs but appends nothing as the ending.
    ending = "";
  }

  boolean noBrackets = false;

  /**
   * Stereo value of the bond to the parent; only 128 and 64 are listed as cis/trans.
   */
  int rootBondStereo;

  boolean rootBondDescribedInParent;

  String getEnding() {
    return ending;
  }

  /**
   * @param describedInParent=true : stereo of the rootBond is accessible via
   *    getParentRootBondStereo of the parent.
   */
  void setRootBond(MolBond rootBond, boolean describedInParent) {
    // getBondStereo expects a double bond.
    this.rootBondStereo = getBondStereo(rootBond);
    this.rootBondDescribedInParent = describedInParent;
  }

  /** These are not linked directly but to a suffix. */
  int indirectSubstituents = 0;

  int getNumberOfSubstituents() {
    // Counts named items: substituents, suffix group locants (1 when unlocated), a non-'yl'
    // ending, charge suffixes and distinct isotopes.
    int res = 0;
    if (this.substituents != null) {
      res += substituents.size();
    }
    if (suffixGroups != null) {
      res += suffixLocants==null ? 1 : suffixLocants.length;
    } else if (ending != null && !ending.startsWith("yl")) {
      res ++;
    }
    res += suffixes.size();
    if (isotopes != null) {
      res += isotopes.size();
    }
    return res;
  }

  int getNumberOfLocants() {
    // Unlike getNumberOfSubstituents it subtracts substituents placed through suffix groups,
    // counts any ending including 'yl', and adds bonds: 3 substituents with 1 indirect, one
    // located suffix group and one bond give 3 - 1 + 1 + 1 = 4.
    int res = 0;
    if (this.substituents != null) {
      res += substituents.size();
    }
    res -= indirectSubstituents;
    if (suffixGroups != null) {
      res += suffixLocants==null ? 1 : suffixLocants.length;
    } else if (ending != null) {
      res++;
    }
    res += suffixes.size();
    res += numberOfBonds();
    if (isotopes != null) {
      res += isotopes.size();
    }
    return res;
  }

  String getFullName(String name) {
    // Held-back stereo is prepended once and then cleared; with a detached substituent the name is
    // bracketed first, giving stereo + '(' + name + ')'.
    if (toPrintBefore != null) {
      if (hasDetachedSubstituent) {
        name = "(" + name + ")";
      }
      name = toPrintBefore + name;
      toPrintBefore = null;
    }
    return name;
  }
}
