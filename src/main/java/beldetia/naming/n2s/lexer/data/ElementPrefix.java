/*
 * A token for an element prefix that keeps the element's atomic number; it reports itself as
 * monoatomic and has an empty value.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.PeriodicSystem;

public class ElementPrefix extends Token {
	int atno;

	/**
	 * The atomic number is found from the element symbol through PeriodicSystem. Outside the
	 * package, instances are built only here, since the constructor is package-private.
	 */
	public static ElementPrefix create(String name, String elementSymbol){
		int atno = PeriodicSystem.findAtomicNumber(elementSymbol);
		return new ElementPrefix(name, atno);
	}

	ElementPrefix(String name, int atno) {
		super(name);
		this.atno = atno;
	}

	public int getAtno() {
		return atno;
	}

	@Override
	public boolean isMonoAtomic() {
		return true;
	}

	@Override
	public String getValue() {
		return "";
	}
}
