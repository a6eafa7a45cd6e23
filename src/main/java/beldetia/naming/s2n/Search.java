package beldetia.naming.s2n;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.io.IOException;
import java.util.ArrayList;

/** Searches the molecule for some known structures. */
abstract class Search {
  /** Dictionary with structural patterns. */
  private static final Dictionary dict = new Dictionary();

  /** Indicates if the debug mode is on. */
  private static final boolean dbg = false;

  static SimplePart[] getCyclicComponents(final Molecule molecule,
                                          final int[] atomIndexMap,
                                          final boolean onlyMancude) {
    ArrayList<SimplePart> res = new ArrayList<>();
    // The SSSR ring indices are taken from the aromatized clone but applied to the original
    // molecule, which relies on the clone keeping the same atom order.
    Molecule cloned = molecule.clone();
    cloned.aromatize();
    final int[][] rings = cloned.getSSSR();

    final boolean[] foundRings = new boolean[rings.length];

    // Dictionary order sets precedence: an earlier structure claims its rings first. The scan
    // stops as soon as every SSSR ring is claimed.
    for (int i = 0; i < dict.structures.length && !Util.allTrue(foundRings); i++) {
      Dictionary.Structure s = dict.structures[i];
      // In mancude-only mode, only structures that ignore bond types are tried, plus benzene.
      if (onlyMancude &&
          !s.ignoreBondType &&
          !"benzene".equals(s.name)) {
        continue;
      }
      SimplePart p = match(s, molecule, cloned, rings, foundRings);
      if (p != null) {
        res.add(p);
      }
    }

    // For the rings not included in the 'special' ring systems, create
    // Monocycle parts

    int i = foundRings.length;
    // Each ring no dictionary structure claimed becomes its own Monocycle, added in descending
    // ring index order.
    while (--i >= 0) {
      if (foundRings[i]) {
        continue;
      }
      SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
        builder.addRing(rings[i]);
      // These fallback monocycles skip saturation and atom analysis.
      Monocycle monocycle =
          new Monocycle(builder.getMolecule(), builder.atomIndexMap.toArray()) {
            @Override
            void analyseSaturation() {}

            @Override
            void analyseAtoms() {}
          };
      res.add(monocycle);
    }
    return res.toArray(new SimplePart[res.size()]);
  }

  /**
   * Returning null when no hits remain lets callers fetch the next hit inside their loop
   * conditions.
   */
  private static int[] nextHit(final SubstructureSearch sss) {
    boolean res = sss.hasNextHit();
    if (res) {
      return sss.nextHit();
    }
    return null;
  }

  /**
   * Tries to match the query in the structure dictionary.
   *
   * @param s Structure dictionary specification.
   * @param molecule the original molecule
   * @param aromatized the same as the original, but aromatized (if needed)
   * @param rings the list of all rings in the molecule
   * @param foundRings a flag will be set here to true if the corresponding
   *      ring from {@code rings} is used in the recognized
   *      parts
   *
   * @return The newly created structure part, or
   *      <code>NULL</code> if there is no hit.
   */
  private static SimplePart match(final Dictionary.Structure s,
                                  final Molecule molecule,
                                  final Molecule aromatized,
                                  final int[][] rings,
                                  final boolean[] foundRings) {
    final Molecule query = s.query;

    // Order-sensitive search reports each atom ordering of a hit separately, and these become the
    // alternative numberings. Bond types are compared only when the structure does not ignore
    // them.
    SssSearchOptions options =
        new SssSearchOptions.Builder().orderSensitive(true)
        .bondTypeMatching(!s.ignoreBondType)
        .build();

    final SubstructureSearch sss = new SubstructureSearch(options);
    sss.setTarget(aromatized);
    sss.setQuery(s.query);

    // If there are no hits, return null
    int[] result = nextHit(sss);
    if (result == null) {
      return null;
    }

    final ArrayList<int[]> mappings = new ArrayList<>();
    int[] mainMappedRings = null;
    Molecule mappedMolecule = null;
    String mainName = null;

    // A continue inside this do/while still evaluates the loop condition, so each skipped hit
    // moves on to the next one rather than ending the loop.
    hits:
    do {
      String mappingName = s.getName(aromatized, result);
      if (mappingName == null) {
        continue;
      }
      int[] mappedRings = getRings(rings, query, result);

      if (mainMappedRings == null) {

        // This is the first mapping for this query against this molecule

        int r = mappedRings.length;
        // The first accepted hit must map every query ring onto an SSSR ring that is not yet
        // claimed. Otherwise the hit is skipped and the next one is tried as the first.
        while (--r >= 0) {
          final int mappedRing = mappedRings[r];
          if (mappedRing < 0 ||
              foundRings[mappedRing]) {
            continue hits;
          }
        }

        mainName = mappingName;
        mainMappedRings = mappedRings;
        SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
        r = mappedRings.length;
        while (--r >= 0) {
          final int mappedRing = mappedRings[r];
          foundRings[mappedRing] = true;
          builder.addRing(rings[mappedRing]);
        }
        mappedMolecule = builder.getMolecule();
      } else {

        // We have already encountered this query in this molecule;
        // omit this hit (there might be other hits with proper
        // atoms involved)
        if (!Util.sameElements(mappedRings, mainMappedRings)) {
          continue;
        }
      }
      mappings.add(result);
    } while (
        (result = nextHit(sss)) != null);
    if (mappings.isEmpty()) {
      return null;
    }
    int[] mainMapping = mappings.get(0);
    // Only slot 1 of each numbering pair is filled, and slot 0 stays null.
    int[][][] numberings = new int[mappings.size()][2][];
    int j = mappings.size();
    while (--j >= 0) {
      int[] mapping = mappings.get(j);
      int[] numbering = new int[query.getAtomCount()];
      int k = query.getAtomCount();
      while (--k >= 0) {
        // Numbering slots follow the atom order of the first mapping. For example, with
        // mainMapping {4,5,6} and mapping {6,4,5}, query atom 0 lands on atom 6, which is at
        // position 2, so slot 2 gets query atom 0's locant.
        numbering[Util.indexOf(mapping[k], mainMapping)] =
            Util.locant(query.getAtom(k).getAliasstr());
      }
      numberings[j][1] = numbering;
    }
    return createPart(mappedMolecule, mainMapping, mainName, query, numberings);
  }

  /**
   * Returns the rings representing the rings in the query
   * in the target.
   *
   * @param rings the list of all rings in the target
   * @param query the query substructure
   * @param mapping the atom mappings between a query's atoms and
   *      the molecule
   * @return For each ring in the query, returns the corresponding ring's
   *      index from {@code rings}
   */
  private static int[] getRings(final int[][] rings,
                                final Molecule query,
                                final int[] mapping) {
    final int[][] queryRings = query.getSSSR();
    final int[] res = new int[queryRings.length];
    int i;
    int r = queryRings.length;
    while (--r >= 0) {
      // The query ring's atoms are translated through the hit into target atom indices. For
      // example, query ring {0,1,2} with mapping {7,3,9} becomes {7,3,9}.
      final int[] queryRing = Util.apply(mapping, queryRings[r]);
      // If no ring has the same atoms, i ends at -1. That -1 marks a query ring with no SSSR
      // counterpart, and match rejects such a hit.
      i = rings.length - 1;
      while (i >= 0) {
        if (Util.sameElements(queryRing, rings[i])) {
          break;
        }
        --i;
      }
      res[r] = i;
    }
    return res;
  }

  /**
   * Checks if this is a cyclic structure.
   *
   * @param m This structure part.
   * @param atomIndexMap the original indexes of the atoms (if they were
   *      rearranged somehow by the splitting)
   * @return The cyclic structure part, or <code>NULL</code> if there is none.
   */
  static SimplePart cyclic(final Molecule m, final int[] atomIndexMap) {
    if (State.getState().fusedNumberingOnly) {
      return null;
    }
    Molecule cloned = m.clone();
    cloned.aromatize();
    for (int i = 0; i < dict.structures.length; i++) {
      Dictionary.Structure s = dict.structures[i];
      final Molecule query = s.query;
      if (query.getAtomCount() != m.getAtomCount() || query.getBondCount() != m.getBondCount()) {
        continue;
      }

      SssSearchOptions options =
          new SssSearchOptions.Builder().orderSensitive(true)
          .bondTypeMatching(!s.ignoreBondType)
          .build();

      final SubstructureSearch sss = new SubstructureSearch(options);
      sss.setTarget(cloned);
      sss.setQuery(s.query);

      int[] result = nextHit(sss);
      if (result == null) {
        continue;
      }

      // A structure flagged notSaturated is rejected when the saturation analyser returns 1 for
      // the part.
      if (s.notSaturated && SaturationAnalyser.saturation(m) == 1) {
        continue;
      }

      final ArrayList<int[]> mappings = new ArrayList<>();
      String name = null;
      do {
        String mappingName = s.getName(m, result);
        if (mappingName == null) {
          continue;
        }
        name = mappingName;
        mappings.add(result);
      } while ((result = nextHit(sss)) != null);

      int[][][] numberings = new int[mappings.size()][2][];
      int j = mappings.size();
      while (--j >= 0) {
        int[] mapping = mappings.get(j);
        // Here the numbering is indexed directly by the part's atom index. For example, mapping
        // {2,0,1} puts query atom 0's locant into slot 2.
        int[] numbering = new int[m.getAtomCount()];
        int k = query.getAtomCount();
        while (--k >= 0) {
          numbering[mapping[k]] = Util.locant(query.getAtom(k).getAliasstr());
        }
        numberings[j][1] = numbering;
      }
      // The first structure with a passing hit decides the result. If none of its hits gets a
      // name, null is returned and later structures are not tried.
      if (mappings.isEmpty()) {
        return null;
      }
      return createPart(m, atomIndexMap, name, query, numberings);
    }
    return null;
  }

  private static SimplePart createPart(final Molecule molecule,
                                       final int[] mainMapping,
                                       final String name,
                                       final Molecule query,
                                       final int[][][] numberings) {
    if (name.equals("benzene")) {
      return new Benzene(molecule, mainMapping, name, query, numberings);
    } else {
      return new Part(molecule, mainMapping, name, query, numberings);
    }
  }

  /**
   * Part representing a ring system found in the structure dictionary.
   */
  private static final class Part extends SimplePart {
    /** The name of the structure. */
    private final String name;
    /** The query in the structure dictionary. */
    private final Molecule query;
    /** All numberings that apply for this structure. */
    private final int[][][] numberings;

    /**
     * Constructor.
     *
     * @param m the molecule
     * @param map the atom index map
     * @param name the name for this part
     * @param query the original query from the dictionary
     * @param numberings allowed numberings
     */
    private Part(final Molecule m,
                 final int[] map,
                 final String name,
                 final Molecule query,
                 final int[][][] numberings) {
      super(m, map);
      this.name = name;
      this.query = query;
      this.numberings = numberings;
      analyseSaturation();
    }

    @Override
    void analyseSaturation() {
      // During super(...) the query field is still null, so any call made from there is skipped.
      // The real analysis runs from this constructor once query is set.
      if (query != null) {
        super.analyseSaturation();
      }
    }

    @Override
    int[][][] recognize() {
      return numberings;
    }

    @Override
    int[][][] bestNumberings(final boolean useModifiers) {
      // Without modifiers, the dictionary numberings are used unchanged.
      if (!useModifiers) {
        return recognize();
      }
      return super.bestNumberings(useModifiers);
    }

    @Override
    String nameDescriptor(final int[] descriptor,
                          final int[] numbering,
                          final boolean saturatedBase,
                          final boolean omitSuffix) {
      return name;
    }

    @Override
    boolean printBondStereochemistry() {
      return false;
    }

    @Override
    boolean printBondsAsSuffixes() {
      return false;
    }

    /**
     * Returns whether the base name should be saturated, like in
     * 1,4-dihydronaphthalene.
     *
     * @return {@code true}, if the base name requires the saturated prefix
     */
    @Override
    boolean hasSaturatedBase() {
      // This requires the dictionary query to have at least one bond. Its first bond being single
      // marks a saturated base.
      return query.getBond(0).getType() == 1; // single bond
    }

    @Override
    boolean ignoreHeteroAtoms() {
      return true;
    }

    @Override
    boolean cyclic() {
      return true;
    }

    @Override
    boolean isSameRingSystem(final beldetia.naming.s2n.Part that) {
      if (!(that instanceof Part)) {
        return false;
      }
      // Two dictionary parts belong to the same ring system only if they share a dictionary name.
      return name.equals(((Part) that).name);
    }
  }

  /**
   * Benzene is a monocycle which occurs in names where the 'benzene'
   * should be named. It's behaviour will differ from the behaviour of
   * the ordinary monocycle.
   */
  private static class Benzene extends Monocycle {

    /**
     * Name of this ring system ('benzene').
     */
    private final String name;

    /**
     * Constructor.
     *
     * @param m the molecule
     * @param map atom index map
     * @param name the name of this ring system
     * @param query the original query from the dictionary (unused)
     * @param numberings allowed numberings (unused)
     */
    private Benzene(final Molecule m, final int[] map, final String name, final Molecule query, final int[][][] numberings) {
      super(m, map);
      this.name = name;
    }

    /** Numbers of 'benzene' remain unchanged. */
    @Override
    int[][][] recognize() {
      // A single numbering pair with both slots null.
      return new int[][][] {{null, null}};
    }

    /** Returns a constant name. */
    @Override
    String nameDescriptor(final int[] descriptor, final int[] numbering, final boolean saturatedBase, final boolean omitSuffix) {
      return name;
    }

    /** We are the famous benzene. */
    @Override
    boolean isBenzene() {
      return true;
    }

    @Override
    boolean ignoreHeteroAtoms() {
      return true;
    }

    /** Bond order suffixes will only be added when necessary. */
    @Override
    boolean printBondsAsSuffixes() {
      return false;
    }

    /** When writing 'benzene', locants will only be added when there is more than one. */
    @Override
    boolean needsLocants() {
      return modifiers.getNumberOfLocants() > 1;
    }

    @Override
    boolean isSameRingSystem(final beldetia.naming.s2n.Part that) {
      // Any benzene part counts as the same ring system as this one.
      return that.isBenzene();
    }
  }

  /**
   * Converts the molecule to the given format.
   *
   * @param mol the molecule to convert
   * @param format expected format
   * @return the format
   * @throws IllegalArgumentException if the export fails
   */
  private static String toFormat(final Molecule mol, final String format) {
    try {
      return MolExporter.exportToFormat(mol, format);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
