/*
 * A nucleoside structure token that, before the normal generation, adds hydroxy groups at three
 * fixed sugar positions. Each group is skipped if a suffix or the radical already uses that
 * position. A "deoxy" substituent at a position removes both itself and the hydroxy. Other
 * substituents at that position are moved onto the new hydroxy, with esters merged through their
 * esterification point.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.parser.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Nucleoside extends StructureToken
{
    Nucleoside(String name, String struc)
    {
        super(name,struc);
    }

    @Override
    public boolean hasDefaultLocants()
    {
        if (name.endsWith("yl"))
            return true;
        return super.hasDefaultLocants();
    }

    @Override
    public void generate()
    {
        // Must run before super.generate, so the added hydroxy substituents are built with the
        // rest.
        addHydroxyGroups();
        super.generate();
    }
    protected void addHydroxyGroups()
    {
        String structureOH = "O |$1$|";
        StructureToken oxy1 = new StructureToken("hydroxy", structureOH);
        oxy1.setLocantInParent(new SimpleLocant(2, 1));
        // For thymidine the first position is used only to consume a matching deoxy, and no
        // hydroxy is added there.
        addHydroxyGroup(oxy1, is("thymidine"));

        StructureToken oxy2 = new StructureToken("hydroxy", structureOH);
        oxy2.setLocantInParent(new SimpleLocant(3, 1));
        addHydroxyGroup(oxy2, false);

        StructureToken oxy3 = new StructureToken("hydroxy", structureOH);
        oxy3.setLocantInParent(new SimpleLocant(5, 1));
        addHydroxyGroup(oxy3, false);
    }

    protected void addHydroxyGroup(StructureToken oxy, boolean onlyRemoveDeoxy)
    {
        // A suffix at this position or a radical at it takes the place of the hydroxy.
        if (ignoredBySuffix(oxy) || isAtRadical(oxy))
        {
            return;
        }

        ArrayList<Str> addToOxy = new ArrayList<>();
        Locant locant = oxy.locantInParent.getLocant(0);
        for (int i = 0; i < substituentCount(); i++)
        {
            Str s = substituents.get(i);
            if (refersTo(s.getLocantInParent(), locant))
            {
                if (s.is("deoxy"))
                {
                    if (s.substituents != null)
                    {
                        throw new RuntimeException("TODO: use general deoxy");
                    }
                    // The method returns straight after removal, so the shifted indices are never
                    // used.
                    removeSubstituent(i);
                    return;
                }
                addToOxy.add(s);
            }
        }

        if (onlyRemoveDeoxy)
            return;

        // Esters bond through their own esterification point; other substituents hang off the
        // hydroxy at locant One. Each one is then removed from the nucleoside.
        while (!addToOxy.isEmpty())
        {
            Str s = addToOxy.remove(0);
            if (s.isEster())
                connectMergingOxy(s, oxy);
            else
                oxy.addSubstituent(SimpleLocant.One, s);
            removeSubstituent(s);
        }

        addSubstituent(null, oxy, true);
    }

    /**
     * Matches only a one-locant list. A SimpleLocant must agree on value and primes. An AtomLocant
     * must have its locant index equal to the target value and the same primes.
     */
    private boolean refersTo(LocantList locant, Locant to)
    {
        if (locant != null && locant.size() == 1)
        {
            Locant l = locant.getLocant(0);
            if (l instanceof SimpleLocant && l.getPrimes() == to.getPrimes() && l.getValue() == to.getValue())
            {
                return true;
            }
            if (l instanceof AtomLocant)
            {
                AtomLocant al = (AtomLocant)l;
                if (al.getLocantIndex() == to.getValue() && al.getPrimes() == to.getPrimes())
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Only suffixes whose first locant is a SimpleLocant with the same value and primes are
     * considered. Type 4 suppresses the hydroxy always, and type 2 only when this token is a
     * substituent.
     */
    protected boolean ignoredBySuffix(StructureToken oxy)
    {
        Locant l, locant;
        Suffix s;
        locant = oxy.locantInParent.getLocant(0);
        for (int i = 0; i < this.suffixCount(); i++)
        {
            s = getSuffix(i);
            if (s.hasLocant() && (l = s.getLocant().getLocant(0)) instanceof SimpleLocant)
            {
                if (l.getPrimes() == locant.getPrimes() && l.getValue() == locant.getValue())
                {
                    if (s.getSuffixType() == 4)
                    {
                        return true;
                    }
                    if (s.getSuffixType() == 2 && isSubstituent())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies only to names ending in "yl". Explicit leading locants are compared with the hydroxy
     * position; without them, the atom at that position is checked for the "defaultRadical"
     * keyword.
     */
    private boolean isAtRadical(StructureToken oxy)
    {
        if (!name.endsWith("yl"))
            return false;
        if (locantsBefore.hasLocant())
            return oxy.locantInParent.equals(locantsBefore);
        return Str.hasKeyword(getAtom(oxy.getLocantInParent().getLocant(0)), "defaultRadical");
    }


    /**
     * Removes the esterification atom from the substituent and joins its molecule to the hydroxy's
     * atom with a single bond, at the connection point that the removal returns. Nothing happens
     * if there is no esterification point.
     */
    private void connectMergingOxy(Str s, Str oxy)
    {
        Molecule subM = s.getMol();
        MolAtom a = s.getEsterificationPoint();
        if (a == null)
            return;
        s.removeEsterificationPoint(a);
        MolAtom connectionPoint = s.removeAtom(a);

        oxy.connect(subM, connectionPoint, oxy.getAtom((Locant)null), 1, s);
    }
}
