package beldetia.struc.util.moleculeutil;

import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Utility class for merging two atoms.
 *
 */
public final class MergeUtil {

  //these bond types will be treated in descending order during adding common bonds of an original MolAtom and a replacer MolAtom
  //bond type 4 is always preferred
  public static final Comparator<MolBond> DEFAULT_BOND_COMPARATOR = new Comparator<MolBond>() {
        @Override
        public int compare(MolBond bond1, MolBond bond2) {
            int type1 = bond1.getType();
            // A type 4 first argument returns 1 even when the second is also type 4, so the first
            // one is kept whatever the other bond is.
            if (type1 == 4) {
                return 1;
            }

            int type2 = bond2.getType();
            // Reached only when bond1 is not type 4, so a type 4 bond2 always wins.
            if (type2 == 4) {
                return -1;
            }

            // Equal types return 1, so on a tie the first argument wins. getPreferredTypedBond
            // then keeps bond1, which is the bond already in the molecule in mergeAtom but the
            // incoming crossing bond in mergeSgroupAtom.
            return type1 >= type2 ? 1 : -1;
        }
    };

  /**
   * Merges two atoms. After that the merged atom will be a node of the graph of the original atom.
   *
   * @param originalAtom   original atom that will be replaced
   * @param replacerAtom   atom that will replace <code>originalAtom</code>
   * @param bondComparator a comparator that defines which type of a duplicated bond will be retained
   * @param wholeMolecule  if TRUE, then the whole graph of <code>replacerAtom</code> is fused into the graph of
   *                       <code>originalAtom</code>, otherwise only the fragment containing <code>replacerAtom</code>.
   */
  public static void mergeAtoms(MolAtom originalAtom, MolAtom replacerAtom, Comparator<MolBond> bondComparator, boolean wholeMolecule) {
    if (originalAtom == replacerAtom) {
      return;
    }

    String errorMsg = checkMergeCircumstances(originalAtom, replacerAtom);
    if (errorMsg.length() > 0) {
      throw new UnsupportedOperationException(errorMsg);
    }

    MoleculeGraph base = originalAtom.getParent();
    MoleculeGraph fromFuse = replacerAtom.getParent();
    if (base != fromFuse) {
      // if wholeMolecule -> true then the entire mol will be fused
      // if wholeMolecule -> false then only that fragment part is merged which contains 'replacerAtom'
      if (wholeMolecule) {
        // The whole source graph is fused and then emptied, so its atoms end up only in base.
        base.fuse(fromFuse);
        fromFuse.removeAll();
      } else {
        // Only the connected piece reachable from replacerAtom leaves fromFuse; the rest stays
        // there.
        fuseFragment(replacerAtom, base, fromFuse);
      }
    }

    MDocument mdoc = MDocumentUtil.getDocumentOfAtom(originalAtom);
    // removal is needed to disconnect the atoms and their electrons on the layer as well
    if (mdoc != null) {
      // Electrons of the original atom are removed before the atom is replaced, while it is still
      // in the document.
      mdoc.removeElectronsOf(originalAtom);
    }

    // The merged atom inherits the original's set sequence, so its atom set membership is
    // unchanged.
    replacerAtom.setSetSeq(originalAtom.getSetSeq());

    // SgroupAtoms need their attachment point orders kept in step with the bonds, so they take a
    // separate path.
    if (replacerAtom instanceof SgroupAtom) {
      mergeSgroupAtom(originalAtom, (SgroupAtom) replacerAtom, base, bondComparator);
    } else {
      mergeAtom(originalAtom, replacerAtom, base, bondComparator);
    }
  }

  /**
   * Merges two atoms using {@link #DEFAULT_BOND_COMPARATOR} to choose between duplicated bonds.
   *
   * @param originalAtom  original atom to replace.
   * @param replacerAtom  the new atom and the result node.
   * @param wholeMolecule if TRUE, then the whole graph of <code>replacerAtom</code> is fused into the graph of
   *                      <code>originalAtom</code>, otherwise only the fragment containing <code>replacerAtom</code>.
   */
  public static void mergeAtoms(MolAtom originalAtom, MolAtom replacerAtom, boolean wholeMolecule) {
    mergeAtoms(originalAtom, replacerAtom, DEFAULT_BOND_COMPARATOR, wholeMolecule);
  }



  /**
   * Checks whether the atoms can be merged.
   * <ul>
   * <li>Both atoms have to be contained by a molecule
   * <li>The original atom must not be a multicenter atom
   * <li>Neither parent may be a reaction, R-group or selection molecule
   * <li>If the replacer atom is a SgroupAtom, its attachment points are checked as well
   * </ul>
   *
   * @param originalAtom
   * @param replaceAtom
   * @return an empty string if the atoms are mergeable or the reason why they are not
   */
  private static String checkMergeCircumstances(MolAtom originalAtom, MolAtom replaceAtom) {
    String errorMsg = "";

    MoleculeGraph origAtomParent = originalAtom.getParent();
    MoleculeGraph replacerAtomParent = replaceAtom.getParent();
    if (origAtomParent == null || replacerAtomParent == null) {
      errorMsg = "Merging for an atom not contained by any molecule is not supported";

    } else if (isMulticenterAtom(originalAtom)) {
      errorMsg = "A multicenter atom can not be replaced with merge";

    } else if (origAtomParent instanceof RxnMolecule || origAtomParent instanceof RgMolecule || origAtomParent instanceof SelectionMolecule ||
        replacerAtomParent instanceof RxnMolecule || replacerAtomParent instanceof RgMolecule || replacerAtomParent instanceof SelectionMolecule) {
      errorMsg = "Merging is only supported for atoms that's parent is a MoleculeGraph or Molecule";

    } else if (replaceAtom instanceof SgroupAtom) {
      errorMsg = checkSgroupAtomMergeAbility(originalAtom, (SgroupAtom) replaceAtom);
    }

    return errorMsg;
  }

  public static boolean isMergePossible(MolAtom originalAtom, MolAtom replacerAtom) {
    return checkMergeCircumstances(originalAtom, replacerAtom).length() == 0;
  }

  private static String checkSgroupAtomMergeAbility(MolAtom originalAtom, SgroupAtom replaceAtom) {
    String errorMsg = "";
    // check atom bearing embedded sgroup
    if (originalAtom instanceof SgroupAtom) {
      errorMsg = checkAttachmentPointCircumstances((SgroupAtom) originalAtom, replaceAtom);
      if (errorMsg.length() > 0) {
        return errorMsg;
      }

    } else if (originalAtom.getAttachParentSgroup() instanceof SuperatomSgroup) {
      // A plain atom that is an attachment atom of a superatom S-group cannot take an SgroupAtom,
      // since that would nest one S-group inside another.
      return "Merging the atoms would create embedded S-groups";
    }

    Set<MolAtom> originalAtomLigands = getNotLeavingAtomLigands(originalAtom);
    Set<MolAtom> replacerAtomLigands = getNotLeavingAtomLigands(replaceAtom);

    // a ligand of both atoms should be counted only once during the checking
    int collision = 0;
    for (MolAtom atom : originalAtomLigands) {
      // A ligand shared by both atoms becomes a single bond after the merge, so it is counted
      // once. The replacer itself is also counted here because the bond joining the two atoms
      // disappears. Example: original ligands {A, B}, replacer ligands {A, C}, no direct bond: 2 +
      // 2 - 1 = 3 attachment points are needed.
      if (replacerAtomLigands.contains(atom) || atom == replaceAtom) {
        collision++;
      }
    }
    if (replacerAtomLigands.contains(originalAtom)) {
      collision++;
    }

    // The result must not exceed the replacer's attachment point count. Otherwise the merged
    // SgroupAtom would have more crossing bonds than it has attachment points.
    int expectedBondCount = originalAtomLigands.size() + replacerAtomLigands.size() - collision;
    int attachmentPointCount = replaceAtom.getSgroup().getAttachmentPointCount();
    if (expectedBondCount > attachmentPointCount) {
      errorMsg =  "The resulting SgroupAtom should have " + expectedBondCount + ", but has only " + attachmentPointCount + " attachment points";

    } else if (!isAminoAcid(originalAtom) && isAminoAcid(replaceAtom)) {
      // Switching from a non amino acid to an amino acid atom adds a further check on attachment
      // order.
      errorMsg = AttachmentOrderChecker.checkAminoAcidReplacement(originalAtom);
    }

    return errorMsg;
  }

  private static boolean isAminoAcid(MolAtom originalAtom) {
    return (originalAtom instanceof SgroupAtom) && ((SgroupAtom) originalAtom).getSgroup() instanceof AminoAcidSgroup;
  }

  private static String checkAttachmentPointCircumstances(SgroupAtom originalAtom, SgroupAtom replaceAtom) {
    Set<Integer> originalAtomOccupiedAPOrders = getOccupiedAPOrders(originalAtom, replaceAtom);
    Set<Integer> replacerAtomOccupiedAPOrders = getOccupiedAPOrders(replaceAtom, originalAtom);

    for (int occupiedOrder : originalAtomOccupiedAPOrders) {
      if (replacerAtomOccupiedAPOrders.contains(occupiedOrder)) {
        // Two explicit bonds on the same attachment order cannot both survive on one merged
        // SgroupAtom.
        return "Merging is not supported for SgroupAtoms both having explicite bonds on their " + occupiedOrder + "th attachment point";
      }
    }

    return "";
  }

  private static Set<Integer> getOccupiedAPOrders(SgroupAtom sgAtom, SgroupAtom forbiddenEndAtom) {
    Set<Integer> occupiedOrders = new HashSet<Integer>();
    for (AttachmentPoint ap : sgAtom.getSgroup().getAttachmentPoints()) {
      // A bond to the merge partner is ignored because it is removed during the merge. It
      // therefore cannot cause an attachment point clash.
      if (!ap.isFree() && ap.getBond().getOtherAtom(sgAtom) != forbiddenEndAtom) {
        occupiedOrders.add(ap.getOrder());
      }
    }

    return occupiedOrders;
  }

  private static Set<MolAtom> getNotLeavingAtomLigands(MolAtom atom) {
    Set<MolAtom> notLgAtomLigands = new HashSet<MolAtom>();

    for (MolBond bond : atom.getBondArray()) {
      notLgAtomLigands.add(bond.getOtherAtom(atom));
    }

    return notLgAtomLigands;
  }

  private static void fuseFragment(MolAtom startAtom, MoleculeGraph intoFuse, MoleculeGraph fromFuse) {
    Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroupsAtomsAndAttachments = null;
    // Sgroups are only tracked when both graphs are Molecules, because only Molecule can receive
    // them through addSgroup.
    if (intoFuse instanceof Molecule && fromFuse instanceof Molecule) {
      sgroupsAtomsAndAttachments = collectSgroupsAndItsAtoms((Molecule) fromFuse);
    }

    // atoms of the graph to be added and their crossing bonds and attachment point orders
    Map<MolAtom, Map<MolBond, Integer>> connectedAtomsAndTheirBonds = createAtomAndBondsMap(startAtom);
    // sgroups which are separated from the original molecule are also have to be added
    if (fromFuse instanceof Molecule) {
      // The atom set is widened before anything is removed, so no S-group is left split between
      // the two graphs.
      ensureSgroupConsistency((Molecule) fromFuse, connectedAtomsAndTheirBonds);
    }
    // Atoms are removed from the source before they are added to the target, so no atom belongs to
    // both graphs at once.
    removeAtomsFromMolecule(fromFuse, connectedAtomsAndTheirBonds.keySet());
    addAtomsAndBonds(intoFuse, connectedAtomsAndTheirBonds);

    // the sgroup(s) of the startAtom has to be moved into the molecule only if all of its atoms are moved too
    if (sgroupsAtomsAndAttachments != null)  {
      // Sgroups are re-added after the atoms and bonds exist in the target, so their crossing
      // bonds can be restored.
      addMovedSgroups(intoFuse, connectedAtomsAndTheirBonds.keySet(), sgroupsAtomsAndAttachments);
    }
  }

  private static void ensureSgroupConsistency(Molecule parentMol, Map<MolAtom, Map<MolBond, Integer>> connectedAtomsAndTheirBonds) {
    Set<MolAtom> connectedAtoms = connectedAtomsAndTheirBonds.keySet();
    for (Sgroup sg : parentMol.getSgroupArray()) {
      Map<MolAtom, Map<Integer, MolBond>> atomsOfSgroup = getAtomsOfSgroup(sg);
      Set<MolAtom> intersection = new HashSet<MolAtom>(atomsOfSgroup.keySet());
      intersection.retainAll(connectedAtoms);
      // some atoms of the sgroup are among the collected atoms
      if (intersection.size() > 0) {
        // a part of the atoms of an sgroup separated from other atoms
        if (intersection.size() != atomsOfSgroup.size()) {
          // we collect all the remained sgroup fragment as well
          atomsOfSgroup.keySet().removeAll(intersection);
          // Whole fragments of the left-behind S-group atoms are pulled in, not just the atoms
          // themselves.
          connectedAtomsAndTheirBonds.putAll(collectAllFragmentsOfSgroup(atomsOfSgroup.keySet()));
        }
        // if it is a multicenter SGroup and the central atom is not among the collected atoms
        // we have to add its fragment as well
        if (sg instanceof MulticenterSgroup) {
          MolAtom centralAtom = ((MulticenterSgroup) sg).getCentralAtom();
          if (!connectedAtoms.contains(centralAtom)) {
            // The central atom's fragment comes along so a multicenter S-group stays with its
            // centre.
            connectedAtomsAndTheirBonds.putAll(createAtomAndBondsMap(centralAtom));
          }
        }
      // none of the atoms of the Sgroup are among the collected ones, but if the central atom of a multicenter S-group
      // is, the fragments of the S-group's atoms have to come along with it
      } else if (sg instanceof MulticenterSgroup) {
        MolAtom centralAtom = ((MulticenterSgroup) sg).getCentralAtom();
        if (connectedAtoms.contains(centralAtom)) {
          // The reverse case: the centre moves, so the S-group's member fragments must move with
          // it.
          connectedAtomsAndTheirBonds.putAll(collectAllFragmentsOfSgroup(atomsOfSgroup.keySet()));
        }
      }
    }
  }

  private static Map<MolAtom, Map<MolBond, Integer>> collectAllFragmentsOfSgroup(Set<MolAtom> atomsOfSgroup) {
    Map<MolAtom, Map<MolBond, Integer>> connectedAtomsAndTheirBonds = new HashMap<MolAtom, Map<MolBond, Integer>>();
    // keySet is a live view of the map, so the containment test sees every fragment collected so
    // far. This skips atoms already reached from an earlier member.
    Set<MolAtom> connectedAtoms = connectedAtomsAndTheirBonds.keySet();
    for (MolAtom atom : atomsOfSgroup) {
      if (!connectedAtoms.contains(atom)) {
        connectedAtomsAndTheirBonds.putAll(createAtomAndBondsMap(atom));
        connectedAtoms = connectedAtomsAndTheirBonds.keySet();
      }
    }

    return connectedAtomsAndTheirBonds;
  }

  /**
   * Breadth-first walk of the connected fragment from startAtom. Each atom maps its bonds to the
   * attachment order, or to null where the bond is not a superatom crossing bond. Every bond
   * appears under both of its atoms.
   */
  private static Map<MolAtom, Map<MolBond, Integer>> createAtomAndBondsMap(MolAtom startAtom) {
    // the already found but not processed atoms
    Queue<MolAtom> toBeProcessed = new LinkedList<MolAtom>();
    // we need a HashSet to decide if an atom is already processed or not quick enough
    // (more quickly than List's or LinkedList's complexity)
    Set<MolAtom> alreadyProcessed = new HashSet<MolAtom>();
    // the atoms of the graph to be added and their crossing bonds and attachment point orders
    Map<MolAtom, Map<MolBond, Integer>> connectedAtomsAndTheirBonds = new HashMap<MolAtom, Map<MolBond, Integer>>();
    // we start the process with the first atom
    toBeProcessed.add(startAtom);
    // until the process is not ended
    while (!toBeProcessed.isEmpty()) {
      MolAtom atom = toBeProcessed.poll();
      // only non-processed atoms will be scanned
      if (!alreadyProcessed.contains(atom)) {
        alreadyProcessed.add(atom);
        // new Map for every atom, since each of them can have every attachment point occupied multiple times
        Map<MolBond, Integer> bondsOfAtom = new HashMap<MolBond, Integer>();
        if (atom instanceof SgroupAtom) {
          SuperatomSgroup sasg = ((SgroupAtom) atom).getSgroup();

          for (MolBond bond : atom.getBondArray()) {
            // atom comes from a SuperatomSgroup, which means that the others have to be found
            AttachmentPoint attachmentPointOfCrossingBond = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, bond);
            // Every bond of an SgroupAtom is treated as a crossing bond, so an attachment point is
            // expected for each one.
            int order = attachmentPointOfCrossingBond.getOrder();
            bondsOfAtom.put(bond, order);
            // Neighbours may be queued more than once; the alreadyProcessed check drops repeats.
            toBeProcessed.add(bond.getOtherAtom(atom));
          }
        } else {
          Sgroup sg = atom.getAttachParentSgroup();

          for (MolBond bond : atom.getBondArray()) {

            // an attachment point order is stored only for crossing bonds of a superatom S-group, otherwise null
            if (sg != null && sg instanceof SuperatomSgroup) {
              AttachmentPoint attachmentPointOfCrossingBond = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond((SuperatomSgroup) sg, bond);
              if (attachmentPointOfCrossingBond != null) {
                int order = attachmentPointOfCrossingBond.getOrder();
                bondsOfAtom.put(bond, order);
              } else {
                // The bond is inside the superatom S-group rather than crossing it, so it has no
                // order.
                bondsOfAtom.put(bond, null);
              }
            } else {
              bondsOfAtom.put(bond, null);
            }
            // we have to store all the atoms connected to the atom
            toBeProcessed.add(bond.getOtherAtom(atom));
          }
        }
        connectedAtomsAndTheirBonds.put(atom, bondsOfAtom);
      }
    }
    return connectedAtomsAndTheirBonds;
  }

  private static boolean isMulticenterAtom(MolAtom atom) {
    return atom.getAtno() == 137;
  }

  /**
   * Snapshot of every S-group with its atoms and attachment bonds, taken before the atoms are
   * moved out of mol.
   */
  private static Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> collectSgroupsAndItsAtoms(Molecule mol) {
    Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroupsAndAtoms = new HashMap<Sgroup, Map<MolAtom, Map<Integer, MolBond>>>();

    for (Sgroup sg : mol.getSgroupArray()) {
      Map<MolAtom, Map<Integer, MolBond>> atomsOfSgroup = getAtomsOfSgroup(sg);

      sgroupsAndAtoms.put(sg, atomsOfSgroup);
    }
    
    return sgroupsAndAtoms;
  }
  
  private static Map<MolAtom, Map<Integer, MolBond>> getAtomsAsMap(SuperatomSgroup sg) {
    Map<MolAtom, Map<Integer, MolBond>> atomsOfSgroup = new HashMap<MolAtom, Map<Integer, MolBond>>();

    for (MolAtom atom : sg.getAtomArray()) {
      atomsOfSgroup.put(atom, getAttachmentPointsOfAtom(sg, atom));
    }

    return atomsOfSgroup;
  }
  
  private static Map<Integer, MolBond> getAttachmentPointsOfAtom(SuperatomSgroup sg, MolAtom atom) {
    Map<Integer, MolBond> attachmentPointsOfAtom = new HashMap<Integer, MolBond>();

    // we store attachment point orders to preserve S-group's attachPoints fields structure
    for (AttachmentPoint ap : sg.getAttachmentPoints()) {
      if (ap.getAtom() == atom) {
        // Keyed by order, so the S-group's attachment points can be rebuilt in the same order
        // later.
        attachmentPointsOfAtom.put(ap.getOrder(), ap.getBond());
      }
    }

    return attachmentPointsOfAtom;
  }
  
  private static Map<MolAtom, Map<Integer, MolBond>> getAtomAsMap(Sgroup sg) {
    Map<MolAtom, Map<Integer, MolBond>> atomsOfSgroup = new HashMap<MolAtom, Map<Integer, MolBond>>();

    for (MolAtom atom : sg.getAtomArray()) {
      // other Sgroup types has no attachments so the second param is only a dummy null for same signature
      atomsOfSgroup.put(atom, null);
    }

    return atomsOfSgroup;
  }

  /**
   * Collects the atoms of the Sgroup together with their attachment points, so the Sgroup's attachment point
   * ordering can be reestablished after the atoms are moved.
   *
   * @param sg
   * @return a map to which keys are the atoms and the values are maps to which keys are attachment orders and values are
   * the bonds of the given attachment on the given atom (null values for non-superatom Sgroups)
   */
  private static Map<MolAtom, Map<Integer, MolBond>> getAtomsOfSgroup(Sgroup sg) {
    if (sg instanceof SuperatomSgroup) {
      return getAtomsAsMap((SuperatomSgroup) sg);
    } else {
      return getAtomAsMap(sg);
    }
  }


  private static void addMovedSgroups(MoleculeGraph mol, Set<MolAtom> movedAtoms, Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroupsAtomsAndAttachments) {
    for (Map.Entry<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroupAndAttachmentPoints : sgroupsAtomsAndAttachments.entrySet()) {
      Sgroup sg = sgroupAndAttachmentPoints.getKey();
      Map<MolAtom, Map<Integer, MolBond>> atomsOfSgroup = sgroupAndAttachmentPoints.getValue();

      // An S-group is moved only when all of its atoms were moved; partly moved groups stay
      // behind.
      if (movedAtoms.containsAll(atomsOfSgroup.keySet())) {
        ((Molecule) mol).addSgroup(sg, true);

        for (Map.Entry<MolAtom, Map<Integer, MolBond>> atomsAndAttachmentPointOrders : atomsOfSgroup.entrySet()) {
          if (sg instanceof SuperatomSgroup) {
            for (Map.Entry<Integer, MolBond> apOrderAndCrossingBond : atomsAndAttachmentPointOrders.getValue().entrySet()) {
              int order = apOrderAndCrossingBond.getKey();
              MolBond crossingBond = apOrderAndCrossingBond.getValue();
              // Free attachment points were recorded with a null bond and are left unset.
              if (crossingBond != null) {
                SuperatomSgroupUtil.setCrossingBond((SuperatomSgroup) sg, order, crossingBond);
              }
            }
          }
        }
      }
    }
  }

  private static void removeAtomsFromMolecule(MoleculeGraph mol, Set<MolAtom> atomsToRemove) {
    for (MolAtom atom : atomsToRemove) {
      mol.removeAtom(atom, 1);
    }
  }

  private static void addAtomsAndBonds(MoleculeGraph mol, Map<MolAtom, Map<MolBond, Integer>> atomsAndItsBonds) {
    // Each bond is listed under both of its atoms, hence the indexOf check before adding it.
    for (Map.Entry<MolAtom, Map<MolBond, Integer>> atomAndBonds : atomsAndItsBonds.entrySet()) {
      MolAtom atom = atomAndBonds.getKey();
      Map<MolBond, Integer> bondsOfAtom = atomAndBonds.getValue();

      mol.add(atom);

      for (MolBond bond : bondsOfAtom.keySet()) {
        // a bond is listed for both of its atoms, so we first check if it needs to be added
        if (mol.indexOf(bond) == -1) {
          mol.add(bond);
        }
      }

      // putting back the Sgroup's attachment point references
      if (atom instanceof SgroupAtom) {
        // The crossing bonds and orders recorded during the walk are reapplied once the bonds are
        // in mol.
        SuperatomSgroupUtil.setCrossingBonds((SgroupAtom) atom, bondsOfAtom);
      }
    }
  }

  /**
   * Puts replaceAtom at the original's index. It then keeps one bond per neighbour and keeps the
   * superatom attachment orders matching the bonds.
   */
  private static void mergeSgroupAtom(MolAtom originalAtom, SgroupAtom replaceAtom, MoleculeGraph base, Comparator<MolBond> duplicateBondsPrefferableType) {
    SuperatomSgroup sasg = replaceAtom.getSgroup();

    MolBond bondBetweenOrigAndReplace = originalAtom.getBondTo(replaceAtom);
    if (bondBetweenOrigAndReplace != null) {
      // The direct bond between the two atoms would become a self loop, so it is dropped first.
      base.removeBond(bondBetweenOrigAndReplace);
    }

    // Bonds and their orders on both ends are captured now, before the atom is removed and put
    // back in place of the original.
    Collection<BondWithApOrders> replacerAtomBonds = getBondsWithOrders(replaceAtom);

    // now the atom can be moved
    base.removeAtom(replaceAtom, 1);
    // replaceAtom takes over originalAtom's index, and with it the original's existing bonds.
    base.replaceAtom(base.indexOf(originalAtom), replaceAtom);

    // deleting the bonds to the atoms which were connected to both atoms,
    // only if 'originalAtom' is a sgroup atom
    if (originalAtom instanceof SgroupAtom) {
      // When both are SgroupAtoms, bonds to neighbours that replaceAtom also reaches are dropped,
      // so the replacer's own bonds win for those neighbours.
      clearCommonConnectedAtoms(replaceAtom, replacerAtomBonds, base);
    }

    for (BondWithApOrders crossingBondAndApOrders  : replacerAtomBonds) {
      MolBond crossingBond = crossingBondAndApOrders.getBond();
      // -1 means no bond to this bond's partner is on the atom yet, so this bond is not a
      // duplicate.
      int bondIndex = replaceAtom.indexOf(crossingBond);

      // no duplication happens, the new atom brings a distinct bond
      if (bondIndex == -1) {
        base.add(crossingBond);

        // the bond is absolutely new, so the attachpoint of the replaceAtom should be moved to the bond known in the Sgroup
        int originalOrder = crossingBondAndApOrders.getApOrder(replaceAtom);
        AttachmentPoint apWithOrigOrder = sasg.getAttachmentPoint(originalOrder);
        if (apWithOrigOrder.getBond() == crossingBond) {
          // there is nothing to be done
        } else if (apWithOrigOrder.isFree()) {
          SuperatomSgroupUtil.setCrossingBond(sasg, originalOrder, crossingBond);

        } else {
          // the current order of the new bond
          MolBond crossingBondToChangeOrder = apWithOrigOrder.getBond();
          // The orders are swapped. Example: the new bond sits at order 2 and order 1 holds bond
          // X; X moves to 2 and the new bond takes 1.
          int newOrder = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, crossingBond).getOrder();
          // orders for switching
          Map<MolBond, Integer> crossingBondsAndOrders = new HashMap<MolBond, Integer>();
          crossingBondsAndOrders.put(crossingBondToChangeOrder, newOrder);
          crossingBondsAndOrders.put(crossingBond, originalOrder);
          SuperatomSgroupUtil.setCrossingBonds(sasg.getSuperAtom(), crossingBondsAndOrders);
        }

      // bond of a newly added atom has a duplicate in the originalAtoms ligand list so they are merged, the preferred bond will be kept
      } else {
        MolBond bondAlreadyInMolecule = replaceAtom.getBond(bondIndex);
        // The crossing bond is passed first, so on a comparator tie it replaces the existing bond.
        MolBond preferredBond = getPreferredTypedBond(crossingBond, bondAlreadyInMolecule, duplicateBondsPrefferableType);

        if (preferredBond != bondAlreadyInMolecule) {
          base.removeBond(bondAlreadyInMolecule);
          base.add(preferredBond);

          // The preferred bond takes over the attachment point that the replacer's bond had.
          SuperatomSgroupUtil.setCrossingBond(sasg, crossingBondAndApOrders.getApOrder(replaceAtom), preferredBond);
        }
      }

      // we have to set the associating attachment point orders of the other atoms as well according to the bond
      MolAtom otherAtom = crossingBondAndApOrders.getBond().getOtherAtom(replaceAtom);
      if (otherAtom instanceof SgroupAtom) {
        Map<MolBond, Integer> crossingBondsAndOrders = new HashMap<MolBond, Integer>();
        crossingBondsAndOrders.put(crossingBondAndApOrders.getBond(), crossingBondAndApOrders.getApOrder((SgroupAtom) otherAtom));

        // A neighbouring SgroupAtom must point its own attachment order at the surviving bond as
        // well.
        SuperatomSgroupUtil.setCrossingBonds((SgroupAtom) otherAtom, crossingBondsAndOrders);
      }
    }

    if (!isAminoAcid(originalAtom) && isAminoAcid(replaceAtom)) {
      // Orders are adjusted only when the original atom number is not 0.
      if (originalAtom.getAtno() != 0) {
        AttachmentOrderChecker.adjustAttachmentOrdersToNeighbors(replaceAtom);
      }
    }
  }

  /**
   * Removes bonds from sgAtom to any atom that is also an end of one of the given bonds.
   */
  private static void clearCommonConnectedAtoms(SgroupAtom sgAtom, Collection<BondWithApOrders> bondsAndApOrders, MoleculeGraph mol) {
    Set<MolAtom> outerAtoms = new HashSet<MolAtom>();
    for (BondWithApOrders bondWithApOrder : bondsAndApOrders) {
      outerAtoms.add(bondWithApOrder.getBond().getOtherAtom(sgAtom));
    }

    for (MolBond bond : sgAtom.getBondArray()) {
      if (outerAtoms.contains(bond.getOtherAtom(sgAtom))) {
        mol.removeBond(bond);
      }
    }
  }

  /**
   * Records each crossing bond with its attachment order on sgAtom and, if the other end is an
   * SgroupAtom, its order there too.
   */
  private static Collection<BondWithApOrders> getBondsWithOrders(SgroupAtom sgAtom) {
    Collection<BondWithApOrders> sgAtomBonds = new ArrayList<BondWithApOrders>();

    SuperatomSgroup sasg = sgAtom.getSgroup();
    for (MolBond crossingBond : sgAtom.getBondArray()) {
      int order = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, crossingBond).getOrder();
      MolAtom otherAtom = crossingBond.getOtherAtom(sgAtom);
      BondWithApOrders bondWithApOrders;
      if (otherAtom instanceof SgroupAtom) {
        SgroupAtom otherSgAtom = (SgroupAtom) otherAtom;
        int otherApOrder = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(otherSgAtom.getSgroup(), crossingBond).getOrder();
        bondWithApOrders = new BondWithApOrders(crossingBond, sgAtom, order, otherSgAtom, otherApOrder);

      } else {
        bondWithApOrders = new BondWithApOrders(crossingBond, sgAtom, order);
      }

      sgAtomBonds.add(bondWithApOrders);
    }

    return sgAtomBonds;
  }

  /**
   * Bonds of replaceAtom are detached first, and replaceAtom takes the original's index and bonds.
   * The detached bonds are then re-added, except for the one to the original, and duplicates are
   * resolved by the comparator.
   */
  private static void mergeAtom(MolAtom originalAtom, MolAtom replaceAtom, MoleculeGraph base, Comparator<MolBond> duplicateBondsPrefferableType) {
    MolBond[] bonds = replaceAtom.getBondArray();
    for (MolBond bond : bonds) {
      base.removeBond(bond);
    }

    base.replaceAtom(base.indexOf(originalAtom), replaceAtom);

    for (MolBond wasBondOfAtom : bonds) {
      // don't re-add a possible bond between the replaceAtom and the originalAtom (if exists)
      MolAtom otherAtom = wasBondOfAtom.getOtherAtom(replaceAtom);
      if (otherAtom != originalAtom) {
        int bondIndex = -1;
        for (int bi = 0; bi <replaceAtom.getBondCount(); bi++) {
          // A duplicate is found with MolBondUtil.equals rather than by identity, because the
          // original's bond to the same neighbour is a different object.
          if (MolBondUtil.equals(replaceAtom.getBond(bi), wasBondOfAtom)) {
            bondIndex = bi;
            break;
          }
        }

        if (bondIndex != -1) {
          MolBond bondAlreadyInMolecule = replaceAtom.getBond(bondIndex);
          // The existing bond is passed first, so on a comparator tie it is kept.
          MolBond preferredBond = getPreferredTypedBond(bondAlreadyInMolecule, wasBondOfAtom, duplicateBondsPrefferableType);

          if (preferredBond != bondAlreadyInMolecule) {
            base.removeBond(bondAlreadyInMolecule);
            base.add(preferredBond);
          }
        } else {
          base.add(wasBondOfAtom);
        }
      }
    }
  }

  private static MolBond getPreferredTypedBond(MolBond bond1, MolBond bond2, Comparator<MolBond> bondComparator) {
    int bondCompare = bondComparator.compare(bond1, bond2);
    MolBond preferredBond;
    // Zero or negative results pick bond2.
    if (bondCompare > 0) {
      preferredBond = bond1;
    } else {
      preferredBond = bond2;
    }
    return preferredBond;
  }


  /**
   * A crossing bond with its attachment order on one or both SgroupAtom ends.
   */
  private static class BondWithApOrders {
    private final MolBond crossingBond;
    private final Map<SgroupAtom, Integer> atomsAndApOrders = new HashMap<SgroupAtom, Integer>();

    private BondWithApOrders(MolBond crossingBond, SgroupAtom atom, int apOrder) {
      this.crossingBond = crossingBond;
      atomsAndApOrders.put(atom, apOrder);
    }

    private BondWithApOrders(MolBond crossingBond, SgroupAtom atom1, int apOrder1, SgroupAtom atom2, int apOrder2) {
      this.crossingBond = crossingBond;
      this.atomsAndApOrders.put(atom1, apOrder1);
      this.atomsAndApOrders.put(atom2, apOrder2);
    }

    private MolBond getBond() {
      return crossingBond;
    }

    private int getApOrder(SgroupAtom sgroupAtom) {
      // The atom must be one passed to the constructor; otherwise unboxing the missing value
      // throws a NullPointerException.
      return atomsAndApOrders.get(sgroupAtom);
    }
  }
}
