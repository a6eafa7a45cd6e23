package beldetia.naming.n2s.lexer.data;

/**
 * A named piece of a parsed name: every token carries the text it was read from.
 */
public abstract class Part {

	protected String name;

	public Part() {
	}

	protected Part(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** True if this part was read as the given text. */
	public boolean is(String name) {
		// The call is on the argument, so a null argument throws, while a null own name gives
		// false.
		return name.equals(this.name);
	}

	/** True if the value (the meaning, not the text) is the given one; see the overrides. */
	public boolean isVal(String val) {
		return false;
	}
}
