/*
 * A simple locant that also carries a valence. It prints in lambda notation and applies that
 * valence to the matching atom of a parent structure.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;

import java.util.Objects;

public class NonStdValenceLocant extends SimpleLocant
{
    private int valence;
    public NonStdValenceLocant(int value, int parent, int valence)
    {
        super(value, parent);
        this.valence = valence;
    }
    public int getValence() { return valence; }
    public void setValence(int valence) { this.valence = valence; }

    /**
     * Value and primes come first, then the lambda part. For example, value 3, one prime and
     * valence 5 give "3'$l^{5}". A bare "0" is dropped, giving "$l^{5}", but "0'" is kept.
     */
    @Override
    public String toString()
    {
        String val = Integer.toString(value);
        for (int i = 0; i < primes; i++)
        {
            val += "\'";
        }
        if (val.equals("0"))
        {
            val = "";
        }
        val += "$l^{" + Integer.toString(valence) + "}";
        return val;
    }

    /**
     * Adds the valence to the inherited comparison, so locants that differ only in valence are not
     * equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof NonStdValenceLocant))
        {
            return false;
        }
        NonStdValenceLocant oo = (NonStdValenceLocant)o;
        return super.equals(oo) && this.valence == oo.valence;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), valence);
    }

    /**
     * Looks up the atom for this locant and applies the valence. It always reports success.
     */
    @Override
    public boolean applyToParent(Str parent)
    {
        MolAtom atom = parent.getAtom(this);

        applyTo(atom);
        return true;
    }

    @Override
    public void applyTo(MolAtom atom)
    {
        LambdaValence.applyTo(valence, atom);
    }
}
