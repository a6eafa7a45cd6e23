/*
 * Base type for a locant read from a name: an integer value plus a prime count. Equality and
 * hashing depend only on those two numbers and the exact runtime class. Most queries return a
 * neutral default (false, null, -1 or this), and subclasses override the ones that apply to them.
 * Atom lookup goes through the structure's locant map, keyed by the string of the basic locant.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable
{
    protected int value = 0;

    protected int primes = 0;

    @Override
    public Locant clone()
    {
        try
        {
            return (Locant)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * The base version throws, so every locant passed to LocantList.sort must come from a subclass
     * that overrides this method.
     */
    protected int getSortOrder()
    {
        throw new RuntimeException("Sorting not handled for this kind of locant");
    }

    public int getPrimes()
    {
        return primes;
    }

    public void setPrimes(int primes)
    {
        this.primes = primes;
    }

    /**
     * Works on a clone, so the receiver keeps its primes. Subclasses that override removePrimes
     * change what gets stripped here.
     */
    public Locant withoutPrimes()
    {
        Locant res = clone();

        res.removePrimes();

        return res;
    }

    /**
     * By default a locant counts as Greek exactly when it is equivalent to beta.
     */
    public boolean isGreekLetter()
    {
        return this.isEquivalentToBeta();
    }
    public boolean isEquivalentToBeta()
    {
        return false;
    }

    /**
     * Digits are accumulated in base ten. The first lowercase letter then shifts the value by 100
     * and adds its alphabet position, and reading stops there. For example, "12a" gives 12, then
     * 12*100+1 = 1201. Any other character, such as a prime, is skipped, so "3'" gives 3.
     */
    protected static int stringToInt(String string)
    {
        int value = 0;
        char[] chArr = string.toCharArray();
        for (int i = 0; i < chArr.length; i++)
        {
            if (Character.isDigit(chArr[i]))
            {
                value *= 10;
                value += Character.getNumericValue(chArr[i]);
            }
            else if (Character.isLowerCase(chArr[i]))
            {
                value *= 100;
                value += ((int)chArr[i] - (int)'a') + 1;
                break;
            }
        }
        return value;
    }

    /**
     * The exact class must match, so a locant never equals an instance of a different subclass,
     * even when the value and primes are the same.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o.getClass() != this.getClass())
        {
            return false;
        }
        Locant oo = (Locant)o;
        return (this.getValue() == oo.getValue() && this.getPrimes() == oo.getPrimes());
    }

    /**
     * Uses the same two fields as equals, so equal locants hash alike. For example, value 3 with 2
     * primes gives 302.
     */
    @Override
    public int hashCode()
    {
        return 100 * this.getValue() + this.getPrimes();
    }

    public boolean isInLocantList(Object o)
    {
        if (!(o instanceof LocantList))
            return false;
        LocantList l = (LocantList)o;
        for (Locant locant : l.getLocantsList())
        {
            if (this.equals(locant))
                return true;
        }
        return false;
    }

    public boolean isSimpleNumber()
    {
        return false;
    }
    boolean isCis()
    {
        return false;
    }
    boolean isTrans()
    {
        return false;
    }
    public boolean isOne()
    {
        return false;
    }
    public boolean isOrthoMetaPara()
    {
        return false;
    }
    public boolean isEmpty() { return false; }
    public boolean isNumGreekLocant()
    {
        return false;
    }
    /**
     * Returns -1 for every locant that is not a SimpleLocant, whatever its value.
     */
    public int getSimpleValue()
    {
        if (!(this instanceof SimpleLocant))
            return -1;
        return this.getValue();
    }
    public void removePrimes()
    {
        this.setPrimes(0);
    }

    public Locant getBasicLocant() { return this; }
    public String getBasicLocantString() { return getBasicLocant().toString(); }

    public SimpleLocant asSimpleLocant()
    {
        throw new RuntimeException(getClass() + " cannot be represented as SimpleLocant: " + this);
    }

    public boolean hasLocant(Str structure, boolean strictGreek)
    {
        return structure.getAtom(this, strictGreek, true) != null;
    }

    /**
     * The lookup key is the string of the basic locant, so a subclass that overrides
     * getBasicLocant or toString changes which atom is found.
     */
    public MolAtom getAtom(Str structure)
    {
        return structure.getLocantMap().get(getBasicLocantString());
    }
    MolAtom getAtomHarder(Str structure) { return null; }
    public boolean applyToParent(Str structure) { return false; }
    public void applyTo(MolAtom atom) { }
    public int getUnmatchedAtno() { return -1; }

    public StereoNumber toStereoNumber() { return null; }

    public boolean isStereo() { return false; }
    public boolean isEZStereo() { return false; }

    /**
     * A shared anonymous instance that keeps every base default. Its value and primes are 0, and
     * it is equal only to itself, because anonymous classes differ from all others.
     */
    public static final Locant ignoredLocant = new Locant()
    {
    };
}
