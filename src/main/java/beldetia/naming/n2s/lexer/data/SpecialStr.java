/*
 * Structure token with a string value but no molecule of its own: building a parent molecule
 * throws, core atom lookup gives null and it can never be a parent. The value "ester" makes
 * asStructure return null, and "HWmono" marks it monoatomic; the one-argument constructor uses an
 * empty value.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SpecialStr extends Str {
    private final String value;

    public SpecialStr(String name) {
        this(name, "");
    }

    public SpecialStr(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isVal(String val) {
        return val.equals(value);
    }

    @Override
    public Str asStructure() {
        if (isVal("ester")) {
            return null;
        } else {
            return super.asStructure();
        }
    }

    @Override
    public Molecule createParentMolecule() {
        throw new RuntimeException("Special structure: " + name);
    }

    @Override
    public MolAtom getAtomInCore(final Locant l) {
        return null;
    }

    @Override
    public boolean cannotBeParent() {
        return true;
    }

    @Override
    public boolean isMonoAtomic() {
        return value.equals("HWmono");
    }
}
