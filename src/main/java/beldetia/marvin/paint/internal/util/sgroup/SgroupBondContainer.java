/*
 * Holds two index-aligned lists: S-group bond entities and the MolBonds they were built for. A set
 * of marked indices supports mark-and-sweep pruning. add, updated and mark mark entries, and
 * removeUnmarkedBonds keeps only marked ones and then clears all marks. Entries must therefore be
 * marked again before the next sweep or they are dropped. Every removal, including through the
 * iterator, deletes from both lists at the same index and shifts the marks. Bonds are matched by
 * identity, entities by equals.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.util.MDocumentCloneable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SgroupBondContainer implements Iterable<SgroupBondEntity>, MDocumentCloneable {

    private List<SgroupBondEntity> sgroupBonds;
    private List<MolBond> bonds;
    /**
     * Holds indices into the parallel lists, not bonds. Removals shift the indices to match, and
     * only marked indices survive removeUnmarkedBonds.
     */
    private Set<Integer> markedBonds;

    public SgroupBondContainer() {
        sgroupBonds = new ArrayList<SgroupBondEntity>();
        bonds = new ArrayList<MolBond>();
        markedBonds = new HashSet<Integer>();
    }

    /**
     * The new pair is marked right away, so it survives the next removeUnmarkedBonds. If the same
     * bond was already present, the mark lands on its first occurrence.
     */
    public void add(SgroupBondEntity bondToReg, MolBond bond) {
        sgroupBonds.add(bondToReg);
        bonds.add(bond);
        mark(bond);
    }

    public boolean contains(SgroupBondEntity bondToReg) {
        return sgroupBonds.contains(bondToReg);
    }

    @Override
    public Iterator<SgroupBondEntity> iterator() {
        return new SgroupBondContainerIterator();
    }

    private class SgroupBondContainerIterator implements Iterator<SgroupBondEntity> {

        private final Iterator<SgroupBondEntity> iterator;
        private final Iterator<MolBond> helperIterator;
        /**
         * After next() the cursor is one past the returned element, so remove() steps it back to
         * the removed index.
         */
        private int cursor;

        public SgroupBondContainerIterator() {
            this.iterator = SgroupBondContainer.this.sgroupBonds.iterator();
            this.helperIterator = SgroupBondContainer.this.bonds.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public SgroupBondEntity next() {
            helperIterator.next();
            cursor++;
            return iterator.next();
        }

        @Override
        public void remove() {
            // Both underlying iterators are removed together, which keeps the lists aligned.
            iterator.remove();
            helperIterator.remove();
            cursor--;
            unmarkIndex(cursor);
        }
    }

    /**
     * The given index is dropped and higher indices move down by one. For example, marks {0, 2, 3}
     * with index 2 become {0, 2}.
     */
    private void unmarkIndex(int index) {
        final Set<Integer> shifted = new HashSet<Integer>();
        for (final int i : markedBonds) {
            if (i < index) {
                shifted.add(i);
            } else if (i > index) {
                shifted.add(i - 1);
            }
        }
        markedBonds.clear();
        markedBonds.addAll(shifted);
    }

    /**
     * markedBonds is cleared here as well, so no stale indices remain.
     */
    public void clear() {
        sgroupBonds.clear();
        bonds.clear();
        markedBonds.clear();
    }

    /**
     * Lookup is by reference identity. A bond not in the list throws instead of being ignored.
     */
    public void mark(MolBond bond) {
        final int index = findIndexOfMolBond(bond);
        if (index < 0) {
            throw new IllegalArgumentException("Only contained bonds can be marked.");
        }
        markedBonds.add(index);
    }

    private int findIndexOfMolBond(MolBond bond) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == bond) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The kept pairs are rebuilt in the set's iteration order, after which no index is marked.
     */
    public void removeUnmarkedBonds() {
        List<SgroupBondEntity> entsToKeep = new ArrayList<SgroupBondEntity>();
        List<MolBond> bondsToKeep = new ArrayList<MolBond>();
        for (final int i : markedBonds) {
            entsToKeep.add(sgroupBonds.get(i));
            bondsToKeep.add(bonds.get(i));
        }
        sgroupBonds.clear();
        bonds.clear();
        sgroupBonds.addAll(entsToKeep);
        bonds.addAll(bondsToKeep);
        markedBonds.clear();
    }
    
    public int size() {
        return sgroupBonds.size();
    }
    
    public SgroupBondEntity get(int index) {
        return sgroupBonds.get(index);
    }
    
    /**
     * Exactly one entity is highlighted when index is in range. An out-of-range index such as -1
     * clears every highlight.
     */
    public void setHighLighted(int index) {
        for (int i = 0; i < sgroupBonds.size(); i++) {
            sgroupBonds.get(i).setHighlighted(i == index);
        }
    }
    
    public MolBond getMolBond(int index) {
        if (index < 0 || index >= bonds.size()) {
            throw new IllegalArgumentException("You can only request indexes between [0, "
                    + (bonds.size() - 1) + "] and you have requested: " + index);
        }
        return bonds.get(index);
    }

    /**
     * The entity at the bond's index is replaced, keeping its highlight state, and that index is
     * marked. A bond not in the container changes nothing.
     */
    public void updated(SgroupBondEntity bondToReg, MolBond bond) {
        int index = findIndexOfMolBond(bond);
        if (index > -1) {
            SgroupBondEntity previousEntity = sgroupBonds.get(index);
            bondToReg.setHighlighted(previousEntity.isHighlighted());
            sgroupBonds.remove(index);
            sgroupBonds.add(index, bondToReg);
            markedBonds.add(index);
        }
    }

    public boolean contains(MolBond bond) {
        for (MolBond contained : bonds) {
            if (contained == bond) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marks are rebuilt so that only bonds not touching the atom are kept. The sweep then
     * removes every pair that uses it.
     */
    public void removeAtom(MolAtom a) {
        markedBonds.clear();
        for (int i = 0; i < bonds.size(); i++) {
            final MolBond bond = bonds.get(i);
            if (bond.getAtom1() != a && bond.getAtom2() != a) {
                markedBonds.add(i);
            }
        }
        removeUnmarkedBonds();
    }
    
    @Override
    public SgroupBondContainer clone() {
        try {
            // The clone gets its own mark set and lists. Entities are cloned, while the MolBond
            // references are shared.
            SgroupBondContainer clone = (SgroupBondContainer)super.clone();
            clone.markedBonds = new HashSet<Integer>(markedBonds);
            clone.sgroupBonds = new ArrayList<SgroupBondEntity>(sgroupBonds.size());
            for (final SgroupBondEntity aminoEntity : sgroupBonds) {
                clone.sgroupBonds.add(aminoEntity.clone());
            }
            clone.bonds = new ArrayList<MolBond>();
            for (final MolBond bond : bonds) {
                clone.bonds.add(bond);
            }
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * The graph union of the first MChemicalStruct in the document is used, or null if there is
     * none.
     */
    private MoleculeGraph getGraphUnionOfMDocument(MDocument doc) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject object = doc.getObject(i);
            if (object instanceof MChemicalStruct) {
                return ((MChemicalStruct)object).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }
    
    /**
     * Each bond is mapped through its index in the old graph union to the bond at the same index
     * in the new one. Bonds that are absent or beyond the new bond count are unmarked and swept
     * away with their entities. Only the surviving entities then update their own references.
     */
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        MoleculeGraph oldMg = getGraphUnionOfMDocument(oldDoc);
        MoleculeGraph newMg = getGraphUnionOfMDocument(newDoc);
        markedBonds.clear();
        for (int i = 0; i < bonds.size(); i++) {
            int index = oldMg.indexOf(bonds.get(i));
            if (index > -1 && index < newMg.getBondCount()) {
                bonds.remove(i);
                bonds.add(i,newMg.getBond(index));
                markedBonds.add(i);
            }
        }
        removeUnmarkedBonds();
        for (int i = 0; i < sgroupBonds.size(); i++) {
            sgroupBonds.get(i).updateReferences(oldDoc, newDoc);
        }
    }

    /**
     * A bond not in the container leaves everything unchanged.
     */
    public void removeBond(MolBond b) {
        // Removes matching entries from both lists by the same index, which keeps them parallel.
        // markedBonds is shifted to match.
        int index = findIndexOfMolBond(b);
        if (index > -1) {
            bonds.remove(index);
            sgroupBonds.remove(index);
            unmarkIndex(index);
        }
    }

    public int indexOf(SgroupBondEntity aBond) {
        return sgroupBonds.indexOf(aBond);
    }
}
