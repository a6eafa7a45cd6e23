/*
 * Base for suffixes that act as modifiers of their parent: addAsModifier hands the suffix to the
 * parent through add and reports success, while connect(Str) reports false, which leaves the work
 * to the subclass's apply.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;

/**
 * Suffix that is also applied as a modifier of its parent structure.
 */
public abstract class ModifierSuffix extends Suffix implements Modifier<Str> {

    ModifierSuffix(String name, String value, LocantList locants, int mul) {
        super(name, value, locants, mul, -1);
    }

    ModifierSuffix(String name, LocantList locants, int mul) {
        super(name);
        // A missing locant list becomes an empty one, so later size and hasLocant checks work.
        if (locants == null)
            locants = new LocantList();
        locant = locants;
        multiplicity = mul;
    }

    @Override
    public boolean addAsModifier(Str str) {
        str.add(this);
        return true;
    }

    @Override
    public boolean connect(Str parent) {
        return false;
    }
}
