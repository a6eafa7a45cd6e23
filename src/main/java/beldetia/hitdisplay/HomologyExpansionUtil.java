package beldetia.hitdisplay;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.ArrayList;

/**
 * Handles the special case, when a Supergraph is expanded into a Molecule, and
 * the target structures containes real homology nodes (not converted to atoms).
 * The target fragment resulting from the homology expansion should match the
 * query's homology part. However, there are two cases, which make this a
 * non-trivial question:
 * 1. the target atom connected to this homology part may match on non-s-group
 * atoms of the query, these should not be included in the target homology list.
 * E.g. query C<hg1>CC and target is NCCCH<hg1><a 1-1>OCC.
 * 2. the attachment points of the query and target part may differ. Unkown
 * number of connectors (<a 2> for example) can match multiple external
 * target neighbor atoms. This is especially an issue in the context of
 * homology conversion, as the marker hg group has fix number of attachement
 * points (all connectors were converted to atomic attached). This number
 * should reflect the mathcing atom number in the target.
 */
class HomologyExpansionUtil {

    private HomologyExpansionUtil() {}


    /**
     * Checks containment of homology groups in the hit atom set. If a homology group is only partially matched,
     * replaces the corresponding atoms accordingly.<br>
     * Note that the whole SgroupExpander specific logic is usable, if such a functionality is needed
     * in the future, it can be included (targetForDisplay should be collapsed to handle
     * data sgroups, and all related atoms should be included in the hit)
     *
     * @param mol
     * @param query
     * @param hit
     */
    static int[] expand(Molecule mol, Molecule query, int[] hit) {
        // when C<hg1>CC matches B<hg1><a 1-1>, the matching target hg should become C<hg1>C
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom hgAtom = mol.getAtom(i);
            // handling homologies.
            if (HomologyUtil.isHandledHomology(hgAtom.getAliasstr())) {
                // find all atom related to this homology group that are in hit
                int[] qHgInd = getAtomsMatchingOnHG(hit, i);
                // qHgInd should be subgraph in the query

                if (qHgInd.length == 0) {
                    continue;
                }

                // the AAM is recovered to look for attachment atoms of the
                // new hg sgroup
                ArrayList<MolAtom> targetOuterAtoms = new ArrayList<MolAtom>();
                ArrayList<MolAtom> defBorderAtoms = new ArrayList<MolAtom>();
                Molecule hgDef = getHomologyPart(query, mol, qHgInd, targetOuterAtoms, defBorderAtoms, hit);
                // the homology atom may have more attachments than the matched query part
                addMissingAttachments(hgAtom, hgDef, targetOuterAtoms, defBorderAtoms);

                // todo: if targetOuterAtoms are not all the siblings of the hg, then we should set the matchAllLinks param
                // todo: we currently dont support external ring closure for hg-s
                // insert new hg to main structure, keep atom ordering (so hg def. should be placed to the end of target)
                mol.fuse(hgDef);
                for (int l = 0; l < targetOuterAtoms.size(); l++) {
                    MolBond bond = hgAtom.getBondTo(targetOuterAtoms.get(l));
                    // Each bond is cloned from the node's bond to the outer atom, so its type is
                    // kept, and reattached to the matching border atom; the two lists are paired
                    // by position.
                    mol.add(bond.cloneBond(targetOuterAtoms.get(l), defBorderAtoms.get(l)));
                }

                mol.removeAtom(hgAtom);
                // The hit is updated after the node is removed, so indexes above the node shift
                // down by one.
                updateHitIndexes(hit, mol, qHgInd, i);
            }
        }
        return hit;
    }

    /**
     * Determines if number of attachement points on a hit homology node matches number of attachements on
     * the true structure.
     * @param hgAtom
     * @param hgDef
     * @param targetOuterAtoms
     * @param defBorderAtoms
     */
    private static void addMissingAttachments(MolAtom hgAtom, Molecule hgDef,
                                              ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms) {
        // When the matched part has fewer border atoms than the node has bonds, the attachment
        // points are padded up to the node's bond count. The border list is then rebuilt from the
        // atoms that carry them.
        int fixAttachNum = defBorderAtoms.size();
        // number of attachments from the actual target
        int neededAttachNum = hgAtom.getBondCount();
        if (fixAttachNum == neededAttachNum) {
            return;
        }
        // first add fix attachments
        for (int i = 0; i < fixAttachNum; i++) {
            // The existing borders take attachment points numbered from 1 upward, so the added
            // points continue after them.
            defBorderAtoms.get(i).addRgroupAttachmentPoint(i + 1, 1);
        }

        HomologyConversionUtil.addRandomAttachmentPoints(hgDef, neededAttachNum, hgAtom.getAliasstr(), fixAttachNum);
        MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(hgDef);
        defBorderAtoms.clear();
        for (MolAtom atom : attachAtoms) {
            if (atom != null) {
                defBorderAtoms.add(atom);
                MolImportUtil.clearAttachments(atom);
            }
        }

        // add missing target atoms- they should be all the same atom, and they should be the neighbors of the hgAtom
        for (int i = targetOuterAtoms.size(), needed = defBorderAtoms.size(); i < needed; i++) {
            boolean found = false;
            for (int j = 0, n = hgAtom.getBondCount() ; j < n && !found; j++) {
                MolAtom ligand = hgAtom.getLigand(j);
                if (!targetOuterAtoms.contains(ligand)) {
                    targetOuterAtoms.add(ligand);
                    found = true;
                }
            }
        }

    }

    /**
     * Updates hit indexes pointing onto the modified mol, modifying the hgInd atom (denoted in mol as hg),
     * which is replaced by the hit part corresponding to the hg (qHgInd).
     * @param hit
     * @param mol
     * @param qHgInd query atom indexes which match on the hg
     * @param hgInd the index of the hg node
     */
    private static void updateHitIndexes(int[] hit, Molecule mol, int[] qHgInd, int hgInd) {
        // first decrement hit indexes
        for (int i = 0; i < hit.length; i++) {
            // The removed node's index frees one position, so every later target index moves down
            // by one.
            if (hit[i] > hgInd) {
                hit[i]--;
            }
        }
        int targetAtNum = mol.getAtomCount();
        for (int i = 0; i < qHgInd.length; i++) {
            // Example: with 10 atoms after fusing and a 3-atom definition, the matching query
            // atoms are mapped to 7, 8 and 9, in order.
            hit[qHgInd[i]] = targetAtNum - qHgInd.length + i;
        }
    }

    /**
     * Returns structure in the homology part of the  query in qHgIndx.
     * Update target and border lists.
     * Returned mol should be added to the target as-is (no homology conversion).
     * @param query
     * @param qHgIndx
     * @param targetOuterAtoms list of target atoms connecting to the extracted homology part
     * @param defBorderAtoms atoms in the extracted homology part, which form the border with the targetOuterAtoms
     * @param hit the hit indexes of the original hit, this is required to determine which query
     *            atoms match on the extracted true structure
     *
     * @return the extracted homology part
     */
    private static Molecule getHomologyPart(Molecule query, Molecule target, int[] qHgIndx,
                                            ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms,
                                            int[] hit) {

        Molecule res = new Molecule();
        int[] qHgInd = qHgIndx;
        // Indexes at or above the query atom count are left out, because only real atoms can be
        // cloned.
        qHgInd = throwOutGroupHitIndexes(qHgInd, query);
        if ((Object) query instanceof RgMolecule) {
            ((RgMolecule) (Object) query).getRoot().clonecopy(qHgInd, res);
        } else {
            query.clonecopy(qHgInd, res);
        }
        // getting edges outer edges of the query's hg part - target mapping
        for (int i = 0; i < qHgInd.length; i++) {
            MolAtom atom = query.getAtom(qHgInd[i]);
            for (int j = 0, n = atom.getBondCount(); j < n; j++) {
                MolAtom other = atom.getLigand(j);
                int otherInd = query.indexOf(other);
                if (!Ints.contains(qHgInd, otherInd)) {
                    // atom is on the target border
                    int othersHit = hit[otherInd];
                    // Negative entries mark query atoms with no target match; they get no outer
                    // bond.
                    if (othersHit < 0) {
                        // we only have to do something if we have been matching on this atom
                        continue;
                    }
                    targetOuterAtoms.add(target.getAtom(othersHit));
                    defBorderAtoms.add(res.getAtom(i));
                }
            }
        }

        return res;
    }

    /**
     * Handling the case where atom indexes in qHgInd denote attributed data-sgroups connected to the hg.
     * @param qHgInd
     * @param query
     * @return the indexes that denote real query atoms
     */
    private static int[] throwOutGroupHitIndexes(int[] qHgInd, Molecule query ) {
        int atomCount = query.getAtomCount();
        IntVector res = new IntVector();
        for (int elem: qHgInd) {
            // Indexes from atomCount upward are treated as group entries in the hit, not atoms.
            if (elem < atomCount) {
                res.add(elem);
            }
        }
        return res.toArray();
    }

    /**
     * Returns array of atom indexes (the hit index of of a group) that match on the hgInd-th atom, like a homology node.
     * The actual hit index of an atom is determined by the index of this atom in the hit array.
     *
     * @param hit query atom indexes forming the hit
     * @param hgInd homology node index in the actual mol
     * @return array of query atom indexes matching on hgInd
     */
    private static int[] getAtomsMatchingOnHG(int[] hit, int hgInd) {
        IntVector atomV = new IntVector();
        // The position in the hit is the query atom index and the value is the target index, so
        // every position holding hgInd is collected.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] == hgInd) {
                atomV.add(i);
            }
        }
        return atomV.toArray();
    }




}
