package beldetia.struc.sgroup.sequence;

import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Represents a protein sequence
 * <p>A sequence is a list of amino acids (see setters and
 * getters) and a cyclic bond if present.</p>
 * <p>The amino acids of a sequence are divided into blocks called rows.</p>
 * @see SequenceContainer
 */
public class Sequence implements Iterable<List<AminoAcidSgroup>> {

    /**
     * Null until set; a null value means the sequence has no cyclic bond.
     */
    private MolBond cyclicBond = null;
    //all the amino acids of a sequence are stored in a row-based fashion
    private List<List<AminoAcidSgroup>> rows = null;
    
    /**
     * Starts with no rows, so a new sequence has zero amino acids and getLastAminoAcid returns
     * null.
     */
    public Sequence() {
        rows = new ArrayList<List<AminoAcidSgroup>>();
    }
    
    /** Sets the cyclic bond of the sequence
     * 
     * @param cyclicBond the cyclic bond of the sequence
     */
    public void setCyclicBond(MolBond cyclicBond) {
        this.cyclicBond = cyclicBond;
    }

    /** Returns the cyclic bond of the sequence
     * 
     * @return the cyclic bond of the sequence
     */
    public MolBond getCyclicBond() {
        return cyclicBond;
    }
    
    /** Adds an empty row to the end of the sequence
     * 
     */
    public void addEmptyRow() {
        rows.add(new ArrayList<AminoAcidSgroup>());
    }
    
    /** Adds a row to the end of the sequence
     * 
     * @param row the row to add
     */
    public void addRow(List<AminoAcidSgroup> row) {
        // The list is stored as given, not copied, so later changes by the caller show up in the
        // sequence.
        rows.add(row);
    }
    
    /** Returns the row containing the given
     * amino acid; null if the amino acid is not
     * part of the sequence
     * 
     * @param aminoAcid
     * @return the row containing the amino acid, or null
     */
    public List<AminoAcidSgroup> getRow(AminoAcidSgroup aminoAcid) {
        // Matching is by reference, not equals, so an equal but distinct amino acid object is not
        // found.
        for (List<AminoAcidSgroup> row : rows) {
            for (AminoAcidSgroup as : row) {
                if (as == aminoAcid) {
                    return row;
                }
            }
        }
        return null;
    }
    

    
    /** Indicates if the sequence contains
     * the given amino acid or not
     * 
     * @param aminoAcid
     * @return true if contains, otherwise false
     */
    public boolean contains(AminoAcidSgroup aminoAcid) {
        // Same reference check as getRow(AminoAcidSgroup); scans every row, so the cost grows with
        // the total amino acid count.
        for (List<AminoAcidSgroup> row : rows) {
            for (AminoAcidSgroup as : row) {
                if (as == aminoAcid) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** Returns the last amino acid of the last row in
     * the sequence
     * 
     * @return the last amino acid of the last row in
     * the sequence
     */
    public AminoAcidSgroup getLastAminoAcid() {
        // Only an empty row list is handled here; if the last row is empty, get(-1) throws
        // IndexOutOfBoundsException.
        if (rows.isEmpty()) {
            return null;
        }
        List<AminoAcidSgroup> lastRow = rows.get(rows.size() - 1);
        return lastRow.get(lastRow.size() - 1);
    }
   
    /** Adds an amino acid to the given row
     * 
     * @param aminoAcid
     * @param row
     */
    public void addAminoAcidToRow(AminoAcidSgroup aminoAcid, List<AminoAcidSgroup> row) {
        // Row membership uses List.equals, so an unrelated list with equal contents also passes,
        // and two empty lists are equal.
        if (!rows.contains(row)) throw new IllegalArgumentException("The given row is not part of the sequence");
        row.add(aminoAcid);
    }
    
    /** Adds an amino acid to the last row in the sequence
     * 
     * @param aminoAcid 
     */
    public void addAminoAcid(AminoAcidSgroup aminoAcid) {
        // With no rows, a first row is created so the amino acid is never dropped; otherwise it
        // goes to whichever row is last, even an empty one.
        if (rows.isEmpty()) {
            ArrayList<AminoAcidSgroup> newRow = new ArrayList<AminoAcidSgroup>();
            newRow.add(aminoAcid);
            rows.add(newRow);
        }
        else {
            rows.get(rows.size() - 1).add(aminoAcid);
        }
    }
    
    /** Removes all the rows of the sequence.
     * 
     */
    public void clearRows() {
        rows.clear();
    }

    /** Gets a list view of all the components (amino acids to be exact) of each row.<br>
     * The order of the returned <tt>List</tt>'s elements is the same as
     * the order of the elements in the rows.
     * @return the rows of the sequence as a list view
     */
    public List<AminoAcidSgroup> getRowsList() {
        // Builds a fresh flat copy; changing it does not change the rows.
        List<AminoAcidSgroup> rowsList = new ArrayList<AminoAcidSgroup>();
        for (List<AminoAcidSgroup> row : rows) {
            rowsList.addAll(row);
        }
        return rowsList;
    }
    
    /** Returns the count of all the amino acids in the sequence
     * 
     * @return the count of all the amino acids in the sequence
     */
    public int getAminoAcidCount() {
        int asCount = 0;
        for (List<AminoAcidSgroup> row : rows) {
            asCount += row.size();
        }
        return asCount;
    }

    @Override
    public Iterator<List<AminoAcidSgroup>> iterator() {
        // Returns the live row iterator, so remove() on it deletes rows from the sequence.
        return rows.iterator();
    }
    
    public int getRowCount() {
        return rows.size();
    }
    
    public List<AminoAcidSgroup> getRow(int index) {
        return rows.get(index);
    }
    
    /** Sorts the rows by the y coordinate of their first amino acid, in descending order */
    public void sortRows() {
        // Rows with higher y come first. Every row must hold at least one amino acid, because
        // get(0) on an empty row throws. Equal y values keep their order, since the list sort is
        // stable.
        Collections.sort(rows, new Comparator<List<AminoAcidSgroup>>() {
            @Override
            public int compare(List<AminoAcidSgroup> o1, List<AminoAcidSgroup> o2) {
                if (getYCoordinate(o1.get(0)) > getYCoordinate(o2.get(0))) {
                    return -1;
                }
                else if (getYCoordinate(o1.get(0)) < getYCoordinate(o2.get(0))) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
    }
    
    /**
     * An expanded group is placed by the atom at its attachment point 1; a contracted group is
     * placed by its superatom.
     */
    private double getYCoordinate(AminoAcidSgroup element) {
        double yCoordinate;
        if (element.isExpanded()) {
            assert element.getAttachmentPointOrders().contains(1);
            yCoordinate = element.getAttachmentPoint(1).getAtom().getY();
        }
        else {
            yCoordinate = element.getSuperAtom().getY();
        }
        return yCoordinate;
    }
}
