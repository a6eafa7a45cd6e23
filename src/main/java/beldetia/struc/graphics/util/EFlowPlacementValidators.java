package beldetia.struc.graphics.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TODO: check for cycles. E.g.: flow C=C -> O -> C=C does not make sense for now.
 * Helper class to make decisions if GraphItem components contained in an electron flow
 * makes sense – without error-handling.
 */
public class EFlowPlacementValidators {

    //base validator

    /**
     * Not null **atom**, not null **molecule**, **molecule** a contains **atom**a and we does
     * not care about other components.
     */
    public static boolean isValidSource(MolAtom atom, Molecule m) {
        // Only checks membership in m via indexOf; the atom's electrons and any flows are not
        // examined.
        if (m != null && atom != null && contains(m, atom)) {
            return true;
        }
        return false;
    }

    /**
     * Not null **bond**, not null **molecule**, **molecule** contains **bond** and we does
     * not care about other components.
     */
    public static boolean isValidSource(MolBond bond, Molecule m) {
        if (m != null && bond != null && contains(m, bond)) {
            return true;
        }
        return false;
    }

    /**
     * Not null **atoms**, not null **molecule**, **molecule** contains **atoms** and we does
     * not care about other components.
     */
    public static boolean isValidSource(MolAtom[] atoms, Molecule m) {
        // For two or more atoms, only the first two count: they must be bonded, and that bond
        // becomes the source. Extra atoms are ignored, and an empty array is false.
        if (m != null && atoms != null && contains(m, atoms)) {
            if(atoms.length == 1) {
                return isValidSource(atoms[0], m);
            } else if (atoms.length >= 2) {
                if(atoms[0].isBoundTo(atoms[1])) {
                    return isValidSource(atoms[0].getBondTo(atoms[1]), m);
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and **source** and **sink** are members of some sgroup or no sgroups are there.
     */
    public static boolean isValidFlow(MolAtom source, MolAtom sink, Molecule m) {
        // With no sgroups, the indexOf checks repeat what contains already established.
        if (source != null && sink != null && m != null && contains(m, source, sink) && source != sink) {
            if (m.getSgroupCount() == 0) {
                return m.indexOf(source) > -1 && m.indexOf(sink) > -1;
            } else {
                Sgroup sourceSg = getSgroupContaining(source);
                Sgroup sinkSg = getSgroupContaining(sink);
                // Both in the same sgroup, or both in none, since identical nulls match too.
                if (sourceSg == sinkSg) {
                    return true;
                } else {
                    if (sourceSg == null && sinkSg == null) {
                        return m.indexOf(source) > -1 && m.indexOf(sink) > -1;
                    } else {
                        // When exactly one end or two different sgroups are involved, a superatom
                        // end must be one of that superatom's bound attachment atoms;
                        // non-superatom sgroups add no restriction.
                        boolean valid = true;
                        if (sourceSg != null && sourceSg instanceof SuperatomSgroup) {
                            valid &= Arrays.asList(((SuperatomSgroup) sourceSg).getBoundAttachAtoms()).contains(source);
                        }
                        if (sinkSg != null && sinkSg instanceof SuperatomSgroup) {
                            valid &= Arrays.asList(((SuperatomSgroup) sinkSg).getBoundAttachAtoms()).contains(sink);
                        }
                        return valid;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **sink** **isBoundTo** the **source source**.
     */
    public static boolean isValidFlow(MolAtom source, MolBond sink, Molecule m) {
        if (source != null && sink != null && m != null && contains(m, source) && contains(m, sink)) {
            boolean valid = false;
            // Valid only if the sink is one of the source atom's own bonds, compared by reference.
            for (int i = 0; i < source.getBondCount(); i++) {
                if (sink == source.getBond(i)) {
                    valid = true;
                }
            }
            return valid;
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **sink** **isBoundTo** the **source source**.
     */
    public static boolean isValidFlow(MolAtom source, MolAtom[] sink, Molecule m) {
        if (source != null && sink != null && m != null) {
            if (sink.length == 1) {
                return isValidFlow(source, sink[0], m);
            } else if (sink.length > 1) {
                // The first two sink atoms name a bond. If they are not bonded, getBondTo
                // presumably yields null and the bond overload returns false.
                return isValidFlow(source, sink[0].getBondTo(sink[1]), m);
            }
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolBond source, MolAtom sink, Molecule m) {
        if (source != null && sink != null && m != null && contains(m, source) && contains(m, sink)) {
            return source.getAtom1() == sink || source.getAtom2() == sink;
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolBond source, MolBond sink, Molecule m) {
        if (source != null && sink != null && m != null && contains(m, source, sink) && source != sink) {
            // The bonds must share at least one end atom, so adjacent bonds qualify and the same
            // bond is rejected.
            return source.getAtom1() == sink.getAtom1() || source.getAtom1() == sink.getAtom2()
                    || source.getAtom2() == sink.getAtom1() || source.getAtom2() == sink.getAtom2();
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolBond source, MolAtom[] sink, Molecule m) {
        if (source != null && sink != null && m != null) {
            if (sink.length == 1) {
                return isValidFlow(source, sink[0], m);
            } else if (sink.length > 1) {
                return isValidFlow(source, sink[0].getBondTo(sink[1]), m);
            }
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolAtom[] source, MolAtom sink, Molecule m) {
        if (source != null && sink != null && m != null) {
            if (source.length == 1) {
                return isValidFlow(source[0], sink, m);
            } else if (source.length > 1) {
                return isValidFlow(source[0].getBondTo(source[1]), sink, m);
            }
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolAtom[] source, MolBond sink, Molecule m) {
        if (source != null && sink != null && m != null) {
            if (source.length == 1) {
                return isValidFlow(source[0], sink, m);
            } else if (source.length > 1) {
                return isValidFlow(source[0].getBondTo(source[1]), sink, m);
            }
        }
        return false;
    }

    /**
     * Not null **source**, not null **sink**, not null **molecule**, **molecule** contains
     * **source** and **sink** and one end point of **source** **isBoundTo** **sink source**.
     */
    public static boolean isValidFlow(MolAtom[] source, MolAtom[] sink, Molecule m) {
        // Each side is reduced the same way: one atom stays an atom, two or more become the bond
        // between the first two. Empty arrays give false.
        if (source != null && sink != null && m != null) {
            if (source.length == 1) {
                if (sink.length == 1) {
                    return isValidFlow(source[0], sink[0], m);
                } else if (sink.length > 1) {
                    return isValidFlow(source[0], sink[0].getBondTo(sink[1]), m);
                }
            }
            if (source.length > 1) {
                if (sink.length == 1) {
                    return isValidFlow(source[0].getBondTo(source[1]), sink[0], m);
                } else if (sink.length > 1) {
                    return isValidFlow(source[0].getBondTo(source[1]), sink[0].getBondTo(sink[1]), m);
                }
            }
        }
        return false;
    }

    // getValid* methods
    public static MolAtom[] getValidSourceAtoms(Molecule m) {
        // For R-group molecules, the root graph is searched instead of the given molecule.
        Molecule mol = m;
        if (m instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }

        MolAtom[] atoms = mol.getGraphUnion().getAtomArray();
        ArrayList<MolAtom> validAtoms = new ArrayList<>();
        for (MolAtom atom : atoms) {
            // Only atoms that do not yet carry any electron container can be sources.
            if (MElectronContainer.collectMElectronContainersOfAtom(atom).size() == 0) {
                validAtoms.add(atom);
            }
        }
        return validAtoms.toArray(new MolAtom[0]);
    }

    public static MolBond[] getValidSourceBonds(Molecule m) {

        Molecule mol = m;
        if (m instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }

        // Every bond of the graph union is offered, without filtering.
        return mol.getGraphUnion().getBondArray();
    }

    public static MolAtom[][] getValidSourceAtomPairs(Molecule m) {
        //TODO: check if the electron pair is in the molecule or not and also check if this makes sense at all.
        return new MolAtom[0][];
    }

    public static MolAtom[] getValidSinkAtoms(Molecule m, MolAtom source) {

        Molecule mol = m;
        if (m instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }

        // An atom inside a superatom that is not one of its bound attachment atoms may only flow
        // to atoms of that superatom, itself excluded; otherwise any other atom of mol qualifies.
        if (source != null && mol != null) {
            if(mol.getSgroupCount() > 0) {
                Sgroup sourceSg = getSgroupContaining(source);
                if(sourceSg != null && sourceSg instanceof SuperatomSgroup) {
                    List<MolAtom> atoms = Arrays.asList(((SuperatomSgroup)sourceSg).getBoundAttachAtoms());
                    if(!atoms.contains(source)) {
                        return remove(sourceSg.getAtomArray(), source);
                    }
                }

            }
            return remove(mol.getAtomArray(), source);
        } else {
            return new MolAtom[0];
        }
    }

    public static MolAtom[] getValidSinkAtoms(Molecule m, MolBond source) {
        Molecule mol = m;
        if (m instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }

        if (source != null && mol != null) {
            // Includes the bond's own end atoms.
            return mol.getAtomArray();
        } else {
            return new MolAtom[0];
        }
    }

    public static MolBond[] getValidSinkBonds(Molecule m, MolAtom source) {
        if (source != null && m != null) {
            // Copies the source atom's bonds into a fresh array; an atom with no bonds gives an
            // empty result.
            MolBond[] bonds = new MolBond[source.getBondCount()];
            for (int i = 0; i < bonds.length; i++) {
                bonds[i] = source.getBond(i);
            }
            return bonds;
        } else {
            return new MolBond[0];
        }
    }

    public static MolBond[] getValidSinkBonds(Molecule m, MolBond source) {
        if (source != null && m != null) {
            // Bonds at either end of the source, minus the source itself. Neighbours are not
            // deduplicated across the two ends.
            MolBond[] bonds1 = getValidSinkBonds(m, source.getAtom1());
            MolBond[] bonds2 = getValidSinkBonds(m, source.getAtom2());
            bonds1 = remove(bonds1, source);
            bonds2 = remove(bonds2, source);
            return concat(bonds1, bonds2);
        } else {
            return new MolBond[0];
        }
    }

    public static MolAtom[][] getValidSinkAtomPairs(Molecule m, MolAtom source) {
        if (source != null && m != null) {
            // Sinks exclude the source and its directly bonded neighbours; each pair is {source,
            // sink}.
            MolAtom[] sinks = getValidSinkAtoms(m, source);
            MolAtom[] sourceLigands = source.getLigands();
            for (int i = 0; i < sourceLigands.length; i++) {
                sinks = remove(sinks, sourceLigands[i]);
            }
            MolAtom[][] pairs = new MolAtom[sinks.length][];
            for (int i = 0; i < sinks.length; i++) {
                pairs[i] = new MolAtom[]{source, sinks[i]};
            }
            return pairs;
        } else {
            return new MolAtom[0][];
        }
    }

    public static MolAtom[][] getValidSinkAtomPairs(Molecule m, MolBond source) {
        if (source != null && m != null) {
            MolAtom[] sinks = getValidSinkAtoms(m, source);
            // Sized for every sink at both ends, then trimmed to the pairs actually written,
            // since an end atom may or may not appear in sinks.
            MolAtom[][] pairs = new MolAtom[sinks.length * 2][];
            int j = 0;
            for (int i = 0; i < sinks.length; i++) {
                if (source.getAtom1() != sinks[i]) {
                    pairs[j] = new MolAtom[]{source.getAtom1(), sinks[i]};
                    j++;
                }
            }
            for (int i = 0; i < sinks.length; i++) {
                if (source.getAtom2() != sinks[i]) {
                    pairs[j] = new MolAtom[]{source.getAtom2(), sinks[i]};
                    j++;
                }
            }
            return Arrays.copyOf(pairs, j);
        } else {
            return new MolAtom[0][];
        }
    }

    //util methods
    private static boolean contains(Molecule m, MolAtom a) {
        return m.indexOf(a) > -1;
    }

    private static boolean contains(Molecule m, MolBond b) {
        return m.indexOf(b) > -1;
    }

    /**
     * An empty vararg counts as contained.
     */
    private static boolean contains(Molecule m, MolAtom... a) {
        for (MolAtom atom : a) {
            if (!contains(m, atom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks only at the first two bonds; at least two must be passed.
     */
    private static boolean contains(Molecule m, MolBond... b) {
        return contains(m, b[0]) && contains(m, b[1]);
    }

    private static Sgroup getSgroupContaining(MolAtom a) {
        // Atoms whose parent is not a Molecule are treated as belonging to no sgroup.
        MoleculeGraph mg = a.getParent();
        if (mg instanceof Molecule) {
            return ((Molecule) mg).findSgroupContaining(a);
        } else {
            return null;
        }
    }

    private static MolBond[] remove(MolBond[] bonds, MolBond toRemove) {
        boolean found = false;
        // The loop body is empty; the update clause sets found and stops at the first
        // reference-equal match.
        for (int i = 0; i < bonds.length && !found;
             found |= (bonds[i] == toRemove), i++) {
        }

        if (!found) {
            return bonds;
        }

        // Drops every occurrence of toRemove, but sizes the result for one, so duplicates would
        // overflow.
        MolBond[] retval = new MolBond[bonds.length - 1];
        int j = 0;

        for (int i = 0; i < bonds.length; i++) {
            if (bonds[i] != toRemove) {
                retval[j++] = bonds[i];
            }
        }
        return retval;
    }

    private static MolAtom[] remove(MolAtom[] atoms, MolAtom toRemove) {
        boolean found = false;
        for (int i = 0; i < atoms.length && !found;
             found |= (atoms[i] == toRemove), i++) {
        }

        if (!found) {
            return atoms;
        }

        MolAtom[] retval = new MolAtom[atoms.length - 1];
        int j = 0;

        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] != toRemove) {
                retval[j++] = atoms[i];
            }
        }
        return retval;
    }

    private static MolBond[] concat(MolBond[]... arrays) {
        int length = 0;
        for (MolBond[] arr : arrays) {
            length += arr.length;
        }
        MolBond[] retval = new MolBond[length];

        int destPos = 0;
        for (MolBond[] arr : arrays) {
            System.arraycopy(arr, 0, retval, destPos, arr.length);
            destPos += arr.length;
        }
        return retval;
    }

}
