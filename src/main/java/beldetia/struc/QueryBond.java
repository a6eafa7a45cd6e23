package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a query bond of Marvin's internal query structure graph.
 * These are bonds between {@link QueryAtom}s of the same {@link QueryMolecule}.
 **/
@PublicAPI
public class QueryBond extends MolBond {

    private static final long serialVersionUID = -5025485107616067648L;

    /**
     * Transient because writeObject and readObject store it by hand; null means no query string.
     */
    private transient String querystr = null;

    /**
     * Create a query bond between two atoms.
     *
     * @param a1 The first atom.
     * @param a2 The second atom.
     **/
    public QueryBond(MolAtom a1, MolAtom a2) {
        // Null query string and zero flags.
        this(a1, a2, null);
    }

    /**
     * Create a query bond between two atoms with flags.
     *
     * @param a1    The first atom.
     * @param a2    The second atom.
     * @param flags The flags.
     */
    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }

    /**
     * Create a query bond between two atoms with query string.
     *
     * @param a1 The first atom.
     * @param a2 The second atom.
     * @param s  The query string of the bond, which may describe
     *           any special properties of the bond in a query molecule.
     **/
    public QueryBond(MolAtom a1, MolAtom a2, String s) {
        // Stores the string as given, so an empty string is kept here, unlike setQuerystr which
        // turns it into null.
        super(a1, a2, 0);
        querystr = s;
    }

    public QueryBond(QueryBond b) {
        super(b);
        querystr = b.querystr;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Used by the JChem search engine.
     */
    @Override
    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        // An empty string is normalised to null, so both compare equal in haveEqualProperties.
        querystr = s == null || s.length() == 0 ? null : s;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns true if the querstr's of the two bonds
     * are both null or equals().
     */
    @Override
    public boolean haveEqualProperties(MolBond e) {
        // A plain MolBond never matches a QueryBond, even with equal base properties.
        if (!(e instanceof QueryBond) || !super.haveEqualProperties(e))
            return false;
        QueryBond b = (QueryBond) e;
        return (querystr == null && b.querystr == null) ||
                (querystr != null && b.querystr != null && querystr.equals(b.querystr));
    }

    /**
     * {@inheritDoc}
     * <p>
     * Cloning copies the properties to the new bond.
     */
    @Override
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // Goes through setQuerystr, so an empty query string on this bond becomes null on the
        // copy.
        QueryBond newQueryBond = new QueryBond(a1, a2, getFlags());
        newQueryBond.setQuerystr(getQuerystr());
        return newQueryBond;
    }

    @Override
    public Object clone() {
        return new QueryBond(this);
    }


    // calling this after cloning will return exactly the same serialization

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // version byte
        oos.writeByte(0);
        // flags
        byte f = (querystr != null) ? (byte) 1 : (byte) 0;
        // Bit 0 of the flag byte records whether a query string follows; other bits are left clear
        // for later use.
        oos.writeByte(f);
        // data
        if ((f & 1) != 0) {
            oos.writeObject(querystr);
        }
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is understood; a higher version byte means a layout this code cannot
        // read.
        if (version > 0) {
            throw new IOException(
                    "Cannot deserialize QueryBond with future version (" +
                            version + ")");
        }
        int f = ois.readByte();
        // Without the flag bit the field stays null, matching a bond that was written with no
        // query string.
        if ((f & 1) != 0) {
            querystr = (String) ois.readObject();
        }
    }
}
