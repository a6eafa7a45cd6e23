/*
 * Ordered list of locants whose kind (ring, bond, simple, complex, ion) is fixed by the first
 * locant added, after which locants of any other kind are refused. addLocant reshapes input before
 * the typed add: it turns simple locants into bond numbers, turns the whole list to bond numbers
 * or stereo descriptors when needed, and merges a simple locant followed by a stereo one into a
 * complex stereo locant. The list also tracks whether its first simple locant is ortho/meta/para,
 * and it can hold the brackets used by toString.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.N2SRuntimeException;

import java.util.ArrayList;
import java.util.Collections;

public class LocantList extends Token
{
    /**
     * The kind codes only need to be distinct from each other. The list's type starts as NOT_SET
     * and is set by the first accepted locant.
     */
    public static final int NOT_SET = -1;

    public static final int RING_NUMBERING = 0;
    public static final int BOND_NUMBERING = 1;
    public static final int SIMPLE_LOCANTS = 12;
    public static final int COMPLEX_LOCANTS = 3;
    public static final int ION_NUMBERING = 4;

    private int type = NOT_SET;
    private ArrayList<Locant> locantList;

    /**
     * Only the first locant is checked. An empty list yields null here and so reports false.
     */
    public boolean isStereo()
    {
        return getLocant(0) instanceof StereoNumber;
    }

    public boolean isStereoDL()
    {
        return isStereo() && ((StereoNumber)getLocant(0)).isDLconfiguration();
    }

    /**
     * True when the first locant is stereo and is either not cis/trans or carries no position. Any
     * list that does not start with a StereoNumber gives false.
     */
    public boolean isNotSubstituentLocant()
    {
        Locant loc1 = getLocant(0);

        if (loc1 instanceof StereoNumber)
        {
            StereoNumber sn = (StereoNumber)loc1;
            return !sn.isCisOrTrans() || !sn.hasLocant();
        }

        return false;
    }

    public boolean isGreek()
    {
        SimpleLocant l = getSimpleLocant();
        return (l != null && l.isGreekLetter());
    }

    boolean isOrthoMetaPara = false;
    public boolean isOrthoMetaPara() { return isOrthoMetaPara; }

    /**
     * Only a request for two locants expands a lone ortho/meta/para locant x into a clone holding
     * [1, x]. Every other case returns the receiver itself, not a copy.
     */
    public LocantList expandOMP(int expectedSize)
    {
        if (expectedSize != 2)
            return this;

        if (isOrthoMetaPara() && size() == 1)
        {
            LocantList res = this.clone();
            res.locantList.add(0, new SimpleLocant(1));
            return res;
        }
        return this;
    }

    public LocantList()
    {
        super("[LocantList]");
        this.type = NOT_SET;
        locantList = new ArrayList<>();
    }

    /**
     * Rebuilds through tryAddLocant using cloned locants, so the type and ortho/meta/para flag are
     * derived again from the first locant. Brackets are not carried over.
     */
    @Override
    public LocantList clone()
    {
        LocantList res = new LocantList();
        for (Locant l : this.locantList)
        {
            res.tryAddLocant(l.clone());
        }
        return res;
    }

    public boolean hasLocant()
    {
        return locantList.size() > 0;
    }

    @Override
    public int getLocantListType()
    {
        return this.type;
    }

    /**
     * Returns the locants as a list.
     *
     * @return list of locants
     */
    public ArrayList<Locant> getLocantsList()
    {
        return locantList;
    }

    /**
     * Returns the locant at the given index. If no locant is defined at
     * that index, returns null.
     */
    public Locant getLocant(int index)
    {
        if (locantList.size() > index)
        {
            return locantList.get(index);
        }
        return null;
    }

    /**
     * Removes the locant at the given index. If no locant is defined at
     * that index, returns null.
     */
    public Locant removeLocant(int index)
    {
        // Removing the only remaining locant resets the type, so the next add may set a different
        // kind.
        if (locantList.size() > index)
        {
            if (locantList.size() == 1)
            {
                type = NOT_SET;
            }
            return locantList.remove(index);
        }
        return null;
    }

    /**
     * Adds the received locant to the list if the locant's type agrees with
     * the list's set type, throw error otherwise.
     */
    public void addLocant(Locant locant)
    {
        // The flag is read before any conversion, from the locant as the caller passed it.
        setOrthoMetaPara(locant);
        // Once the list holds bond numbers, each incoming simple locant is wrapped so it matches
        // the list type.
        if (getLocantListType() == BOND_NUMBERING && locant instanceof SimpleLocant)
        {
            locant = new BondNumber((SimpleLocant)locant);
        }
        // A bond number added to a simple list rewrites the existing entries as bond numbers and
        // switches the type, so the add below succeeds.
        if (getLocantListType() == SIMPLE_LOCANTS && locant instanceof BondNumber)
        {
            this.type = BOND_NUMBERING;
            ArrayList<Locant> oldList = locantList;
            this.locantList = new ArrayList<>();
            for (Locant old : oldList)
            {
                this.locantList.add(new BondNumber((SimpleLocant)old));
            }
        }
        // In a stereo list, a new simple locant is converted when it can be; otherwise it stays as
        // it is. A first stereo locant instead tries to convert all existing entries, and nothing
        // changes unless each one converts.
        if (getLocantListType() == SIMPLE_LOCANTS && isStereo())
        {
            StereoNumber sn = locant.toStereoNumber();
            if (sn != null)
                 locant = sn;
        }
        else if (getLocantListType() == SIMPLE_LOCANTS && locant instanceof StereoNumber)
        {
            convertToStereo();
        }
        // One simple locant followed by a stereo locant becomes a single complex locant, with the
        // stereo data kept. The list is cleared first, so it is empty when the combined locant is
        // added.
        if (locantList.size() == 1 && locant instanceof StereoNumber && locantList.get(0) instanceof SimpleLocant)
        {
            StereoNumber stereo = (StereoNumber)locant;
            SimpleLocant prev = (SimpleLocant)locantList.get(0);
            Locant complex = new ComplexLocant(prev, (SimpleLocant)stereo.getLocant());
            locantList.clear();
            // stereo data 1 and 2 are the endo/exo descriptors
            if (stereo.getStereoData() == 1 || stereo.getStereoData() == 2)
            {
                throw new RuntimeException("Unsupported endo/exo case");
            }

            locant = new StereoNumber(complex, stereo.getStereoData());
        }
        // Anything the typed add refuses, such as a kind different from the list type, ends in an
        // exception here.
        if (!this.tryAddLocant(locant))
        {
            throw new N2SRuntimeException("Invalid locant: " + locant);
        }
    }

    private boolean convertToStereo()
    {
        for (Locant l : getLocantsList())
        {
            if (l.toStereoNumber() == null)
                return false;
        }
        for (int i = 0; i < size(); i++)
        {
            locantList.set(i, locantList.get(i).toStereoNumber());
        }
        return true;
    }

    /**
     * Tries to add the locant to the list. If successful it returns true,
     * false otherwise.
     *
     * @param locant
     * @return true if locant successfully added
     */
    public boolean tryAddLocant(Locant locant)
    {
        // The first locant fixes the list type. A locant of unknown kind leaves the type NOT_SET
        // and is refused.
        int type = LocantList.getLocantType(locant);
        setOrthoMetaPara(locant);
        if (this.type == NOT_SET)
        {
            this.type = type;
        }

        if (this.type != NOT_SET && this.type == type)
        {
            locantList.add(locant);
            return true;
        }
        return false;
    }


    /**
     * A null list counts as success and adds nothing. The flag is copied only into an empty
     * receiver, and the locant objects are shared with the source list, not cloned.
     */
    public boolean tryAddLocant(LocantList list)
    {
        if (list == null)
            return true;
        if (locantList.isEmpty())
            this.isOrthoMetaPara = list.isOrthoMetaPara;

        if (type == NOT_SET)
            type = list.type;

        if (this.type != list.type)
            return false;

        locantList.addAll(list.locantList);
        return true;
    }

    /**
     * Skips the type check and the ortho/meta/para tracking, so callers must supply a locant of
     * the list's kind.
     */
    public void addFirstLocant(Locant locant)
    {
        locantList.add(0, locant);
    }

    /**
     * Only a simple locant that arrives while the list is empty sets the flag, so later locants
     * never change it.
     */
    private void setOrthoMetaPara(Locant locant)
    {
        if (locantList.isEmpty() && locant instanceof SimpleLocant)
        {
            isOrthoMetaPara = locant.isOrthoMetaPara();
        }
    }

    /**
     * Overwrites the prime count of each locant. For example, an index of 2 gives every locant two
     * primes.
     */
    public void setParentIndex(int parentIndex)
    {
        for (int i = 0; i < locantList.size(); i++)
        {
            locantList.get(i).setPrimes(parentIndex);
        }
    }

    /**
     * Ring, bond, complex and ion numbers are matched by exact class, so their subclasses are not.
     * The simple group is matched with instanceof and so also covers subclasses.
     */
    private static int getLocantType(Locant locant)
    {
        if (locant.getClass() == RingNumber.class)
        {
            return RING_NUMBERING;
        }
        else if (locant.getClass() == BondNumber.class)
        {
            return BOND_NUMBERING;
        }
        else if (locant instanceof SimpleLocant || locant instanceof AtomLocant || locant instanceof LambdaValence || locant == SimpleLocant.Per || locant instanceof SpecialLocant || locant instanceof StereoNumber)
        {
            return SIMPLE_LOCANTS;
        }
        else if (locant.getClass() == ComplexLocant.class)
        {
            return COMPLEX_LOCANTS;
        }
        else if (locant.getClass() == IonNumber.class)
        {
            return ION_NUMBERING;
        }
        return NOT_SET;
    }

    public int size()
    {
        return this.locantList == null ? 0 : this.locantList.size();
    }

    private char openBracket = 0;
    private char closeBracket = 0;

    /**
     * A locant list can be bracketed this function stores the brackets that
     * enclose the list.
     *
     * @param open
     * @param close
     */
    public void setBrackets(char open, char close)
    {
        openBracket = open;
        closeBracket = close;
    }

    public boolean isUnbracketed()
    {
        return openBracket == 0;
    }

    /**
     * An overload, not an override of equals(Object). It compares the contents in order using
     * Locant.equals, and it ignores type and brackets.
     */
    public boolean equals(LocantList that)
    {
        return this.locantList.equals(that.locantList);
    }

    @Override
    public String toString()
    {
        String stringValue = "";
        char separator = ',';
        // Ring lists use '.', complex lists use ':' and the other kinds use ','. For example, ring
        // locants 1 and 2 print as "1.2". A list of type NOT_SET prints as "", with no brackets.
        switch (type)
        {
            case NOT_SET:
                return "";
            case RING_NUMBERING:
                separator = '.';
                break;
            case BOND_NUMBERING:
                separator = ',';
                break;
            case SIMPLE_LOCANTS:
                separator = ',';
                break;
            case COMPLEX_LOCANTS:
                separator = ':';
                break;
            case ION_NUMBERING:
                separator = ',';
                break;
            default:
                break;
        }
        for (int i = 0; i < locantList.size(); i++)
        {
            if (i > 0)
            {
                stringValue += separator;
            }
            stringValue += locantList.get(i).toString();
        }
        if (openBracket != 0)
        {
            stringValue = openBracket + stringValue + closeBracket;
        }
        return stringValue;
    }

    @Override
    public String getValue()
    {
        return toString();
    }

    @Override
    public String getTypeInString()
    {
        switch (type)
        {
            case NOT_SET:
                return "NOT_SET";
            case RING_NUMBERING:
                return "RING_NUMBERING";
            case BOND_NUMBERING:
                return "BOND_NUMBERING";
            case SIMPLE_LOCANTS:
                return "SIMPLE_LOCANTS";
            case COMPLEX_LOCANTS:
                return "COMPLEX_LOCANTS";
            case ION_NUMBERING:
                return "ION_NUMBERING";
        }
        return "ERROR " + type;
    }

    public boolean contains(Locant locant)
    {
        return locantList.contains(locant);
    }

    public boolean containsAll(LocantList locantList)
    {
        return this.locantList.containsAll(locantList.locantList);
    }

    /**
     * These three checks hold only for a simple list with exactly one locant equal to the named
     * Greek constant.
     */
    public boolean isAlpha()
    {
        if (type == SIMPLE_LOCANTS && size() == 1)
        {
            return getLocant(0).equals(SimpleLocant.Alpha);
        }
        return false;
    }

    public boolean isBeta()
    {
        if (type == SIMPLE_LOCANTS && size() == 1)
        {
            return getLocant(0).equals(SimpleLocant.Beta);
        }
        return false;
    }

    public boolean isGamma()
    {
        if (type == SIMPLE_LOCANTS && size() == 1)
        {
            return getLocant(0).equals(SimpleLocant.Gamma);
        }
        return false;
    }

    public Locant getCisOrTrans()
    {
        for (Locant l : locantList)
        {
            if (l.isCis() || l.isTrans())
                return l;
        }
        return null;
    }


    /**
     * One locant is not enough if it is an ortho/meta/para one.
     */
    public boolean isSingleLocant()
    {
        return locantList.size() == 1 && !isOrthoMetaPara;
    }


    /**
     * The sentinel is returned unless the list holds exactly one SimpleLocant.
     */
    public int getSimpleLocantValue()
    {
        SimpleLocant l = getSimpleLocant();
        if (l != null)
            return l.getValue();
        return -42;
    }

    public Locant getSingleLocant()
    {
        if (locantList.size() != 1)
            return null;
        return locantList.get(0);
    }
    public SimpleLocant getSimpleLocant()
    {
        Locant l = getSingleLocant();
        if (l instanceof SimpleLocant)
            return (SimpleLocant)l;
        return null;
    }

    /**
     * Uses tryAddLocant, so any locant whose kind differs from the first one is silently dropped.
     */
    public static LocantList create(Locant... locants)
    {
        LocantList res = new LocantList();
        for (Locant locant : locants)
        {
            res.tryAddLocant(locant);
        }
        return res;
    }

    public static LocantList simpleList(int... locants)
    {
        LocantList res = new LocantList();
        for (int locant : locants)
        {
            res.tryAddLocant(new SimpleLocant(locant));
        }
        return res;
    }

    public static LocantList simpleList(Locant l)
    {
        LocantList res = new LocantList();
        res.tryAddLocant(l);
        return res;
    }
    public boolean isAllNumGreek()
    {
        for (Locant l : locantList)
        {
            if (!l.isNumGreekLocant())
                return false;
        }
        return true;
    }

    /**
     * Sorts ascending by getSortOrder, which the base Locant does not provide.
     */
    public static void sort(ArrayList<Locant> locants)
    {
        Collections.sort(locants, (o1, o2) -> o1.getSortOrder() - o2.getSortOrder());
    }

    public boolean is(Locant l)
    {
        return l.equals(getSingleLocant());
    }

    /**
     * On an empty list the index is -1, and ArrayList.set throws.
     */
    public void changeLastLocant(Locant locant)
    {
        locantList.set(locantList.size() - 1, locant);
    }

    /**
     * Pairs positions with a same-sized list, so each empty stereo entry gets its position. Every
     * current entry must be empty and is cast to StereoNumber, and every supplied entry must be
     * simple. The list is left unchanged if any check fails.
     */
    public boolean addLocantsToStereo(LocantList locants)
    {
        if (locants.size() != size()) return false;
        for (Locant l : getLocantsList())
        {
            if (!l.isEmpty())
                return false;
        }
        for (Locant l : locants.getLocantsList())
        {
            if (!(l instanceof SimpleLocant))
                return false;
        }
        int i = size();
        while(--i >= 0)
        {
            StereoNumber s = (StereoNumber)getLocant(i);
            locantList.set(i, s.withLocant((SimpleLocant)locants.getLocant(i)));
        }
        return true;
    }
    /**
     * The clone holds cloned locants, so stripping their primes leaves the receiver intact.
     */
    public LocantList withoutPrimes()
    {
        LocantList res = clone();
        for (Locant l : res.getLocantsList())
        {
            l.removePrimes();
        }
        return res;
    }

    public boolean hasEmptyLocant()
    {
        // An empty list has no empty locant.
        if (size() == 0) return false;
        for (Locant l : getLocantsList())
        {
            if (l.isEmpty())
                return true;
        }
        return false;
    }

    public boolean hasEZStereo()
    {
        for (Locant l : getLocantsList())
        {
            if (l.isEZStereo())
                return true;
        }
        return false;
    }
}
