package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;

public class Ambiguity {

    String name;

    //@formatter:off
    Ambiguity(final String name) {
        this.name = name;
    }
    //@formatter:on

    static class Settings {

        List<String> allowed = new ArrayList<String>();

        /**
         * Level 0 allows no ambiguity. Any nonzero level allows six kinds, and only levels above 5
         * also allow missing_locant.
         */
        Settings(final int ambiguityLevel) {
            //@formatter:off
            if (ambiguityLevel == 0) {
            	//no ambiguity in result
                return;
            }

            allowed.add(Ambiguity.suspicious.name);
            allowed.add(Ambiguity.stereochemistry.name);
            allowed.add(Ambiguity.defaultLocant.name);
            allowed.add(Ambiguity.alternateLocant.name);
            allowed.add(Ambiguity.invalidLocantCount.name);
            allowed.add(Ambiguity.missingSpiroAtomPrimes.name);

            if (ambiguityLevel > 5) {
                allowed.add(Ambiguity.missingLocant.name);
            }
            //@formatter:on
        }

    }

    //@formatter:off
    public boolean allow() {
        // A permitted ambiguity marks the current conversion state as ambiguous, so calling
        // allow() has a side effect.
        final boolean allow = NameToStructure.getOptions().ambiguitySettings.allowed.contains(name);
        if (allow) {
            NameToStructure.getState().ambiguous = true;
        }
        return allow;
    }
    //@formatter:on

    //@formatter:off
    // ambiguities where default ordering is applied
    public static final Ambiguity missingLocant = new Ambiguity ("missing_locant");
    public static final Ambiguity defaultLocant = new Ambiguity ("default_locant");

    //the name contains several accepted spellings, 2-chlorobenzene and o-chlorobenzene for example
    public static final Ambiguity alternateLocant = new Ambiguity ("alternate_locant");

    //no better resolution for assigning stereochemistry was possible
    public static final Ambiguity stereochemistry = new Ambiguity ("stereochemistry");

    //structure bits that failed to be added to the structure
    //are allowed by describing them as ambiguities
    public static final Ambiguity suspicious = new Ambiguity ("suspicious");

    //if group spiro and name contains a single prime on spiro, then one group contains one atom less
    //which primes is missing and which is attached?
    public static final Ambiguity missingSpiroAtomPrimes = new Ambiguity ("missing_spiro_atom_primes");

    // n-1 types may missing, for example di and hexa present, tetra is missing
    public static final Ambiguity invalidLocantCount = new Ambiguity ("invalid_locant_count");

    //@formatter:on

}
