package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recognizes the residues of the dictionaries in structures: amino acids along a peptide
 * backbone, and the nucleotide that a superatom S-group holds. Residues are compared by the
 * unique SMILES of their heavy atoms (without stereo).
 */
public final class ResidueRecognizer {

    /** The residue dictionaries. */
    public enum DictionaryName {
        AMINO_ACID, DNA, RNA
    }

    /**
     * Filled lazily and only through the synchronized getKeys.
     */
    private static final Map<DictionaryName, Map<String, String>> residueKeys = new HashMap<DictionaryName, Map<String, String>>();

    private ResidueRecognizer() {
    }

    public static boolean isDNA(SuperatomSgroup sasg) {
        return getName(DictionaryName.DNA, sasg) != null;
    }

    public static boolean isRNA(SuperatomSgroup sasg) {
        return getName(DictionaryName.RNA, sasg) != null;
    }

    /**
     * The dictionary name of the residue that the S-group holds, or null.
     */
    public static String getName(DictionaryName dict, SuperatomSgroup sasg) {
        // Null when the S-group's heavy atoms match no residue of that dictionary.
        return getKeys(dict).get(key(sasg.getSgroupGraph().atoms()));
    }

    /**
     * Adds the backbone attachment points that an amino acid S-group lacks: 1 on the amine
     * nitrogen (leaving hydrogen), 2 on the carbonyl carbon (leaving hydroxy).
     */
    public static void addMissingAttachments(SuperatomSgroup sg) {
        // Only the first alpha carbon whose amine N and carbonyl C both lie in the group is used;
        // the method returns after it.
        MoleculeGraph g = sg.getSgroupGraph();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom[] bb = getBackbone(g.getAtom(i));
            if (bb == null || !sg.hasAtom(bb[0]) || !sg.hasAtom(bb[2])) {
                continue;
            }
            // Attachment points that already exist are kept; only a missing 1 or 2 is added.
            if (!sg.getAttachmentPointOrders().contains(1)) {
                sg.addAttachmentPoint(bb[0], 1);
                sg.setLeavingGroup(1, 1, null, BondType.SINGLE);
            }
            if (!sg.getAttachmentPointOrders().contains(2)) {
                sg.addAttachmentPoint(bb[2], 2);
                sg.setLeavingGroup(2, 8, null, BondType.SINGLE);
            }
            return;
        }
    }

    /**
     * The amino acid backbone around an alpha carbon: amine N, alpha C, carbonyl C and O; null
     * if the atom is not an alpha carbon.
     */
    static MolAtom[] getBackbone(MolAtom ca) {
        // Only a carbon can be an alpha carbon.
        if (ca.getAtno() != 6) {
            return null;
        }
        MolAtom n = null;
        MolAtom c = null;
        MolAtom o = null;
        for (int i = 0; i < ca.getBondCount(); ++i) {
            MolBond b = ca.getBond(i);
            MolAtom a = b.getOtherAtom(ca);
            // Bond type 1 is single. The first singly bonded nitrogen is taken as the amine.
            if (a.getAtno() == 7 && b.getType() == 1 && n == null) {
                n = a;
            } else if (a.getAtno() == 6 && b.getType() == 1 && c == null) {
                MolAtom carbonylO = getCarbonylOxygen(a);
                if (carbonylO != null) {
                    c = a;
                    o = carbonylO;
                }
            }
        }
        // o is always set when c is. Callers rely on the order [N, CA, C, O]: bb[0] is the amine
        // N, bb[2] the carbonyl C.
        return n != null && c != null ? new MolAtom[] {n, ca, c, o} : null;
    }

    private static MolAtom getCarbonylOxygen(MolAtom c) {
        for (int i = 0; i < c.getBondCount(); ++i) {
            MolBond b = c.getBond(i);
            if (b.getType() == 2 && b.getOtherAtom(c).getAtno() == 8) {
                return b.getOtherAtom(c);
            }
        }
        return null;
    }

    /**
     * The peptide chains of a molecule (with its S-groups expanded): each chain is the list of
     * its residues from the N to the C terminus, a residue is given by its atoms.
     */
    static List<List<Set<MolAtom>>> findPeptideChains(MoleculeGraph mol) {
        // One backbone per amine N. A later alpha carbon on the same N is ignored, so atom order
        // decides.
        Map<MolAtom, MolAtom[]> byN = new HashMap<MolAtom, MolAtom[]>();
        List<MolAtom[]> backbones = new ArrayList<MolAtom[]>();
        // Holds N, CA and carbonyl C of every residue, to stop the side-chain walk at the
        // neighbours.
        Set<MolAtom> backboneAtoms = new LinkedHashSet<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom[] bb = getBackbone(mol.getAtom(i));
            if (bb != null && !byN.containsKey(bb[0])) {
                byN.put(bb[0], bb);
                backbones.add(bb);
                backboneAtoms.add(bb[0]);
                backboneAtoms.add(bb[1]);
                backboneAtoms.add(bb[2]);
            }
        }
        // A peptide bond links a carbonyl C to another residue's amine N. Each residue gets at
        // most one next and one previous, so every chain is a simple path.
        Map<MolAtom[], MolAtom[]> next = new HashMap<MolAtom[], MolAtom[]>();
        Set<MolAtom[]> hasPrevious = new java.util.HashSet<MolAtom[]>();
        for (MolAtom[] bb : backbones) {
            for (int i = 0; i < bb[2].getBondCount(); ++i) {
                MolAtom[] nb = byN.get(bb[2].getBond(i).getOtherAtom(bb[2]));
                // nb != bb excludes a residue whose carbonyl C bonds to its own N.
                if (nb != null && nb != bb && !hasPrevious.contains(nb)) {
                    next.put(bb, nb);
                    hasPrevious.add(nb);
                    break;
                }
            }
        }
        List<List<Set<MolAtom>>> chains = new ArrayList<List<Set<MolAtom>>>();
        // Chains start only at residues without a previous one. Residues closed into a ring of
        // peptide bonds all have a previous, so they start no chain.
        for (MolAtom[] bb : backbones) {
            if (hasPrevious.contains(bb)) {
                continue;
            }
            List<Set<MolAtom>> chain = new ArrayList<Set<MolAtom>>();
            for (MolAtom[] r = bb; r != null; r = next.get(r)) {
                chain.add(getResidueAtoms(r, backboneAtoms));
            }
            chains.add(chain);
        }
        return chains;
    }

    /**
     * The backbone atoms and the side chain (reached from the alpha carbon, not through other
     * backbone atoms or disulfide bonds).
     */
    private static Set<MolAtom> getResidueAtoms(MolAtom[] bb, Set<MolAtom> backboneAtoms) {
        Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
        for (MolAtom a : bb) {
            atoms.add(a);
        }
        ArrayDeque<MolAtom> queue = new ArrayDeque<MolAtom>();
        queue.add(bb[1]);
        while (!queue.isEmpty()) {
            MolAtom a = queue.poll();
            for (int i = 0; i < a.getBondCount(); ++i) {
                MolAtom b = a.getBond(i).getOtherAtom(a);
                // S–S bonds are not crossed, so a disulfide partner's side chain stays out of this
                // residue.
                if (a.getAtno() == 16 && b.getAtno() == 16) {
                    continue;
                }
                // Backbone atoms of every residue stop the walk, so it never enters a neighbouring
                // residue.
                if (!atoms.contains(b) && !backboneAtoms.contains(b)) {
                    atoms.add(b);
                    queue.add(b);
                }
            }
        }
        return atoms;
    }

    /**
     * The name of the amino acid made of the atoms, or null.
     */
    static String getAminoAcidName(Collection<MolAtom> atoms) {
        return getKeys(DictionaryName.AMINO_ACID).get(key(atoms));
    }

    /**
     * The unique SMILES of the heavy atoms and the bonds between them, charges and stereo left
     * out.
     */
    static String key(Collection<MolAtom> atoms) {
        // Only atoms with atomic numbers 2 to 118 are copied: hydrogens and other kinds are left
        // out. Only the element is copied, so charges and stereo drop out.
        Molecule m = new Molecule();
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            if (a.getAtno() > 1 && a.getAtno() < 119) {
                MolAtom c = new MolAtom(a.getAtno());
                copies.put(a, c);
                m.add(c);
            }
        }
        for (MolAtom a : copies.keySet()) {
            for (int i = 0; i < a.getBondCount(); ++i) {
                MolBond b = a.getBond(i);
                MolAtom o = b.getOtherAtom(a);
                // Each bond is added once, from its atom1 side. Bonds leading outside the set are
                // dropped.
                if (copies.containsKey(o) && b.getAtom1() == a) {
                    m.add(new MolBond(copies.get(a), copies.get(o), b.getType()));
                }
            }
        }
        // Recomputes the copies' implicit hydrogens before writing.
        m.valenceCheck();
        SmilesExport e = new SmilesExport();
        try {
            // Unique SMILES, so the same graph gives the same key whatever its atom order.
            e.open("smiles:u,a");
            return ((String) e.convert(m)).trim();
        } catch (MolExportException ex) {
            return null;
        }
    }

    /**
     * Synchronized so that each dictionary's map is built once and never seen half filled.
     */
    private static synchronized Map<String, String> getKeys(DictionaryName dict) {
        Map<String, String> keys = residueKeys.get(dict);
        if (keys == null) {
            keys = new HashMap<String, String>();
            DefaultDictionary d = dict == DictionaryName.DNA ? Dictionaries.getFastaDNADictionary()
                    : dict == DictionaryName.RNA ? Dictionaries.getFastaRNADictionary()
                    : Dictionaries.getAminoAcidDictionary(true);
            for (Map.Entry<String, SuperatomSgroup> e : d.entrySet()) {
                // Residues with the same key map to the name that comes last in entry order.
                keys.put(key(e.getValue().getSgroupGraph().atoms()), e.getKey());
            }
            residueKeys.put(dict, keys);
        }
        return keys;
    }
}
