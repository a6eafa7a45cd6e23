/*
 * Base for lexer tokens. It holds the name used for display and an optional position in the token
 * sequence for proximity checks. It also supplies defaults that subclasses override: queries
 * return false, -2, null or an empty string, while setting a value or converting to a structure
 * throws.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.N2SRuntimeException;

public abstract class Token extends Part implements Cloneable {
	public Token(){}
	protected Token(String name){ super(name); }

	public abstract String getValue();
	/**
	 * setValue and resetValue both throw unless a subclass supports changing its value.
	 */
	public void setValue(String value){ throw new N2SRuntimeException.UnexpectedFailure("Not supported"); }
	void resetValue(String value){ throw new N2SRuntimeException.UnexpectedFailure("Not supported"); }

	public String toString() { return name; }
	public Token clone() {
		try {
			// The class implements Cloneable, so the checked exception is not expected; it is
			// wrapped if it ever occurs.
			return (Token)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public int getLocantListType() {
		return -2;
	}

	public String getTypeInString() {
		return "";
	}

	public boolean hasLocant(Locant l) {
		return false;
	}

	public String display() {
		StringBuilder res = new StringBuilder();
		display("", res);
		return res.toString();
	}

	public void display(String prefix, StringBuilder res) {
		res.append(prefix).append(toString());
	}

	public boolean cannotBeParent() {
		return false;
	}

	/**
	 * One shared exception instance is thrown by every token that is not a structure.
	 */
	private static final RuntimeException notAStructure = new RuntimeException("This token is not a structure");
	public Str toStructure() {
		throw notAStructure;
	}
	/**
	 *
	 * @return <tt>this</tt>, if this is a {@link Str}, {@code null} otherwise
	 */
	public Str asStructure() {
		return null;
	}
	public Str getStructureMaybeInBrackets() {
		return null;
	}

	public boolean isEsterParent() {
		return false;
	}

	/**
	 * A position of -1 means unset, and neighbours is then false. Example: positions 3 and 5 with
	 * maxDistance 2 give true, but with 1 give false.
	 */
	private int position = -1;
	public void setPosition(int p) {
		position = p;
	}
	public boolean neighbours(Token that, int maxDistance) {
		if (position == -1 || that.position == -1)
			return false;
		return Math.abs(position - that.position) <= maxDistance;
	}

	public boolean isMonoAtomic() {
		return false;
	}

	public boolean isModified() {
		return false;
	}
	public boolean isAcid() {
		return false;
	}
	/**
	 * Final shortcut for the non-modern form of the chain test.
	 */
	public final boolean isChain() {
		return isChain(false);
	}
	public boolean isChain(boolean modern) {
		return false;
	}
}
